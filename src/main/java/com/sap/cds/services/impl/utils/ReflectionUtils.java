package com.sap.cds.services.impl.utils;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;

/**
 * Helpers for generic {@link Type}s of handler parameters and return types.
 */
public final class ReflectionUtils {

	private ReflectionUtils() {
	}

	public static boolean isParameterizedType(Type type) {
		return type instanceof ParameterizedType;
	}

	/**
	 * @throws IllegalArgumentException if the type is not parameterized, e.g. a raw {@code List}
	 */
	public static ParameterizedType getParameterizedType(Type type) {
		if (type instanceof ParameterizedType parameterized) {
			return parameterized;
		}
		throw new IllegalArgumentException("Type '" + (type == null ? null : type.getTypeName()) + "' is not parameterized");
	}

	/**
	 * The erasure of a type: the raw class of a parameterized type, the upper bound of a wildcard or type
	 * variable (e.g. {@code Object} for {@code ?}), the array class of a generic array.
	 */
	public static Class<?> getClassForType(Type type) throws ClassNotFoundException {
		if (type instanceof Class<?> clazz) {
			return clazz;
		} else if (type instanceof ParameterizedType parameterized) {
			return getClassForType(parameterized.getRawType());
		} else if (type instanceof WildcardType wildcard) {
			return getClassForType(wildcard.getUpperBounds()[0]);
		} else if (type instanceof TypeVariable<?> variable) {
			return getClassForType(variable.getBounds()[0]);
		} else if (type instanceof GenericArrayType array) {
			return Array.newInstance(getClassForType(array.getGenericComponentType()), 0).getClass();
		} else if (type == null) {
			throw new IllegalArgumentException("No type given");
		}
		return Class.forName(type.getTypeName(), false, ReflectionUtils.class.getClassLoader());
	}

}
