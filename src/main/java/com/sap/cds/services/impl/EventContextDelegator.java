/*
 * Wraps another event context and forwards every accessor, parameter read and write, and
 * completion call to it. Typed contexts add their getters and setters on top through get and put,
 * so what they store lives in the wrapped context and is seen by every other view over it. The as
 * method is the one method that does more than forward: it returns this object when it already has
 * the requested type.
 */
package com.sap.cds.services.impl;

import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.Service;
import com.sap.cds.services.ServiceCatalog;
import com.sap.cds.services.authentication.AuthenticationInfo;
import com.sap.cds.services.changeset.ChangeSetContext;
import com.sap.cds.services.messages.Messages;
import com.sap.cds.services.request.FeatureTogglesInfo;
import com.sap.cds.services.request.ParameterInfo;
import com.sap.cds.services.request.UserInfo;
import com.sap.cds.services.runtime.CdsRuntime;

import java.util.Set;

/**
 * Base of the typed event contexts: every call goes to the wrapped event context.
 */
public class EventContextDelegator implements EventContext {

	/**
	 * The wrapped context holds all the state; this object keeps nothing of its own besides this
	 * reference.
	 */
	private final EventContext delegate;

	public EventContextDelegator(EventContext delegate) {
		this.delegate = delegate;
	}

	public EventContext getDelegatedEventContext() {
		return delegate;
	}

	@Override
	public CdsModel getModel() {
		return delegate.getModel();
	}

	@Override
	public ServiceCatalog getServiceCatalog() {
		return delegate.getServiceCatalog();
	}

	@Override
	public ParameterInfo getParameterInfo() {
		return delegate.getParameterInfo();
	}

	@Override
	public UserInfo getUserInfo() {
		return delegate.getUserInfo();
	}

	@Override
	public AuthenticationInfo getAuthenticationInfo() {
		return delegate.getAuthenticationInfo();
	}

	@Override
	public FeatureTogglesInfo getFeatureTogglesInfo() {
		return delegate.getFeatureTogglesInfo();
	}

	@Override
	public Messages getMessages() {
		return delegate.getMessages();
	}

	@Override
	public CdsRuntime getCdsRuntime() {
		return delegate.getCdsRuntime();
	}

	@Override
	public ChangeSetContext getChangeSetContext() {
		return delegate.getChangeSetContext();
	}

	@Override
	public Service getService() {
		return delegate.getService();
	}

	@Override
	public String getEvent() {
		return delegate.getEvent();
	}

	@Override
	public CdsEntity getTarget() {
		return delegate.getTarget();
	}

	@Override
	public <T extends EventContext> T as(Class<T> clazz) {
		// If the runtime class of this object is assignable to the requested type, this object is
		// returned. For example, a FunctionAccessEventContextImpl asked for
		// FunctionAccessEventContext returns itself. Otherwise the wrapped context answers.
		return clazz.isAssignableFrom(getClass()) ? clazz.cast(this) : delegate.as(clazz);
	}

	@Override
	public Set<String> keySet() {
		return delegate.keySet();
	}

	@Override
	public Object get(String key) {
		return delegate.get(key);
	}

	@Override
	public void put(String key, Object value) {
		// Values set through a typed view land in the wrapped context, so handlers holding the
		// plain context read the same values.
		delegate.put(key, value);
	}

	@Override
	public void setCompleted() {
		// The wrapped context keeps the completion flag, so isCompleted answers the same through
		// either object.
		delegate.setCompleted();
	}

	@Override
	public boolean isCompleted() {
		return delegate.isCompleted();
	}

	@Override
	public void proceed() {
		delegate.proceed();
	}
}
