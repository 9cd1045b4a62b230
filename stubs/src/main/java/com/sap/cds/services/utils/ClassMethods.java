// Stand-in for the API this library is written against: finds the methods of a class by signature, and typed views over an object and its extra attributes.
package com.sap.cds.services.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import com.sap.cds.Struct;

public class ClassMethods {

	private final Class<?> clazz;
	private final Map<Method, Optional<Method>> cache = new ConcurrentHashMap<>();

	private ClassMethods(Class<?> clazz) {
		this.clazz = clazz;
	}

	public static ClassMethods create(Class<?> clazz) {
		return new ClassMethods(clazz);
	}

	/** The public method of this class with the name and parameters of the given one, or null. */
	public Method lookupMethod(Method method) {
		return cache.computeIfAbsent(method, m -> {
			try {
				return Optional.of(clazz.getMethod(m.getName(), m.getParameterTypes()));
			} catch (NoSuchMethodException e) {
				return Optional.empty();
			}
		}).orElse(null);
	}

	/**
	 * A view of the object as the given type: methods of the base type run on the object, all others
	 * read and write the attributes.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T as(Class<T> type, Class<?> base, Object object, Supplier<Map<String, Object>> attributes) {
		if (type.isInstance(object)) {
			return (T) object;
		}
		ClassMethods baseMethods = create(base);
		List<Class<?>> interfaces = Arrays.asList(type.getInterfaces());
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			Method baseMethod = baseMethods.lookupMethod(method);
			try {
				if (baseMethod != null && (method.getDeclaringClass().isAssignableFrom(base) || interfaces.contains(method.getDeclaringClass()))) {
					return baseMethod.invoke(object, args);
				}
				return method.invoke(Struct.access(attributes.get()).as(type), args);
			} catch (InvocationTargetException e) {
				throw e.getTargetException();
			}
		});
	}
}
