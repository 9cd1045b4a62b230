/*
 * Every RequestContext query is answered straight from the runtime's provided user, authentication
 * and parameter info, recomputed on each call with nothing cached. The feature toggles are derived
 * from the provided user and parameters. The model is derived from the user and those toggles, so
 * a single getModel call queries the user provider twice.
 */
package com.sap.cds.services.impl.request;

import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.ServiceCatalog;
import com.sap.cds.services.authentication.AuthenticationInfo;
import com.sap.cds.services.impl.messages.MessagesImpl;
import com.sap.cds.services.messages.Messages;
import com.sap.cds.services.request.FeatureTogglesInfo;
import com.sap.cds.services.request.ParameterInfo;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.request.UserInfo;
import com.sap.cds.services.runtime.CdsRuntime;

/**
 * The request context seen when none is open: everything comes from the runtime's providers.
 */
public class RequestContextHelper implements RequestContext {

	private final CdsRuntime runtime;

	public RequestContextHelper(CdsRuntime runtime) {
		this.runtime = runtime;
	}

	@Override
	public CdsModel getModel() {
		return runtime.getCdsModel(getUserInfo(), getFeatureTogglesInfo());
	}

	@Override
	public ServiceCatalog getServiceCatalog() {
		return runtime.getServiceCatalog();
	}

	@Override
	public UserInfo getUserInfo() {
		return runtime.getProvidedUserInfo();
	}

	@Override
	public AuthenticationInfo getAuthenticationInfo() {
		return runtime.getProvidedAuthenticationInfo();
	}

	@Override
	public ParameterInfo getParameterInfo() {
		return runtime.getProvidedParameterInfo();
	}

	@Override
	public FeatureTogglesInfo getFeatureTogglesInfo() {
		return runtime.getFeatureTogglesInfo(getUserInfo(), getParameterInfo());
	}

	@Override
	public Messages getMessages() {
		// Each call builds a fresh Messages object, localized with the provided parameters'
		// locale. Nothing added to one instance is visible through the next call.
		return new MessagesImpl(runtime, getParameterInfo().getLocale());
	}
}
