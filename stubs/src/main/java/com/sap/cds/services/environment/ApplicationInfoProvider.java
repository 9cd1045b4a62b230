// Stand-in for the API this library is written against: the provider of the information about the running application.
package com.sap.cds.services.environment;

import com.sap.cds.services.runtime.CdsProvider;

public interface ApplicationInfoProvider extends CdsProvider<ApplicationInfoProvider> {

	ApplicationInfo get();

}
