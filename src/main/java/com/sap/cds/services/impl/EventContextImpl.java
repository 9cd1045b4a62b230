/*
 * Holds an event's parameters and results in a string-keyed map and answers request-scoped queries
 * (model, user, messages and so on) through the current RequestContext, which it finds via the
 * runtime of the service set on it. The `as` method turns this untyped context into a typed view
 * in one of three ways: it returns itself, it wraps itself in a registered concrete
 * implementation, or it builds a dynamic proxy. The proxy sends context methods back to this
 * instance and all other methods to a Struct accessor over the same map. getCdsRuntime and every
 * getter built on it depend on setService having been called, and proceed depends on setOnChain.
 */
package com.sap.cds.services.impl;

import com.sap.cds.Struct;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;
import com.sap.cds.services.Service;
import com.sap.cds.services.ServiceCatalog;
import com.sap.cds.services.auditlog.ConfigChangeLogContext;
import com.sap.cds.services.auditlog.DataAccessLogContext;
import com.sap.cds.services.auditlog.DataModificationLogContext;
import com.sap.cds.services.auditlog.SecurityLogContext;
import com.sap.cds.services.authentication.AuthenticationInfo;
import com.sap.cds.services.authorization.CalcWhereConditionEventContext;
import com.sap.cds.services.authorization.EntityAccessEventContext;
import com.sap.cds.services.authorization.FunctionAccessEventContext;
import com.sap.cds.services.authorization.GetRestrictionEventContext;
import com.sap.cds.services.authorization.ServiceAccessEventContext;
import com.sap.cds.services.cds.CdsCreateEventContext;
import com.sap.cds.services.cds.CdsDeleteEventContext;
import com.sap.cds.services.cds.CdsReadEventContext;
import com.sap.cds.services.cds.CdsUpdateEventContext;
import com.sap.cds.services.cds.CdsUpsertEventContext;
import com.sap.cds.services.changeset.ChangeSetContext;
import com.sap.cds.services.draft.ActiveReadEventContext;
import com.sap.cds.services.draft.DraftCancelEventContext;
import com.sap.cds.services.draft.DraftCreateEventContext;
import com.sap.cds.services.draft.DraftEditEventContext;
import com.sap.cds.services.draft.DraftGcEventContext;
import com.sap.cds.services.draft.DraftNewEventContext;
import com.sap.cds.services.draft.DraftPatchEventContext;
import com.sap.cds.services.draft.DraftPrepareEventContext;
import com.sap.cds.services.draft.DraftReadEventContext;
import com.sap.cds.services.draft.DraftSaveEventContext;
import com.sap.cds.services.impl.auditlog.ConfigChangeLogContextImpl;
import com.sap.cds.services.impl.auditlog.DataAccessLogContextImpl;
import com.sap.cds.services.impl.auditlog.DataModificationLogContextImpl;
import com.sap.cds.services.impl.auditlog.SecurityLogContextImpl;
import com.sap.cds.services.impl.authorization.CalcWhereConditionEventContextImpl;
import com.sap.cds.services.impl.authorization.EntityAccessEventContextImpl;
import com.sap.cds.services.impl.authorization.FunctionAccessEventContextImpl;
import com.sap.cds.services.impl.authorization.GetRestrictionEventContextImpl;
import com.sap.cds.services.impl.authorization.ServiceAccessEventContextImpl;
import com.sap.cds.services.impl.cds.CdsCreateEventContextImpl;
import com.sap.cds.services.impl.cds.CdsDeleteEventContextImpl;
import com.sap.cds.services.impl.cds.CdsReadEventContextImpl;
import com.sap.cds.services.impl.cds.CdsUpdateEventContextImpl;
import com.sap.cds.services.impl.cds.CdsUpsertEventContextImpl;
import com.sap.cds.services.impl.draft.ActiveReadEventContextImpl;
import com.sap.cds.services.impl.draft.DraftCancelEventContextImpl;
import com.sap.cds.services.impl.draft.DraftCreateEventContextImpl;
import com.sap.cds.services.impl.draft.DraftEditEventContextImpl;
import com.sap.cds.services.impl.draft.DraftGcEventContextImpl;
import com.sap.cds.services.impl.draft.DraftNewEventContextImpl;
import com.sap.cds.services.impl.draft.DraftPatchEventContextImpl;
import com.sap.cds.services.impl.draft.DraftPrepareEventContextImpl;
import com.sap.cds.services.impl.draft.DraftReadEventContextImpl;
import com.sap.cds.services.impl.draft.DraftSaveEventContextImpl;
import com.sap.cds.services.impl.request.RequestContextImpl;
import com.sap.cds.services.impl.utils.CdsModelUtils;
import com.sap.cds.services.impl.utils.CdsServiceUtils;
import com.sap.cds.services.impl.utils.NameOnlyCdsEntity;
import com.sap.cds.services.messages.Messages;
import com.sap.cds.services.request.FeatureTogglesInfo;
import com.sap.cds.services.request.ParameterInfo;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.request.UserInfo;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ClassMethods;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.ResultUtils;
import com.sap.cds.services.utils.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class EventContextImpl implements EventContextSPI {

	/**
	 * Built once for this class; the proxy in `as` uses it to decide whether an invoked interface
	 * method has a counterpart here that should run on this instance.
	 */
	private static final ClassMethods eventContextImplMethods = ClassMethods.create(EventContextImpl.class);

	/**
	 * Maps a typed context interface to a constructor that wraps this generic context. Lookup uses
	 * the exact Class key, so an interface not listed here falls through to the proxy path in
	 * `as`.
	 */
	@SuppressWarnings("unchecked")
	private static final Map<Class<? extends EventContext>, Function<EventContext, ? extends EventContext>> implClasses = new HashMap<>();

	/**
	 * Backing storage for event data, used by get, put and keySet; each proxy's Struct accessor is
	 * created over this same map.
	 */
	private final Map<String, Object> map;
	/**
	 * Assigned after construction through setService; the runtime, and with it every
	 * request-context getter and target resolution, is looked up from it.
	 */
	private Service service;
	private final String event;
	private final String entityName;
	/**
	 * Lazily resolved entity for entityName; it stays null until a model is available.
	 */
	private CdsEntity target;
	/**
	 * The next step in the handler chain; while it is null, proceed throws.
	 */
	private Runnable onChain;
	private boolean completed;

	static {
		// Each entry pairs a typed interface with the implementation constructor that takes this
		// generic context as its only argument.
		implClasses.put(CdsCreateEventContext.class, CdsCreateEventContextImpl::new);
		implClasses.put(CdsDeleteEventContext.class, CdsDeleteEventContextImpl::new);
		implClasses.put(CdsReadEventContext.class, CdsReadEventContextImpl::new);
		implClasses.put(CdsUpdateEventContext.class, CdsUpdateEventContextImpl::new);
		implClasses.put(CdsUpsertEventContext.class, CdsUpsertEventContextImpl::new);

		implClasses.put(CalcWhereConditionEventContext.class, CalcWhereConditionEventContextImpl::new);
		implClasses.put(EntityAccessEventContext.class, EntityAccessEventContextImpl::new);
		implClasses.put(FunctionAccessEventContext.class, FunctionAccessEventContextImpl::new);
		implClasses.put(GetRestrictionEventContext.class, GetRestrictionEventContextImpl::new);
		implClasses.put(ServiceAccessEventContext.class, ServiceAccessEventContextImpl::new);

		implClasses.put(ConfigChangeLogContext.class, ConfigChangeLogContextImpl::new);
		implClasses.put(DataAccessLogContext.class, DataAccessLogContextImpl::new);
		implClasses.put(DataModificationLogContext.class, DataModificationLogContextImpl::new);
		implClasses.put(SecurityLogContext.class, SecurityLogContextImpl::new);

		implClasses.put(DraftReadEventContext.class, DraftReadEventContextImpl::new);
		implClasses.put(ActiveReadEventContext.class, ActiveReadEventContextImpl::new);
		implClasses.put(DraftCancelEventContext.class, DraftCancelEventContextImpl::new);
		implClasses.put(DraftCreateEventContext.class, DraftCreateEventContextImpl::new);
		implClasses.put(DraftEditEventContext.class, DraftEditEventContextImpl::new);
		implClasses.put(DraftGcEventContext.class, DraftGcEventContextImpl::new);
		implClasses.put(DraftNewEventContext.class, DraftNewEventContextImpl::new);
		implClasses.put(DraftPatchEventContext.class, DraftPatchEventContextImpl::new);
		implClasses.put(DraftPrepareEventContext.class, DraftPrepareEventContextImpl::new);
		implClasses.put(DraftSaveEventContext.class, DraftSaveEventContextImpl::new);
	}

	public EventContextImpl(String event, String entityName) {
		map = new HashMap<>();
		completed = false;
		this.event = event;
		// An empty name is turned into null so that getTarget returns null instead of a
		// placeholder entity with an empty name.
		this.entityName = StringUtils.isEmpty(entityName) ? null : entityName;
	}

	@Override
	public CdsModel getModel() {
		// This and the following getters resolve the request context again on every call, using
		// the runtime of the current service.
		return getRequestContext().getModel();
	}

	@Override
	public ServiceCatalog getServiceCatalog() {
		return getRequestContext().getServiceCatalog();
	}

	@Override
	public ParameterInfo getParameterInfo() {
		return getRequestContext().getParameterInfo();
	}

	@Override
	public UserInfo getUserInfo() {
		return getRequestContext().getUserInfo();
	}

	@Override
	public AuthenticationInfo getAuthenticationInfo() {
		return getRequestContext().getAuthenticationInfo();
	}

	@Override
	public FeatureTogglesInfo getFeatureTogglesInfo() {
		return getRequestContext().getFeatureTogglesInfo();
	}

	@Override
	public Messages getMessages() {
		return getRequestContext().getMessages();
	}

	@Override
	public CdsRuntime getCdsRuntime() {
		// Yields null when the service cannot be viewed as a ServiceSPI, which includes the case
		// where no service has been set yet.
		ServiceSPI serviceSPI = CdsServiceUtils.getServiceSPI(service);
		return serviceSPI != null ? serviceSPI.getCdsRuntime() : null;
	}

	private RequestContext getRequestContext() {
		return RequestContext.getCurrent(getCdsRuntime());
	}

	@Override
	public ChangeSetContext getChangeSetContext() {
		// Comes from the current change set and does not depend on the service or its runtime.
		return ChangeSetContext.getCurrent();
	}

	@Override
	public Service getService() {
		return service;
	}

	@Override
	public void setService(Service service) {
		this.service = service;
	}

	@Override
	public String getEvent() {
		return event;
	}

	@Override
	public CdsEntity getTarget() {
		if (entityName == null)
			return null;
		
		// Resolution is tried again on every call until a request context with a model exists, and
		// only then is the result cached.
		if (target == null) {
			RequestContext context = RequestContextImpl.getCurrentOrNull(getCdsRuntime());
			if (context != null && context.getModel() != null) {
				target = CdsModelUtils.getEntityOrThrow(context.getModel(), entityName);
			}
		}
		
		// When no model is available, a fresh name-only placeholder is returned and not cached.
		// For example, entityName "Books" with no request context yields a new
		// NameOnlyCdsEntity("Books") on each call.
		return target != null ? target : new NameOnlyCdsEntity(entityName);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends EventContext> T as(Class<T> clazz) {
		// Fast path for types this class already implements, such as EventContext or
		// EventContextSPI; no annotation check applies here.
		if (clazz.isAssignableFrom(getClass())) {
			return (T) this;
		}

		EventName expectedEventName = clazz.getAnnotation(EventName.class);

		// A typed interface must declare the event it belongs to; a missing or empty value is
		// rejected before any view is built.
		if (expectedEventName == null || StringUtils.isEmpty(expectedEventName.value())) {
			throw new ErrorStatusException(CdsErrorStatuses.EVENT_CONTEXT_MISSING_ANNOTATION, clazz.getName());
		}

		// "*" accepts any event. Otherwise the names must match exactly: an interface annotated
		// "X" requested from a context for event "Y" throws EVENT_CONTEXT_EVENT_MISMATCH.
		if (!expectedEventName.value().equals("*") && !event.equals(expectedEventName.value())) {
			throw new ErrorStatusException(CdsErrorStatuses.EVENT_CONTEXT_EVENT_MISMATCH, clazz.getName(), expectedEventName.value(),
					event);
		}

		if (implClasses.containsKey(clazz)) {
			// A new wrapper is created on every call, and it works on this same context instance.
			return (T) implClasses.get(clazz).apply(this);
		}

		// For interfaces without a registered implementation, data accessors read and write the
		// shared map through this Struct view.
		T mapAccessor = Struct.access(map).as(clazz);
		
		// The proxy also implements EventContextSPI, so callers can still use setService and
		// setOnChain on the typed view.
		return (T) Proxy.newProxyInstance(clazz.getClassLoader(), new Class[] { clazz, EventContextSPI.class }, (proxy, method, methodArgs) -> {
			Method originalMethod = eventContextImplMethods.lookupMethod(method);

			if (originalMethod != null) {
				// Calling as() on the proxy with clazz or one of its supertypes returns the proxy
				// itself rather than the untyped instance, so the typed view is kept.
				if (method.getName().equals("as") && methodArgs.length == 1 && ((Class<?>)methodArgs[0]).isAssignableFrom(clazz)) {
					return proxy;
				}
				// Context methods run on this instance, so the proxy and the generic context share
				// service, chain and completion state.
				return invoke(originalMethod, this, methodArgs);
			}

			if (isResultSetter(method)) {
				Type[] types = method.getGenericParameterTypes();
				// The parameter is matched by its generic type's name string. Only a setter
				// declared exactly as Iterable<? extends Map<String, ?>> has its argument passed
				// through ResultUtils.convert before it is stored.
				if (types.length == 1 && types[0].getTypeName().equals("java.lang.Iterable<? extends java.util.Map<java.lang.String, ?>>")) {
					methodArgs[0] = ResultUtils.convert((Iterable<Map<String, ?>>) methodArgs[0]);
				}
			}
			
			// Allows invocation when the requested interface is not publicly accessible; if access
			// cannot be granted, the following invoke may fail.
			method.trySetAccessible();
			Object result = invoke(method, mapAccessor, methodArgs);
			// The context is marked completed only after the setter returns; if the setter throws,
			// completed stays unchanged.
			if (isResultSetter(method)) {
				setCompleted();
			}
			return result;
		});
	}
	
	@Override
	public Set<String> keySet() {
		// A read-only view backed by the live map, so keys added later appear in it.
		return Collections.unmodifiableSet(map.keySet());
	}
	
	@Override
	public Object get(String key) {
		return map.get(key);
	}
	
	@Override
	public void put(String key, Object value) {
		map.put(key, value);
	}

	@Override
	public void setCompleted() {
		completed = true;
	}

	@Override
	public boolean isCompleted() {
		return completed;
	}

	@Override
	public void proceed() {
		if (onChain == null) {
			// Only contexts running inside an On chain have onChain set; anywhere else, proceed
			// fails with PROCEED_OUTSIDE_ON.
			throw new ErrorStatusException(CdsErrorStatuses.PROCEED_OUTSIDE_ON);
		}
		onChain.run();
	}

	@Override
	public void setOnChain(Runnable onChain) {
		this.onChain = onChain;
	}

	/**
	 * Invokes reflectively and rethrows what the method itself threw, so a ServiceException keeps
	 * its type.
	 */
	private static Object invoke(Method method, Object target, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		}
	}

	private static boolean isResultSetter(Method method) {
		// && binds tighter than ||, so any method named setResult qualifies whatever its parameter
		// count, while "result" qualifies only with exactly one parameter; a no-argument result()
		// getter does not.
		return method.getName().equals("setResult") || method.getName().equals("result") && 1 == method.getParameterCount();
	}
}
