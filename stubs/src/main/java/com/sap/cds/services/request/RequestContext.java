// Stand-in for the API this library is written against: the context of one request: model, user, parameters, messages.
package com.sap.cds.services.request;

import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.CoreFactory;
import com.sap.cds.services.ServiceCatalog;
import com.sap.cds.services.authentication.AuthenticationInfo;
import com.sap.cds.services.messages.Messages;
import com.sap.cds.services.runtime.CdsRuntime;

public interface RequestContext {

	RequestContextAccessor accessor = CoreFactory.INSTANCE.createRequestContextAccessor();

	static RequestContext getCurrent(CdsRuntime runtime) {
		return accessor.getCurrent(runtime);
	}

	static boolean isActive() {
		return accessor.isActive();
	}

	CdsModel getModel();

	ServiceCatalog getServiceCatalog();

	UserInfo getUserInfo();

	AuthenticationInfo getAuthenticationInfo();

	ParameterInfo getParameterInfo();

	FeatureTogglesInfo getFeatureTogglesInfo();

	Messages getMessages();
}
