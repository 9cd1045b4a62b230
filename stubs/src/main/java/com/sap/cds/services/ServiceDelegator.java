// Stand-in for the API this library is written against: base class of services that hand their events to an inner service.
package com.sap.cds.services;

import com.sap.cds.services.handler.Handler;

public abstract class ServiceDelegator implements Service {

	protected final Service delegatedService;

	protected ServiceDelegator(String name) {
		this.delegatedService = CoreFactory.INSTANCE.createService(name, this);
	}

	public Service getDelegatedService() {
		return delegatedService;
	}

	@Override
	public String getName() {
		return delegatedService.getName();
	}

	@Override
	public void emit(EventContext context) {
		delegatedService.emit(context);
	}

	@Override
	public void before(String[] events, String[] entities, int order, Handler handler) {
		delegatedService.before(events, entities, order, handler);
	}

	@Override
	public void on(String[] events, String[] entities, int order, Handler handler) {
		delegatedService.on(events, entities, order, handler);
	}

	@Override
	public void after(String[] events, String[] entities, int order, Handler handler) {
		delegatedService.after(events, entities, order, handler);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + getName() + ")";
	}
}
