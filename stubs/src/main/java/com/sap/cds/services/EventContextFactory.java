// Stand-in for the API this library is written against: creates event contexts.
package com.sap.cds.services;

public interface EventContextFactory {

	EventContext create(String event, String entityName);
}
