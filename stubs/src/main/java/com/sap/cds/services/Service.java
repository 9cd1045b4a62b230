// Stand-in for the API this library is written against: a named service that emits events to its BEFORE, ON and AFTER handlers.
package com.sap.cds.services;

import com.sap.cds.services.handler.Handler;

public interface Service {

	static Service create(String name) {
		return CoreFactory.INSTANCE.createService(name);
	}

	String getName();

	void emit(EventContext context);

	void before(String[] events, String[] entities, int order, Handler handler);

	void on(String[] events, String[] entities, int order, Handler handler);

	void after(String[] events, String[] entities, int order, Handler handler);

	default void before(String event, String entity, Handler handler) {
		before(new String[] { event }, new String[] { entity }, 0, handler);
	}

	default void on(String event, String entity, Handler handler) {
		on(new String[] { event }, new String[] { entity }, 0, handler);
	}

	default void after(String event, String entity, Handler handler) {
		after(new String[] { event }, new String[] { entity }, 0, handler);
	}
}
