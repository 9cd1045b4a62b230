// Stand-in for the API this library is written against: a path builder; typed views of generated-style interfaces are proxies over it.
package com.sap.cds.ql.impl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import com.sap.cds.impl.builder.model.ExpandBuilder;
import com.sap.cds.ql.CdsName;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Expand;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Selectable;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.cqn.CqnMatchPredicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference.Segment;
import com.sap.cds.ql.cqn.CqnSelectListItem;

@SuppressWarnings({ "rawtypes", "unchecked" })
public final class StructuredTypeImpl<T extends StructuredType<T>> implements StructuredType<T>, InvocationHandler {

	private final List<Segment> segments;
	private Object self = this;
	private String alias;

	private StructuredTypeImpl(List<? extends Segment> segments) {
		this.segments = new ArrayList<>(segments);
	}

	public static StructuredType<?> of(List<? extends Segment> segments) {
		return new StructuredTypeImpl(segments);
	}

	/** A view of the given interface over the path; generated methods become get / to. */
	public static <E> E typed(Class<E> type, List<? extends Segment> segments) {
		if (!type.isInterface() || type == StructuredType.class) {
			return (E) of(segments);
		}
		StructuredTypeImpl impl = new StructuredTypeImpl(segments);
		impl.self = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, impl);
		return (E) impl.self;
	}

	/** The entity name of a generated-style interface: CDS_NAME field, @CdsName or the simple name without "_". */
	public static String entityName(Class<?> type) {
		try {
			return (String) type.getField("CDS_NAME").get(null);
		} catch (ReflectiveOperationException | ClassCastException e) {
			CdsName name = type.getAnnotation(CdsName.class);
			if (name != null) {
				return name.value();
			}
			String simple = type.getSimpleName();
			return simple.endsWith("_") ? simple.substring(0, simple.length() - 1) : simple;
		}
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.isDefault()) {
			return InvocationHandler.invokeDefault(proxy, method, args);
		}
		Class<?> decl = method.getDeclaringClass();
		if (decl.isAssignableFrom(StructuredTypeImpl.class)) {
			if (method.getName().equals("equals")) {
				return proxy == args[0];
			}
			try {
				return method.invoke(this, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}
		CdsName cdsName = method.getAnnotation(CdsName.class);
		String name = cdsName != null ? cdsName.value() : method.getName();
		Class<?> ret = method.getReturnType();
		if (StructuredType.class.isAssignableFrom(ret)) {
			List<Segment> path = new ArrayList<>(segments);
			path.add(new Tokens.Segment(name, null));
			Object target = typed(ret, path);
			if (args != null && args.length == 1 && args[0] instanceof Function f) {
				((StructuredType) target).filter(f);
			}
			return target;
		}
		if (ElementRef.class.isAssignableFrom(ret)) {
			return get(name);
		}
		throw new UnsupportedOperationException(method.toString());
	}

	@Override
	public StructuredTypeRef asRef() {
		return new StructuredTypeRefImpl(segments, alias);
	}

	@Override
	public T as(String alias) {
		this.alias = alias;
		return (T) self;
	}

	@Override
	public <E> ElementRef<E> get(String elementPath) {
		List<Segment> path = new ArrayList<>(segments);
		for (String id : elementPath.split("\\.")) {
			path.add(new Tokens.Segment(id, null));
		}
		return new ElementRefImpl<>(path, null);
	}

	@Override
	public StructuredType<?> to(String association) {
		return to(association, StructuredType.class);
	}

	@Override
	public <E extends StructuredType<E>> E to(String association, Class<E> type) {
		List<Segment> path = new ArrayList<>(segments);
		for (String id : association.split("\\.")) {
			path.add(new Tokens.Segment(id, null));
		}
		return typed(type, path);
	}

	@Override
	public T filter(CqnPredicate predicate) {
		int last = segments.size() - 1;
		Segment s = segments.get(last);
		CqnPredicate p = s.filter().map(f -> (CqnPredicate) com.sap.cds.ql.CQL.and(f, predicate)).orElse(predicate);
		segments.set(last, new Tokens.Segment(s.id(), p));
		return (T) self;
	}

	@Override
	public T filter(Function<T, CqnPredicate> predicate) {
		return filter(predicate.apply(relative()));
	}

	/** A view rooted at the target of this path, for lambdas whose refs are relative to it. */
	private T relative() {
		return self == this ? (T) of(List.of()) : (T) typed(self.getClass().getInterfaces()[0], List.of());
	}

	@Override
	public Expand<T> expand(CqnSelectListItem... items) {
		return expand(Arrays.asList(items));
	}

	@Override
	public Expand<T> expand(List<? extends CqnSelectListItem> items) {
		ExpandBuilder<T> expand = new ExpandBuilder<>(new StructuredTypeRefImpl(segments), items.isEmpty() ? List.of(new Tokens.Star()) : items);
		return alias == null ? expand : expand.as(alias);
	}

	@Override
	public Expand<T> expand(Function<T, ? extends Selectable>... items) {
		T root = relative();
		return expand(Arrays.stream(items).map(f -> (CqnSelectListItem) f.apply(root)).toArray(CqnSelectListItem[]::new));
	}

	@Override
	public Expand<T> expand(String... elements) {
		return expand(Arrays.stream(elements).map(com.sap.cds.ql.CQL::get).toArray(CqnSelectListItem[]::new));
	}

	@Override
	public Selectable inline(CqnSelectListItem... items) {
		return inline(Arrays.asList(items));
	}

	@Override
	public Selectable inline(List<? extends CqnSelectListItem> items) {
		return new Tokens.Inline(asRef(), items.stream().map(Tokens.SelectListValue::of).toList());
	}

	@Override
	public Predicate anyMatch(Function<T, CqnPredicate> predicate) {
		return new Tokens.Match(asRef(), CqnMatchPredicate.Quantifier.ANY, predicate.apply(relative()));
	}

	@Override
	public Predicate allMatch(Function<T, CqnPredicate> predicate) {
		return new Tokens.Match(asRef(), CqnMatchPredicate.Quantifier.ALL, predicate.apply(relative()));
	}

	@Override
	public Predicate exists(Function<T, CqnPredicate> predicate) {
		return anyMatch(predicate);
	}

	@Override
	public String toString() {
		return asRef().path();
	}
}
