/*
 * Captures the phase together with the event, entity, service-name and service-type filters of one
 * Before, On or After handler annotation, so registry code can handle all three annotation kinds
 * the same way.
 */
package com.sap.cds.services.impl.handlerregistry;

import com.sap.cds.services.handler.annotations.After;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.impl.Phase;

public class AnnotationDescriptor {

	private final Phase phase;
	/**
	 * Getters hand back these arrays as they are, without copying, so callers share them.
	 */
	private final String[] events;
	private final String[] entities;

	private final String[] serviceNames;
	private final Class<?>[] serviceTypes;

	/**
	 * Each constructor fixes the phase by annotation type and reads the same four attributes.
	 */
	public AnnotationDescriptor(Before before) {
		phase = Phase.BEFORE;
		events = before.event();
		entities = before.entity();
		serviceNames = before.service();
		serviceTypes = before.serviceType();
	}

	public AnnotationDescriptor(On on) {
		phase = Phase.ON;
		events = on.event();
		entities = on.entity();
		serviceNames = on.service();
		serviceTypes = on.serviceType();
	}

	public AnnotationDescriptor(After after) {
		phase = Phase.AFTER;
		events = after.event();
		entities = after.entity();
		serviceNames = after.service();
		serviceTypes = after.serviceType();
	}

	public Phase getPhase() {
		return phase;
	}

	public String[] getEvents() {
		return events;
	}

	public String[] getEntities() {
		return entities;
	}

	public String[] getServiceNames() {
		return serviceNames;
	}

	public Class<?>[] getServiceTypes() {
		return serviceTypes;
	}
}
