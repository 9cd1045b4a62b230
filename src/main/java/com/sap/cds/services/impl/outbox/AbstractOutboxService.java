/*
 * Base for outbox services. Submitting emits an outbox event that storeOutboxMessage handles
 * first: it fills in timestamp and schedule, computes the due time, records the request context
 * and passes the context to the subclass's submit. publishStored later emits a stored message
 * again, flagged inbound, under its stored tenant and user. The store step then skips it, and
 * publishOutboxMessage forwards it to the service named by the event, with outboxing removed. The
 * outboxed methods wrap a service so that its calls go into this outbox with Schedule.NOW.
 */
package com.sap.cds.services.impl.outbox;

import com.sap.cds.services.Service;
import com.sap.cds.services.ServiceDelegator;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.impl.outbox.persistence.ScheduleUtils;
import com.sap.cds.services.outbox.OutboxMessage;
import com.sap.cds.services.outbox.OutboxMessageEventContext;
import com.sap.cds.services.outbox.OutboxService;
import com.sap.cds.services.outbox.Schedule;
import com.sap.cds.services.outbox.StoredRequestContext;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.outbox.OutboxUtils;

import java.time.Instant;

public abstract class AbstractOutboxService extends ServiceDelegator implements OutboxService {

	protected final CdsRuntime runtime;

	protected AbstractOutboxService(String name, CdsRuntime runtime) {
		super(name);
		this.runtime = runtime;
	}

	public void submit(String outboxEvent, OutboxMessage message) {
		submit(outboxEvent, message, Schedule.NOW);
	}

	@Override
	public void submit(String outboxEvent, OutboxMessage message, Schedule schedule) {
		OutboxMessageEventContext context = OutboxMessageEventContext.create(outboxEvent);
		context.setMessage(message);
		context.setSchedule(schedule);
		emit(context);
	}

    @Override
    public <S extends Service> S outboxed(S service) {
        return OutboxedServiceProxyUtils.outboxed(this, Schedule.NOW, service, runtime);
    }

    @Override
    public <A extends Service> A outboxed(Service service, Class<A> asyncInterface) {
        return OutboxedServiceProxyUtils.outboxed(this, Schedule.NOW, service, asyncInterface, runtime);
    }

	@On
	@HandlerOrder(-9900)
	private void storeOutboxMessage(OutboxMessageEventContext context) {
		// Messages not flagged as inbound are stored. A true flag skips storing, so
		// publishOutboxMessage handles the message.
		if (!Boolean.TRUE.equals(context.getIsInbound())) {
			// called by service -> outbox it

            if(context.getTimestamp() == null) {
                // Set only when missing, so a timestamp supplied by the caller remains the base
                // for the due-time calculation below.
                context.setTimestamp(Instant.now());
            }
            if(context.getSchedule() == null) {
                context.setSchedule(Schedule.NOW);
            }

			// A canceled schedule is still passed to submit, but without a new due time or a
			// stored request context.
			if (context.getSchedule().isCanceled()) {
				submit(context);
				context.setCompleted();
				return;
			}

			if(context.getSchedule().cron().isPresent()) {

				// For cron schedules the timestamp is replaced by the next execution time computed
				// from the current timestamp.
				Instant nextExecution = ScheduleUtils.getNextExecutionTime(context.getTimestamp(), context.getSchedule());

				if (nextExecution == null) {
					// no further execution is due -> nothing to store
					context.setCompleted();
					return;
				}else{
					context.setTimestamp(nextExecution);
				}
			} else {
				// Delay schedules shift the timestamp; for example, 10:00:00 with after() of five
				// minutes gives a due time of 10:05:00.
				context.setTimestamp(context.getTimestamp().plus(context.getSchedule().after()));
			}

			RequestContext rc = RequestContext.getCurrent(context.getCdsRuntime());
			// Records the current request context on the message, which publishStored later reads
			// back to restore tenant and user.
			OutboxUtils.storeRequestContext(rc, context.getMessage(), context.getSchedule());
			submit(context);
			context.setCompleted();
		}
	}

	@On
	@HandlerOrder(11000)
	private void publishOutboxMessage(OutboxMessageEventContext context) {
		// The event name doubles as the service name; when no service has that name, the context
		// is left uncompleted.
		Service service = context.getServiceCatalog().getService(context.getEvent());
		if (service == null) {
			// no service found for target event
			return;
		}
		// Unboxing makes the emit reach the service directly rather than being outboxed again.
		OutboxService.unboxed(service).emit(OutboxUtils.toEventContext(context));
		context.setCompleted();
	}

	/**
	 * Publishes a stored message: emits it as inbound on this outbox, as a privileged user of the
	 * stored tenant, named as the stored user.
	 */
	public void publishStored(String event, OutboxMessage message, Schedule schedule, Instant timestamp) {
		StoredRequestContext stored = message.getStoredRequestContext();
		// Sets the tenant from the stored context, and the user name only when one was stored;
		// without a stored context the privileged user stays unchanged.
		runtime.requestContext().privilegedUser().modifyUser(u -> {
			if (stored != null) {
				u.setTenant(stored.getTenant());
				if (stored.getUser() != null) {
					u.setName(stored.getUser());
				}
			}
		}).run(req -> {
			OutboxMessageEventContext context = OutboxMessageEventContext.create(event);
			// The inbound flag makes storeOutboxMessage skip this context, so it goes on to
			// publishing.
			context.setIsInbound(true);
			context.setMessage(message);
			context.setSchedule(schedule);
			context.setTimestamp(timestamp);
			emit(context);
		});
	}

	/**
	 * Subclass hook that receives the prepared context, both for canceled schedules and for
	 * messages with a computed due time.
	 */
	protected abstract void submit(OutboxMessageEventContext context);
}
