package com.sap.cds.services.impl;

import com.sap.cds.services.Service;
import com.sap.cds.services.handler.Handler;
import com.sap.cds.services.outbox.OutboxService;
import com.sap.cds.services.outbox.Schedule;
import com.sap.cds.services.runtime.CdsRuntime;

import java.util.stream.Stream;

/**
 * Extended Service which supports new interfaces.
 */
public interface ServiceSPI extends Service {
	
	/**
	 * ServiceImpl uses this runtime when emit must open a request or changeset context.
	 */
	public void setCdsRuntime(CdsRuntime runtime);
	
	public CdsRuntime getCdsRuntime();
	
	/**
	 * Set the delegator.
	 * 
	 * @param delegator for this service
	 */
	public void setDelegator(Service delegator);

	/**
	 * Set the outbox service and schedule to use for submitting the events.
	 * 
	 * @param outboxInfo to use, or {@code null} to reset
	 * @see #emit(EventContext)
	 */
	public void setOutboxInfo(OutboxInfo outboxInfo);

	/**
	 * The outbox that the next emit is submitted to, with the schedule handed on to it.
	 */
	public record OutboxInfo(OutboxService outboxService, Schedule schedule) {
	}

	/**
	 * Get the registrations for a given phase.
	 * 
	 * @param phase for which registrations are to be returned
	 * 
	 * @return a stream of handler registrations
	 */
	Stream<HandlerRegistration> registrations(Phase phase);

	/**
	 * Details about a registrated handler.
	 */
	public interface HandlerRegistration {

		/**
		 * Get the event predicate.
		 * 
		 * @return the event predicate
		 */
		EventPredicate getEventPredicate();

		/**
		 * Get the handler.
		 * 
		 * @return the handler
		 */
		Handler getHandler();

		/**
		 * Get the order of execution among the handlers.
		 * 
		 * @return the order of execution
		 */
		int getOrder();

	}
}
