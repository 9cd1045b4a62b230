/*
 * Tests an event name and target pair; ALL accepts every pair.
 */
package com.sap.cds.services.impl;

@FunctionalInterface
public interface EventPredicate {
	EventPredicate ALL = (e, t) -> true;

	boolean test(String event, String target);
}
