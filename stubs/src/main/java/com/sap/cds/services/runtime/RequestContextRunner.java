// Stand-in for the API this library is written against: runs code in a new request context with a chosen user, parameters and feature toggles.
package com.sap.cds.services.runtime;

import java.util.function.Consumer;
import java.util.function.Function;

import com.sap.cds.services.request.FeatureTogglesInfo;
import com.sap.cds.services.request.ModifiableParameterInfo;
import com.sap.cds.services.request.ModifiableUserInfo;
import com.sap.cds.services.request.ParameterInfo;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.request.UserInfo;

public interface RequestContextRunner {

	RequestContextRunner user(UserInfo userInfo);

	RequestContextRunner anonymousUser();

	RequestContextRunner providedUser();

	RequestContextRunner systemUserProvider();

	RequestContextRunner systemUser(String tenantId);

	RequestContextRunner systemUser();

	RequestContextRunner privilegedUser();

	RequestContextRunner modifyUser(Consumer<ModifiableUserInfo> contextUser);

	RequestContextRunner parameters(ParameterInfo parameterInfo);

	RequestContextRunner featureToggles(FeatureTogglesInfo featureTogglesInfo);

	RequestContextRunner clearParameters();

	RequestContextRunner providedParameters();

	RequestContextRunner modifyParameters(Consumer<ModifiableParameterInfo> contextParameters);

	RequestContextRunner clearMessages();

	void run(Consumer<RequestContext> requestHandler);

	<T> T run(Function<RequestContext, T> requestHandler);
}
