// Stand-in for the API this library is written against: the context of one event, a map of named values with a typed view.
package com.sap.cds.services;

import java.util.Set;

import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.authentication.AuthenticationInfo;
import com.sap.cds.services.changeset.ChangeSetContext;
import com.sap.cds.services.messages.Messages;
import com.sap.cds.services.request.FeatureTogglesInfo;
import com.sap.cds.services.request.ParameterInfo;
import com.sap.cds.services.request.UserInfo;
import com.sap.cds.services.runtime.CdsRuntime;

/** Any event: handlers taking this type are not bound to one event. */
@EventName("*")
public interface EventContext {

	static EventContext create(String event, String entityName) {
		return CoreFactory.INSTANCE.createEventContext(event, entityName);
	}

	static <T extends EventContext> T create(Class<T> clazz, String entityName) {
		EventName name = clazz.getAnnotation(EventName.class);
		return create(name.value(), entityName).as(clazz);
	}

	CdsModel getModel();

	ServiceCatalog getServiceCatalog();

	ParameterInfo getParameterInfo();

	UserInfo getUserInfo();

	AuthenticationInfo getAuthenticationInfo();

	FeatureTogglesInfo getFeatureTogglesInfo();

	Messages getMessages();

	CdsRuntime getCdsRuntime();

	ChangeSetContext getChangeSetContext();

	Service getService();

	String getEvent();

	CdsEntity getTarget();

	<T extends EventContext> T as(Class<T> clazz);

	Set<String> keySet();

	Object get(String key);

	void put(String key, Object value);

	void setCompleted();

	boolean isCompleted();

	void proceed();
}
