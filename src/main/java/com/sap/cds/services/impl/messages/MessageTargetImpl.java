/*
 * Builds message targets, each a parameter name plus an optional CQN reference to the element or
 * association a message concerns. One factory turns a resolved path and an element into a
 * reference that leaves out the path's root segment. The others take a ready reference, a plain
 * string, or a function that navigates from an entity; the function's result is converted into
 * segments. Associations and structured results become structured-type references, and plain
 * elements become element references.
 */
package com.sap.cds.services.impl.messages;

import com.sap.cds.impl.parser.PathParser;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.Path;
import com.sap.cds.ql.cqn.ResolvedSegment;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.services.messages.MessageTarget;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

public class MessageTargetImpl implements MessageTarget {

	private final String parameter;
	private final CqnReference reference;

	private MessageTargetImpl(String parameter, CqnReference reference) {
		this.parameter = parameter;
		this.reference = reference;
	}

	/**
	 * Example: a path Books/author with element name gives the segments author, name, relative to
	 * the root entity.
	 */
	public static MessageTarget create(Path path, CdsElement element) {
		List<CqnReference.Segment> segments = new ArrayList<>();
		Iterator<ResolvedSegment> iterator = path.iterator();
		if (iterator.hasNext()) {
			iterator.next(); // remove the root segment
		}
		iterator.forEachRemaining(s -> segments.add(s.segment()));
		segments.addAll(PathParser.segments(element.getName()));
		CqnReference ref;
		if (element.getType().isAssociation()) {
			ref = CQL.to(segments).asRef();
		} else {
			ref = CQL.get(segments);
		}
		return new MessageTargetImpl("cqn", ref);
	}

	@Override
	public CqnReference getRef() {
		return reference;
	}

	@Override
	public String getParameter() {
		return parameter;
	}

	public static MessageTarget create(String target) {
		return new MessageTargetImpl(target, null);
	}

	public static MessageTarget create(String parameter, CqnReference reference) {
		return new MessageTargetImpl(parameter, reference);
	}

	public static MessageTarget create(String parameter, Function<StructuredType<?>, Object> path) {
		// The function is applied to an entity named SKIP. If the result starts with that name,
		// the private create removes that segment again.
		return create(parameter, CQL.entity("SKIP"), path);
	}

	public static <E extends StructuredType<E>> MessageTarget create(String parameter, Class<E> type, Function<E, Object> path) {
		return create(parameter, CQL.entity(type), (Function<StructuredType<?>, Object>) path);
	}

	/**
	 * Returns null when the function yields neither a structured type nor an element reference.
	 */
	private static MessageTarget create(String parameter, StructuredType<?> rootElement, Function<StructuredType<?>, Object> path) {
		boolean structured = false;
		List<CqnReference.Segment> segments = new ArrayList<>();
		Object p = path.apply(rootElement);

		if (p instanceof StructuredType) {
			StructuredType<?> type = (StructuredType<?>) p;
			structured = true;
			segments.addAll(type.asRef().segments());
		} else if (p instanceof ElementRef) {
			ElementRef ref = (ElementRef) p;
			segments.addAll(ref.segments());
		} else {
			return null;
		}

		// Example: with root Books and a result whose segments are Books, title, only title
		// remains; a result that does not start with the root name keeps all its segments.
		String entityName = rootElement.asRef().firstSegment();
		if (entityName.equals(segments.get(0).id())) {
			segments.remove(0);
		}

		if (structured) {
			return new MessageTargetImpl(parameter, CQL.to(segments).asRef());
		}

		return new MessageTargetImpl(parameter, CQL.get(segments));
	}
}
