package com.sap.cds.services.impl.runtime.mockusers;

import com.sap.cds.services.impl.request.UserInfoFactory;
import com.sap.cds.services.request.UserInfo;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.UserInfoProvider;

/**
 * The default user provider: with no authentication in front of the runtime, requests run as the
 * anonymous user.
 */
public class MockedUserInfoProvider implements UserInfoProvider {

	private final CdsRuntime runtime;

	public MockedUserInfoProvider(CdsRuntime runtime) {
		this.runtime = runtime;
	}

	@Override
	public UserInfo get() {
		return UserInfoFactory.anonymousUserInfo();
	}
}
