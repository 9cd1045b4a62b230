// Stand-in for the API this library is written against: the factory behind the API's static entry points, loaded with ServiceLoader.
package com.sap.cds.services;

import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.function.Function;

import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.Path;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.services.changeset.ChangeSetContextAccessor;
import com.sap.cds.services.changeset.ChangeSetContextSPI;
import com.sap.cds.services.environment.PropertiesProvider;
import com.sap.cds.services.messages.Message;
import com.sap.cds.services.messages.MessageLookup;
import com.sap.cds.services.messages.MessageTarget;
import com.sap.cds.services.request.FeatureToggle;
import com.sap.cds.services.request.FeatureTogglesInfo;
import com.sap.cds.services.request.ModifiableParameterInfo;
import com.sap.cds.services.request.ModifiableUserInfo;
import com.sap.cds.services.request.ParameterInfo;
import com.sap.cds.services.request.RequestContextAccessor;
import com.sap.cds.services.request.UserInfo;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;

public interface CoreFactory {

	CoreFactory INSTANCE = ServiceLoader.load(CoreFactory.class).findFirst()
			.orElseThrow(() -> new IllegalStateException("No implementation of " + CoreFactory.class.getName()));

	EventContext createEventContext(String event, String entityName);

	Service createService(String name);

	Service createService(String name, Service delegator);

	CdsRuntimeConfigurer createCdsRuntimeConfigurer(PropertiesProvider propertiesProvider);

	RequestContextAccessor createRequestContextAccessor();

	ChangeSetContextAccessor createChangeSetContextAccessor();

	ChangeSetContextSPI createChangeSetContextSPI();

	ModifiableParameterInfo createParameterInfo(ParameterInfo parameterInfo);

	ModifiableUserInfo createUserInfo(UserInfo userInfo);

	FeatureTogglesInfo createFeatureTogglesInfo(List<FeatureToggle> featureToggles);

	FeatureTogglesInfo createFeatureTogglesInfo(Map<String, Boolean> featureToggles);

	ServiceExceptionUtils createServiceExceptionUtils();

	Message createMessage(Message.Severity severity, String text);

	Message createMessage(String text, ServiceException exception);

	Message createMessage(Message.Severity severity, String text, Message message);

	MessageTarget createMessageTarget(String target);

	MessageTarget createMessageTarget(String parameter, Function<StructuredType<?>, Object> path);

	<E extends StructuredType<E>> MessageTarget createMessageTarget(String parameter, Class<E> type, Function<E, Object> path);

	MessageTarget createMessageTarget(Path path, CdsElement element);

	MessageTarget createMessageTarget(String parameter, CqnReference ref);

	MessageLookup createMessageLookup(String messageOrKey, Object[] args);

	<S extends Service> S unboxed(S service);
}
