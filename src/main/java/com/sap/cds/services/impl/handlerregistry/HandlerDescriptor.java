/*
 * Holds everything needed to invoke and register one handler method: a spreading MethodHandle,
 * per-parameter argument resolvers, a return resolver, default service names and types, an order,
 * and up to three phase annotations. The finder fills it and then calls verifyOrThrow. Event and
 * entity lookups fall back to the values the resolvers indicate when the annotation leaves them
 * empty.
 */
package com.sap.cds.services.impl.handlerregistry;

import com.sap.cds.services.handler.annotations.After;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.impl.handlerregistry.resolver.ArgumentResolver;
import com.sap.cds.services.impl.handlerregistry.resolver.EventContextArgumentResolver;
import com.sap.cds.services.impl.handlerregistry.resolver.PojoArgumentResolver;
import com.sap.cds.services.impl.handlerregistry.resolver.ReturnResolver;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.StringUtils;

import java.lang.invoke.MethodHandle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A preprocessed SRV handler that was derived from a java method.
 */
public class HandlerDescriptor {

	/**
	 * Display text used in error messages and as the handler's string form.
	 */
	private final String methodName;

	/**
	 * Expects a single Object[] with the receiver first.
	 */
	private final MethodHandle methodHandle;

	/**
	 * Mutable and exposed through its getter. The finder appends to it in parameter order.
	 */
	private final List<ArgumentResolver> argumentResolvers;

	private ReturnResolver returnResolver;

	/**
	 * Empty arrays by default, so callers can test length without a null check.
	 */
	private String[] defaultServiceNames = new String[0];

	private Class<?>[] defaultServiceTypes = new Class[0];

	/**
	 * Stays 0 unless a HandlerOrder annotation is found.
	 */
	private int order = 0;

	/**
	 * Null means the method has no handler annotation for that phase.
	 */
	private AnnotationDescriptor before;

	private AnnotationDescriptor on;

	private AnnotationDescriptor after;

	public HandlerDescriptor(String methodName, MethodHandle methodHandle, int parameterCount) {
		this.methodName = methodName;
		this.methodHandle = methodHandle;
		this.argumentResolvers = new ArrayList<>(parameterCount);
	}

	public String getMethodName() {
		return methodName;
	}

	public MethodHandle getMethodHandle() {
		return methodHandle;
	}

	public List<ArgumentResolver> getArgumentResolvers() {
		return argumentResolvers;
	}

	public ReturnResolver getReturnResolver() {
		return returnResolver;
	}

	public void setReturnResolver(ReturnResolver returnResolver) {
		this.returnResolver = returnResolver;
	}

	public String[] getDefaultServiceNames() {
		return defaultServiceNames;
	}

	public void setDefaultServiceNames(String[] defaultServiceNames) {
		this.defaultServiceNames = defaultServiceNames;
	}

	public Class<?>[] getDefaultServiceTypes() {
		return defaultServiceTypes;
	}

	public void setDefaultServiceTypes(Class<?>[] defaultServiceTypes) {
		this.defaultServiceTypes = defaultServiceTypes;
	}

	public void setBefore(Before before) {
		// Replaces any earlier Before value, which is how a redeclaring subclass overrides it.
		this.before = new AnnotationDescriptor(before);
	}

	public void setOn(On on) {
		this.on = new AnnotationDescriptor(on);
	}

	public void setAfter(After after) {
		this.after = new AnnotationDescriptor(after);
	}

	/**
	 * @return all contained {@link #before}, {@link #on} and {@link #after} handler annotation descriptors.
	 */
	public List<AnnotationDescriptor> getAnnotations() {
		// Always in before, on, after order. The list is empty when no phase is set.
		List<AnnotationDescriptor> list = new ArrayList<>();
		if (this.before != null) {
			list.add(this.before);
		}
		if (this.on != null) {
			list.add(this.on);
		}
		if (this.after != null) {
			list.add(this.after);
		}
		return list;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	/**
	 * Each resolver checks itself first. Then at most one EventContext and one POJO parameter are
	 * allowed; for example, two EventContext parameters give a count of 2 and throw.
	 */
	public void verifyOrThrow() {
		int eventContextResolverCount = 0;
		int pojoResolverCount = 0;
		for (ArgumentResolver resolver : argumentResolvers) {
			resolver.verifyOrThrow(this);
			if (resolver instanceof EventContextArgumentResolver) {
				eventContextResolverCount++;
			}
			if (resolver instanceof PojoArgumentResolver) {
				pojoResolverCount++;
			}
		}
		if(eventContextResolverCount > 1){
			throw new ErrorStatusException(CdsErrorStatuses.EVENT_CONTEXT_ARGUMENT_DUPLICATES, getMethodName());
		}
		if(pojoResolverCount > 1){
			throw new ErrorStatusException(CdsErrorStatuses.POJO_ARGUMENT_DUPLICATES, getMethodName());
		}
		returnResolver.verifyOrThrow(this);
	}

	public String[] getEffectiveEvents(AnnotationDescriptor ad) {
		// When StringUtils.notEmpty gives null for the annotation's events, the events indicated
		// by all resolvers are merged instead. The HashSet removes duplicates, leaves the order
		// unspecified, and the result may be empty.
		if (StringUtils.notEmpty(ad.getEvents()) == null) {
			Set<String> eventSet = new HashSet<>();
			for (ArgumentResolver resolver : argumentResolvers) {
				eventSet.addAll(Arrays.asList(resolver.indicateEvents()));
			}
			return eventSet.toArray(new String[0]);
		}
		return ad.getEvents();
	}

	public String[] getEffectiveEntities(AnnotationDescriptor ad) {
		// Same fallback as for events, here merging the entities the resolvers indicate.
		if (StringUtils.notEmpty(ad.getEntities()) == null) {
			Set<String> entitiesSet = new HashSet<>();
			for (ArgumentResolver resolver : argumentResolvers) {
				entitiesSet.addAll(Arrays.asList(resolver.indicateEntities()));
			}
			return entitiesSet.toArray(new String[0]);
		}
		return ad.getEntities();
	}

}
