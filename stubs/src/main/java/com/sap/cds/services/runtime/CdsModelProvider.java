// Stand-in for the API this library is written against: provides the model of a request.
package com.sap.cds.services.runtime;

import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.request.FeatureTogglesInfo;
import com.sap.cds.services.request.UserInfo;

@FunctionalInterface
public interface CdsModelProvider extends CdsProvider<CdsModelProvider> {

	CdsModel get(UserInfo userInfo, FeatureTogglesInfo featureTogglesInfo);
}
