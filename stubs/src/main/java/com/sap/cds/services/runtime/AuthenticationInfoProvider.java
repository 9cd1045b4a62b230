// Stand-in for the API this library is written against: provides the authentication of a request.
package com.sap.cds.services.runtime;

import com.sap.cds.services.authentication.AuthenticationInfo;

@FunctionalInterface
public interface AuthenticationInfoProvider extends CdsProvider<AuthenticationInfoProvider> {

	AuthenticationInfo get();
}
