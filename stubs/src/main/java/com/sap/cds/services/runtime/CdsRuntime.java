// Stand-in for the API this library is written against: the running library: catalog, model, environment, providers and context runners.
package com.sap.cds.services.runtime;

import java.util.Locale;

import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.ServiceCatalog;
import com.sap.cds.services.authentication.AuthenticationInfo;
import com.sap.cds.services.environment.CdsEnvironment;
import com.sap.cds.services.request.FeatureTogglesInfo;
import com.sap.cds.services.request.ParameterInfo;
import com.sap.cds.services.request.UserInfo;

public interface CdsRuntime {

	ServiceCatalog getServiceCatalog();

	CdsModel getCdsModel();

	CdsModel getCdsModel(UserInfo userInfo, FeatureTogglesInfo featureTogglesInfo);

	CdsEnvironment getEnvironment();

	ParameterInfo getProvidedParameterInfo();

	UserInfo getProvidedUserInfo();

	AuthenticationInfo getProvidedAuthenticationInfo();

	FeatureTogglesInfo getFeatureTogglesInfo(UserInfo userInfo, ParameterInfo parameterInfo);

	String getLocalizedMessage(String code, Object[] args, Locale locale);

	RequestContextRunner requestContext();

	ChangeSetContextRunner changeSetContext();
}
