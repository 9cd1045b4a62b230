// Stand-in for the API this library is written against: provides the user of a request.
package com.sap.cds.services.runtime;

import com.sap.cds.services.request.UserInfo;

@FunctionalInterface
public interface UserInfoProvider extends CdsProvider<UserInfoProvider> {

	UserInfo get();
}
