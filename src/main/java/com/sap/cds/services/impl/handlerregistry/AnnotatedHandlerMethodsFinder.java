/*
 * Scans a class hierarchy for methods annotated with Before, On or After and turns each one into a
 * HandlerDescriptor, keyed by method name and parameter types. The constructor processes
 * superclasses and interfaces before the class itself. So the first declaration of a signature
 * creates its descriptor, and later redeclarations in more derived classes only add or replace
 * phase annotations and order. Each descriptor gets a spreading MethodHandle, one argument
 * resolver per parameter and one return resolver. After the walk, the last ServiceName seen is
 * applied as defaults to every descriptor, and each descriptor is then verified.
 */
package com.sap.cds.services.impl.handlerregistry;

import com.sap.cds.services.handler.annotations.After;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.handlerregistry.resolver.ArgumentResolver;
import com.sap.cds.services.impl.handlerregistry.resolver.CqnReferenceArgumentResolver;
import com.sap.cds.services.impl.handlerregistry.resolver.CqnStatementArgumentResolver;
import com.sap.cds.services.impl.handlerregistry.resolver.EventContextArgumentResolver;
import com.sap.cds.services.impl.handlerregistry.resolver.ObjectReturnResolver;
import com.sap.cds.services.impl.handlerregistry.resolver.PojoArgumentResolver;
import com.sap.cds.services.impl.handlerregistry.resolver.ResultReturnResolver;
import com.sap.cds.services.impl.handlerregistry.resolver.ReturnResolver;
import com.sap.cds.services.impl.handlerregistry.resolver.ServiceArgumentResolver;
import com.sap.cds.services.impl.handlerregistry.resolver.VoidReturnResolver;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Analyzes services classes for handler methods (annotated with {@link On} / {@link Before} / {@link After})
 * and constructs a corresponding {@link HandlerDescriptor}s.
 */
public class AnnotatedHandlerMethodsFinder {

	/**
	 * Shared lookup. Access checks for unreflect run against it, so private methods are
	 * unreflected only after setAccessible.
	 */
	private final static MethodHandles.Lookup lookup = MethodHandles.lookup();

	/**
	 * HashMap, so the order of the returned descriptors is unspecified.
	 */
	private final Map<String, HandlerDescriptor> handlerDescriptors = new HashMap<>();

	/**
	 * Overwritten by each processed class carrying ServiceName. The scanned class is processed
	 * last, so its own annotation wins when present. Stays null when the hierarchy has none.
	 */
	private ServiceName closestDefaultServiceName = null;

	/**
	 * Throws ErrorStatusException when a handler is inaccessible, a parameter type has no
	 * resolver, or a descriptor fails verification.
	 */
	public AnnotatedHandlerMethodsFinder(Class<?> clazz) {
		iterate(clazz);
		for (HandlerDescriptor hd : getHandlerDescriptors()) {
			if (closestDefaultServiceName != null) {
				hd.setDefaultServiceNames(closestDefaultServiceName.value());
				hd.setDefaultServiceTypes(closestDefaultServiceName.type());
			}
			hd.verifyOrThrow();
		}
	}

	/**
	 * @return all encountered handler descriptors
	 */
	public Collection<HandlerDescriptor> getHandlerDescriptors() {
		// A view of the map values, not a copy.
		return handlerDescriptors.values();
	}

	/*
	 * We need to iterate for annotated methods in superclasses as well as implementations of interfaces!
	 */
	private void iterate(Class<?> cls) {
		// Recursion ends at null (the superclass of an interface or of Object) and at Object. An
		// interface reached along two paths is processed twice, but the second pass finds the
		// existing descriptors.
		if ((cls != null) && (cls != Object.class)) {
			iterate(cls.getSuperclass());
			for (Class<?> interf : cls.getInterfaces()) {
				iterate(interf);
			}
			// Runs after all parents, so annotations declared here override inherited ones.
			processClass(cls);
		}
	}

	/*
	 * Finds all methods of a (single) class that are annotated with handler annotations.
	 * Creates a HandlerDescriptor for each.
	 */
	private void processClass(Class<?> cls) {
		// Only methods declared on this class; inherited ones are handled by the recursion in
		// iterate.
		for (Method method : cls.getDeclaredMethods()) {
			// The key omits the declaring class, so an override shares its parent's entry. The
			// display name comes from the declaration that first created the descriptor.
			String methodKey = toMethodKey(method);
			String methodName = method.toString();
			HandlerDescriptor descriptor = handlerDescriptors.get(methodKey);

			Before eBefore = method.getAnnotation(Before.class);
			On eOn = method.getAnnotation(On.class);
			After eAfter = method.getAnnotation(After.class);

			if ((eBefore != null) || (eOn != null) || (eAfter != null)) {
				// descriptor already initialized? (redef. in sub class)
				if (descriptor == null) {
					MethodHandle methodHandle = null;
					try {
						method.setAccessible(true);
						methodHandle = lookup.unreflect(method);
						// The resulting handle takes one Object[] holding the receiver followed by
						// the arguments. For example, handle(EventContext) expects [instance,
						// context].
						methodHandle = methodHandle.asSpreader(Object[].class, method.getParameterCount() + 1);
					} catch (IllegalAccessException e) {
						throw new ErrorStatusException(CdsErrorStatuses.HANDLER_NOT_ACCESSIBLE, method.getName(), e);
					}

					descriptor = new HandlerDescriptor(methodName, methodHandle, method.getParameterCount());

					// - create an argument resolver for each argument

					for (Parameter parameter : method.getParameters()) {

						// The first resolver that applies wins, tried in the order below.
						ArgumentResolver argumentResolver = EventContextArgumentResolver
								.createIfApplicable(parameter.getType());

						if (argumentResolver == null) {
							argumentResolver = CqnStatementArgumentResolver.createIfApplicable(parameter.getType());
						}

						if (argumentResolver == null) {
							argumentResolver = CqnReferenceArgumentResolver.createIfApplicable(parameter.getType());
						}

						if (argumentResolver == null) {
							argumentResolver = PojoArgumentResolver.createIfApplicable(parameter.getType(),
									parameter.getParameterizedType());
						}

						// always apply last
						if (argumentResolver == null) {
							argumentResolver = ServiceArgumentResolver.createIfApplicable(parameter.getType());
						}

						if (argumentResolver == null) {
							throw new ErrorStatusException(CdsErrorStatuses.RESOLVING_PARAMETER_TYPE_FAILED,
									parameter.getType().getName(), methodName);
						}

						// The list position must match the parameter position, because the caller
						// fills array slot i+1 from resolver i.
						descriptor.getArgumentResolvers().add(argumentResolver);
					}

					// - create a return resolver

					Class<?> returnType = method.getReturnType();
					ReturnResolver returnResolver = VoidReturnResolver.createIfApplicable(returnType);

					if (returnResolver == null) {
						returnResolver = ResultReturnResolver
								.createIfApplicable(method.getGenericReturnType());
					}

					// last in order
					if (returnResolver == null) {
						returnResolver = ObjectReturnResolver.createIfApplicable();
					}

					descriptor.setReturnResolver(returnResolver);

					handlerDescriptors.put(methodKey, descriptor);
				}

				// A phase not annotated here keeps its earlier value. A parent's @Before plus a
				// child's @On yields both phases.
				if (eBefore != null) {
					descriptor.setBefore(eBefore);
				}
				if (eOn != null) {
					descriptor.setOn(eOn);
				}
				if (eAfter != null) {
					descriptor.setAfter(eAfter);
				}
			}

			// An order is also taken from a redeclaration without handler annotations, as long as
			// a parent already created the descriptor.
			if (descriptor != null) {
				HandlerOrder order = method.getAnnotation(HandlerOrder.class);
				if (order != null) {
					descriptor.setOrder(order.value());
				}
			}
		}

		// Read after the methods, so it affects only the defaults applied in the constructor.
		ServiceName defaultServiceName = cls.getAnnotation(ServiceName.class);
		if (defaultServiceName != null) {
			closestDefaultServiceName = defaultServiceName;
		}
	}

	/*
	 * The method key needs to consider method name and parameters.
	 */
	private String toMethodKey(Method m) {
		// Builds a key such as handle(com.sap.cds.services.EventContext). Return type and
		// declaring class are left out.
		StringBuilder sb = new StringBuilder(256);
		sb.append(m.getName());
		sb.append('(');
		Class<?>[] p = m.getParameterTypes();
		for (int i = 0; i < p.length; i++) {
			if (i != 0) {
				sb.append(',');
			}
			sb.append(p[i].getName());
		}
		sb.append(')');
		return sb.toString();
	}

}
