/*
 * Turns calls to the methods declared on a generated service interface into events emitted on a
 * wrapped CqnService. The constructor precomputes, for each such method, an event name, an entity
 * name and one argument name per parameter. invoke then builds an EventContext from the call's
 * arguments, emits it, reads back the "result" entry and adapts it to the method's declared return
 * type. Calls to any other method are forwarded reflectively to the wrapped service.
 */
package com.sap.cds.services.impl.cds;

import com.sap.cds.CdsData;
import com.sap.cds.Struct;
import com.sap.cds.impl.ProxyList;
import com.sap.cds.ql.CdsName;
import com.sap.cds.ql.CdsOptionalArguments;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.Service;
import com.sap.cds.services.cds.CqnService;
import com.sap.cds.services.utils.StringUtils;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Invocation handler that is used by {@link TypedCqnServiceFactory} to create proxy instances for
 * CQN services.
 */
public class TypedCqnServiceInvocationHandler implements InvocationHandler {

	/**
	 * optionalArgumentIndex stays -1 when no parameter carries CdsOptionalArguments, and argNames
	 * has no name at that index.
	 */
	private record MethodInfo(String event, String entity, String[] argNames, int optionalArgumentIndex) {
	}

	private final CqnService service;
	/**
	 * Filled only in the constructor from the generated interface's declared methods, so inherited
	 * methods are not keys here and take the forwarding branch in invoke.
	 */
	private final Map<Method, MethodInfo> methodInfos = new HashMap<>();

	TypedCqnServiceInvocationHandler(CqnService service, Class<? extends CqnService> generatedInterface) {
		this.service = service;
		for (Method method : generatedInterface.getDeclaredMethods()) {
			String eventName = getCdsName(method).orElse(method.getName());
			String entityName = null;
			Parameter[] parameters = method.getParameters();
			String[] argNames = new String[parameters.length];
			int optionalArgumentIndex = -1;
			for (int i = 0; i < parameters.length; i++) {
				Parameter parameter = parameters[i];
				// Only a StructuredType in the first position becomes the "cqn" argument and
				// supplies the entity name from its CdsName; in any later position it is named
				// like an ordinary parameter.
				if (i == 0 && StructuredType.class.isAssignableFrom(parameter.getType())) {
					argNames[i] = "cqn";
					entityName = getCdsName(parameter.getType()).orElse(null);
				} else {
					if (parameter.getAnnotation(CdsOptionalArguments.class) != null) {
						optionalArgumentIndex = i;
					} else {
						// Without a CdsName value the reflective parameter name is used.
						argNames[i] = getCdsName(parameter).orElse(parameter.getName());
					}
				}
			}
			methodInfos.put(method, new MethodInfo(eventName, entityName, argNames, optionalArgumentIndex));
		}
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		MethodInfo methodInfo = methodInfos.get(method);
		if (methodInfo != null) {
			EventContext eventContext = createEventContext(methodInfo, args);
			this.service.emit(eventContext);
			// Handlers must store their outcome under "result" during emit; a missing entry yields
			// null, which transformResult returns unchanged.
			Object result = eventContext.get("result");
			return transformResult(result, method);
		} else {
			try {
				return method.invoke(service, args);
			} catch (InvocationTargetException e) {
				// Unwrapping lets the caller see the exception the service method threw, not the
				// reflection wrapper.
				throw e.getTargetException();
			}
		}
	}

	/**
	 * Delegated CQN service for this instance.
	 *
	 * @return the service
	 */
	public Service getDelegatedService() {
		return service;
	}

	private EventContext createEventContext(MethodInfo methodInfo, Object[] args) {
		EventContext eventContext = EventContext.create(methodInfo.event, methodInfo.entity);
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				Object arg = args[i];
				// The entries of the optional-arguments data become separate top-level keys of the
				// event context instead of one value.
				if ((i == methodInfo.optionalArgumentIndex) && arg instanceof CdsData) {
					((CdsData) arg).forEach(eventContext::put);
				} else {
					if ((i == 0) && (arg instanceof StructuredType)) {
						// The query type is turned into a select statement from that type, so the
						// "cqn" entry always holds a statement.
						arg = Select.from((StructuredType<?>) arg);
					}
					eventContext.put(methodInfo.argNames[i], arg);
				}
			}
		}
		return eventContext;
	}

	static Optional<String> getCdsName(AnnotatedElement annotated) {
		CdsName cdsName = annotated.getAnnotation(CdsName.class);
		// An empty value counts as absent, so callers fall back to the method or parameter name.
		if (cdsName != null && !StringUtils.isEmpty(cdsName.value())) {
			return Optional.of(cdsName.value());
		} else {
			return Optional.empty();
		}
	}

	private static Object transformResult(Object result, Method method) {
		if (result == null) {
			return result;
		}

		Class<?> returnType = method.getReturnType();
		if (Map.class.isAssignableFrom(returnType)) {
			// A result map is wrapped in the declared accessor type unless the return type is
			// plain Map or the result's class is assignable from it.
			if (!result.getClass().isAssignableFrom(returnType) && Map.class != returnType) {
				return Struct.access((Map<String, Object>) result).as(returnType);
			}
		} else if (Collection.class.isAssignableFrom(returnType)) {
			Type genericReturnType = method.getGenericReturnType();
			if (genericReturnType instanceof ParameterizedType) {
				// For a return type such as List<Books> where Books extends Map, the list is
				// wrapped so each item is exposed as Books; a raw collection return type is
				// rejected below.
				Type type = ((ParameterizedType) genericReturnType).getActualTypeArguments()[0];
				if (type instanceof Class) {
					Class<?> itemClass = (Class<?>) type;
					if (Map.class.isAssignableFrom(itemClass) && Map.class != itemClass) {
						return new ProxyList((List) result, itemClass);
					}
				}
			} else {
				throw new IllegalStateException(
						"Return type of service interface method " + method.getName() + " must be parameterized");
			}
		}
		return result;
	}
}
