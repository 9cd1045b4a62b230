/*
 * Builds EventPredicate matchers from event and entity names, treating null, empty or "*" as a
 * wildcard. Names are normalized by toMatchCollection and toMatchString. At most one name per
 * dimension yields an equality predicate, more yield a set-membership predicate, and wildcards in
 * both dimensions yield EventPredicate.ALL.
 */
package com.sap.cds.services.impl.handlerregistry;

import com.sap.cds.services.impl.EventPredicate;
import com.sap.cds.services.utils.StringUtils;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class EventPredicateTools {

	private EventPredicateTools() {
	}

	public static EventPredicate create(String[] eventNames, String[] entityNames) {
		Collection<String> evCol = toMatchCollection(eventNames);
		Collection<String> etCol = toMatchCollection(entityNames);

		// With at most one name per side, the set is unwrapped for the string overload; for
		// example {"CREATE"} and {"*"} become create("CREATE", null).
		if (evCol.size() > 1 || etCol.size() > 1) {
			return new EventPredicateCollection(evCol, etCol);
		}
		return create(firstOf(evCol), firstOf(etCol));
	}

	public static EventPredicate create(String event, String entity) {
		event = toMatchString(event);
		entity = toMatchString(entity);

		// With both sides wildcarded, the shared ALL predicate is returned instead of a new
		// object.
		if (event == null && entity == null)
			return EventPredicate.ALL;
		return new EventPredicateString(event, entity);
	}

	private static final class EventPredicateString implements EventPredicate {

		private final String event;
		private final String entity;

		public EventPredicateString(String event, String entity) {
			this.event = event;
			this.entity = entity;
		}

		@Override
		public boolean test(String event, String entity) {
			// A null field matches any argument, null included; otherwise equals requires an
			// exact, case-sensitive match.
			return (this.event == null || this.event.equals(event)) && (this.entity == null || this.entity.equals(entity));
		}

		@Override
		public String toString() {
			return MessageFormat.format("event ''{0}'' on entity ''{1}''", StringUtils.notEmpty(event, "*"), StringUtils.notEmpty(entity, "*"));
		}
	}

	private static final class EventPredicateCollection implements EventPredicate {

		private final Collection<String> events;
		private final Collection<String> entities;

		public EventPredicateCollection(Collection<String> events, Collection<String> entities) {
			// Empty collections are stored as null so test skips that dimension; events {A,B} with
			// no entities match A on any entity.
			this.events = events.isEmpty() ? null : events;
			this.entities = entities.isEmpty() ? null : entities;
		}

		@Override
		public boolean test(String event, String entity) {
			return (events == null || events.contains(event)) && (entities == null || entities.contains(entity));
		}

		@Override
		public String toString() {
			return MessageFormat.format("events ''{0}'' on entities ''{1}''",
					(events == null || events.isEmpty()) ? "*" : events,
					(entities == null || entities.isEmpty()) ? "*" : entities);
		}
	}

	/**
	 * Returns an empty set for a wildcard, otherwise the distinct non-null names.
	 */
	static Collection<String> toMatchCollection(String[] data) {
		if (data == null || data.length == 0) {
			return Collections.emptySet();
		}

		if (data.length == 1) {
			String str = toMatchString(data[0]);
			return (str == null) ? Collections.emptySet() : Collections.singleton(str);
		}

		HashSet<String> res = new HashSet<>();
		Collections.addAll(res, data);
		// One wildcard entry widens the whole dimension, so {"A","*"} yields an empty set.
		if (res.contains("*") || res.contains("")) {
			return Collections.emptySet();
		}
		// Nulls are dropped, not read as wildcards, so {"A", null} leaves {"A"}.
		res.remove(null);
		// Size 0 arises only when every entry was null; duplicates such as {"A","A"} collapse to a
		// singleton, so create takes the equality path.
		switch (res.size()) {
		case 0:
			return Collections.emptySet();
		case 1:
			return Collections.singleton(res.iterator().next());
		default:
			return res;
		}
	}

	private static <T> T firstOf(Collection<T> coll) {
		return coll.isEmpty() ? null : coll.iterator().next();
	}

	private static String toMatchString(String data) {
		if (data == null || data.isEmpty() || "*".equals(data)) {
			return null;
		}
		return data;
	}
}
