// Stand-in for the API this library is written against: a service that stores calls and runs them later.
package com.sap.cds.services.outbox;

import com.sap.cds.services.CoreFactory;
import com.sap.cds.services.Service;

public interface OutboxService extends Service {

	static <S extends Service> S unboxed(S service) {
		return CoreFactory.INSTANCE.unboxed(service);
	}

	void submit(String outboxEvent, OutboxMessage message, Schedule schedule);

	/** A proxy of the service whose calls go through this outbox. */
	<S extends Service> S outboxed(S service);

	/** A proxy with the given interface whose methods call the service's methods of the same name through this outbox. */
	<A extends Service> A outboxed(Service service, Class<A> asyncInterface);
}
