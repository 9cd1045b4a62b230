package com.sap.cds.services.impl.runtime.mockusers;

import com.sap.cds.services.request.FeatureTogglesInfo;
import com.sap.cds.services.request.ParameterInfo;
import com.sap.cds.services.request.UserInfo;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.FeatureTogglesInfoProvider;

/**
 * The default feature toggles provider: it knows no toggles, so the runtime's defaults apply.
 */
public class MockedFeatureTogglesProvider implements FeatureTogglesInfoProvider {

	private final CdsRuntime runtime;

	public MockedFeatureTogglesProvider(CdsRuntime runtime) {
		this.runtime = runtime;
	}

	@Override
	public FeatureTogglesInfo get(UserInfo userInfo, ParameterInfo parameterInfo) {
		return null;
	}
}
