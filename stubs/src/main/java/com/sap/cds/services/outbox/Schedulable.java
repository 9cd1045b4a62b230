// Stand-in for the API this library is written against: a service whose outboxed calls can be given a schedule.
package com.sap.cds.services.outbox;

@FunctionalInterface
public interface Schedulable<S> {

	S at(Schedule schedule);
}
