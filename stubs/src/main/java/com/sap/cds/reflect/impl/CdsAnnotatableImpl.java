// Stand-in for the API this library is written against: base of model objects that carry annotations.
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotatable;
import com.sap.cds.reflect.CdsAnnotation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

public class CdsAnnotatableImpl implements CdsAnnotatable {

	private final List<CdsAnnotation<?>> annotations;

	public CdsAnnotatableImpl(Collection<? extends CdsAnnotation<?>> annotations) {
		this.annotations = annotations == null ? new ArrayList<>() : new ArrayList<>(annotations);
	}

	@Override
	public Stream<CdsAnnotation<?>> annotations() {
		return annotations.stream();
	}

	public static class CdsAnnotationImpl<T> implements CdsAnnotation<T> {
		private final String name;
		private final T value;

		public CdsAnnotationImpl(String name, T value) {
			this.name = name.startsWith("@") ? name.substring(1) : name;
			this.value = value;
		}

		public static <T> CdsAnnotationImpl<T> annotation(String name, T value) {
			return new CdsAnnotationImpl<>(name, value);
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public T getValue() {
			return value;
		}

		@Override
		public String toString() {
			return "@" + name + ": " + value;
		}
	}

}
