/*
 * Base service that keeps handlers for three phases (before, on, after) in lists sorted by order,
 * and runs an emitted event through them. emit either hands the event to an outbox, when
 * setOutboxInfo was called on the same thread just before, or opens a tracing span, makes sure a
 * request context and a change set context are active, and then calls dispatch. dispatch runs
 * matching before handlers until one completes the context, then the on chain through processOn,
 * then every matching after handler. It wraps failures in ContextualizedServiceException. The
 * constructor registers a catch-all reject handler at Integer.MAX_VALUE, so it runs after the
 * other on handlers when none of them completes the context.
 */
package com.sap.cds.services.impl;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.Service;
import com.sap.cds.services.changeset.ChangeSetContext;
import com.sap.cds.services.handler.Handler;
import com.sap.cds.services.impl.handlerregistry.EventPredicateTools;
import com.sap.cds.services.impl.handlerregistry.HandlerRegistryTools;
import com.sap.cds.services.impl.runtime.ChangeSetContextRunnerImpl;
import com.sap.cds.services.impl.runtime.RequestContextRunnerImpl;
import com.sap.cds.services.impl.utils.CdsModelUtils;
import com.sap.cds.services.impl.utils.CdsServiceUtils;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.OpenTelemetryUtils;
import com.sap.cds.services.utils.StringUtils;
import com.sap.cds.services.utils.outbox.OutboxUtils;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Scope;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link Service} interface and thus base {@code Service} for further extension.
 */
public class ServiceImpl implements ServiceSPI {

	private static final Logger logger = LoggerFactory.getLogger(ServiceImpl.class);

	/**
	 * Catch-all ON handler. It is reached only when no earlier matching ON handler completed the
	 * context, and it fails the event with NO_ON_HANDLER.
	 */
	private static final Handler DEFAULT_REJECT = context -> {
		throw new ErrorStatusException(CdsErrorStatuses.NO_ON_HANDLER);
	};

	private final String name;

	/**
	 * Each list is kept sorted by ascending order. CopyOnWriteArrayList lets dispatch iterate a
	 * snapshot while other threads register handlers.
	 */
	private final List<Registration> beforeRegistrations = new CopyOnWriteArrayList<>();

	private final List<Registration> onRegistrations = new CopyOnWriteArrayList<>();

	private final List<Registration> afterRegistrations = new CopyOnWriteArrayList<>();

	/**
	 * Per-thread and one-shot. setOutboxInfo sets it, and the next emit on the same thread reads
	 * and clears it, so emits on other threads are not outboxed.
	 */
	private final ThreadLocal<OutboxInfo> outboxInfo = new ThreadLocal<>();	

	/**
	 * The service recorded on event contexts during emit. When the constructor gets no delegator,
	 * this instance is used.
	 */
	private Service delegator;
	
	private CdsRuntime runtime = null;

	public ServiceImpl(String name) {
		this(name, null);
	}

	public ServiceImpl(String name, Service delegator) {
		if (StringUtils.isEmpty(name)) {
			throw new ErrorStatusException(CdsErrorStatuses.SERVICE_NAME_REQUIRED);
		}
		// The name is trimmed, so " orders " is stored as "orders".
		this.name = name.trim();
		this.delegator = (null == delegator) ? this : delegator;

		// Insertion places a handler after all existing ones with an equal or lower order. A later
		// handler that is also registered at Integer.MAX_VALUE therefore lands after this one.
		registerHandler(Phase.ON, EventPredicate.ALL, DEFAULT_REJECT, Integer.MAX_VALUE);

		// register service instance for lookup of CDS based event handler configuration
		HandlerRegistryTools.registerInstance(this.delegator, this);
	}

	@Override
	public void setCdsRuntime(CdsRuntime runtime) {
		this.runtime = runtime;	
	}
	
	@Override
	public CdsRuntime getCdsRuntime() {
		return runtime;
	}
	
	@Override
	public void setDelegator(Service delegator) {
		this.delegator = delegator;
	}

	@Override
	public void setOutboxInfo(OutboxInfo outboxInfo) {
		if (outboxInfo != null) {
			this.outboxInfo.set(outboxInfo);
		} else {
			this.outboxInfo.remove();
		}
	}

	/**
	 * Clearing right after the read means the info applies to exactly one emit, even if submitting
	 * to the outbox then fails.
	 */
	private OutboxInfo getOutboxAndReset() {
		OutboxInfo os = outboxInfo.get();
		// reset outbox after retrieving
		setOutboxInfo(null);
		return os;
	}

	@Override
	public void before(String[] events, String[] entities, int order, Handler handler) {
		registerHandler(Phase.BEFORE, EventPredicateTools.create(events, entities), handler, order);
	}

	@Override
	public void on(String[] events, String[] entities, int order, Handler handler) {
		registerHandler(Phase.ON, EventPredicateTools.create(events, entities), handler, order);
	}

	@Override
	public void after(String[] events, String[] entities, int order, Handler handler) {
		registerHandler(Phase.AFTER, EventPredicateTools.create(events, entities), handler, order);
	}

	/**
	 * The event handlers are stored based on the order. The Integer.MAX_VALUE is kept
	 * as the last position in order to ensure that the default reject handler is always
	 * added at the end of 'on' event handler registrations.
	 * 
	 * @param phase    the event phase
	 * @param predicate the event and entity on which on the event handler executes
	 * @param handler  the handler to execute
	 * @param order    the order of execution among the handlers
	 *         
	 */
	private void registerHandler(Phase phase, EventPredicate predicate, Handler handler, int order) {
		// Worked example: with orders [10, 20, 20, 30], a new handler with order 20 stops the scan
		// at index 3, the entry with order 30, and is inserted there. Equal orders therefore keep
		// their registration order.
		List<Registration> reg = getRegistration(phase);
		// it is possible that while we are looking for the place to insert, somebody else is putting before us. 
		// So we make sure only one registration can be active at any time.
		synchronized(reg) {
			// The scan and the add must happen together under the lock. Otherwise two concurrent
			// registrations could compute their index against the same stale list.
			int end = reg.size();
			int index = 0;
			for (; index < end && order >= reg.get(index).order; index++) {
				// just increase the index
			}
			reg.add(index, new Registration(predicate, handler, order));
		}
	}

	private List<Registration> getRegistration(Phase phase) {
		switch (phase) {
		case BEFORE:
			return beforeRegistrations;
		case ON:
			return onRegistrations;
		case AFTER:
			return afterRegistrations;
		default:
			// Reached for any phase other than the three handled above.
			throw new ErrorStatusException(CdsErrorStatuses.UNKNOWN_EVENT_PHASE, phase);
		}
	}

	@Override
	public void emit(EventContext context) {
		Objects.requireNonNull(context, "context must not be null");
		
		OutboxInfo outbox = getOutboxAndReset();
		if (outbox != null) {
			logger.debug("Outboxing emit of '{}' for event '{}'", getName(), context.getEvent());
			
			// On this path no handler runs here. The event is only turned into an outbox message
			// and submitted under this service's name.
			outbox.outboxService().submit(getName(), OutboxUtils.toOutboxMessage(context), outbox.schedule());
		} else {
			// ensure that a request context and a changeset context are active while dispatching
			String entityName = CdsModelUtils.getNameOrEmpty(context.getTarget());
			logger.debug("Started emit of '{}' for event '{}', entity '{}'", getName(), context.getEvent(), entityName);
			
			Optional<Span> span = OpenTelemetryUtils.createSpan(OpenTelemetryUtils.CdsSpanType.EMIT);
			OpenTelemetryUtils.updateSpan(span, getName(), context.getEvent(), entityName);
			// When no span was created, the resource is null, which try-with-resources skips on
			// close.
			try (Scope scope = span.map(Span::makeCurrent).orElse(null)) {
				EventContextSPI innerContext = CdsServiceUtils.getEventContextSPI(context);
				// enrich context with delegation target
				if (innerContext != null) {
					innerContext.setService(delegator);
				}
				
				// Both flags are read before any runner starts. In the no-request case, the change
				// set decision is still based on the state outside the new request context.
				boolean hasRequestContext = RequestContext.isActive();
				boolean hasChangeSetContext = ChangeSetContext.isActive();
				
				// Three cases. If both contexts are active, dispatch directly. If no request
				// context is active, open one and, if needed, a change set inside it. If only the
				// change set is missing, open just that.
				if (hasRequestContext && hasChangeSetContext) {
					dispatch(context);
				} else if (!hasRequestContext) {
					// create RequestContext
					new RequestContextRunnerImpl(runtime).run(requestContext -> {
						if (hasChangeSetContext) {
							dispatch(context);
						} else {
							dispatchInChangeSetContext(context);
						}
					});
				} else {
					dispatchInChangeSetContext(context);
				}
			} catch (Exception e) {
				// The exception is recorded on the span and rethrown unchanged. The finally block
				// ends the span on both paths.
				OpenTelemetryUtils.recordException(span, e);
				throw e;
			} finally {
				OpenTelemetryUtils.endSpan(span);
			}
			logger.debug("Finished emit of '{}' for event '{}', entity '{}'", getName(), context.getEvent(), entityName);
		}
	}

	/**
	 * Opens a change set context with this service's runtime and dispatches inside it. Subclasses
	 * can override this to change how the change set is run.
	 */
	protected void dispatchInChangeSetContext(EventContext context) {
		new ChangeSetContextRunnerImpl(runtime).run(changeSetContext -> {
			dispatch(context);
		});
	}

	protected void dispatch(EventContext context) {
		String eventName = context.getEvent();
		String entityName = CdsModelUtils.getNameOrEmpty(context.getTarget());

		// A context that is already completed is not run again. The method only logs a warning.
		if (context.isCompleted()) {
			logger.warn("Tried to dispatch a completed context (service '{}', event '{}', entity '{}')", getName(),
					eventName, entityName);
			return;
		}

		try {
			for (Registration registration : beforeRegistrations) {
				if (registration.predicate.test(eventName, entityName)) {
					logHandlerExecution(registration, eventName, entityName, Phase.BEFORE);

					registration.handler.process(context);

					// Completing the context in a before handler skips the remaining before
					// handlers and the whole ON phase. After handlers still run.
					if (context.isCompleted()) {
						break;
					}
				}
			}

			if (!context.isCompleted()) {
				// The copy fixes the indexes the chain relies on, even if handlers are registered
				// during dispatch. Afterwards the continuation is cleared so it cannot be called
				// once the ON phase is over.
				processOn(context, List.copyOf(onRegistrations), 0, eventName, entityName);
				EventContextSPI contextSPI = CdsServiceUtils.getEventContextSPI(context);
				if (contextSPI != null) {
					contextSPI.setOnChain(null);
				}
			}

			// Every matching after handler runs, whether or not the context is completed.
			for (Registration registration : afterRegistrations) {
				if (registration.predicate.test(eventName, entityName)) {
					logHandlerExecution(registration, eventName, entityName, Phase.AFTER);

					registration.handler.process(context);
				}
			}
		} catch (ContextualizedServiceException e) {
			// An already contextualized exception gets this context added through via() and is
			// rethrown. Any other exception is wrapped once with this context.
			e.via(context);
			throw e;
		} catch (Exception e) {
			throw new ContextualizedServiceException(context, e);
		}
	}

	/**
	 * Runs the matching ON handlers from the given index until one completes the context. Each
	 * handler's proceed() runs the rest of the chain.
	 */
	private void processOn(EventContext context, List<Registration> registrations, int from, String eventName, String entityName) {
		EventContextSPI contextSPI = CdsServiceUtils.getEventContextSPI(context);
		// Worked example: for [A(10), B(20), reject(MAX)], if A calls proceed, the nested call
		// runs B. If B completes the context, control returns to A and this loop stops, so reject
		// never runs. If nothing completes the context, reject throws.
		for (int i = from; i < registrations.size() && !context.isCompleted(); i++) {
			Registration registration = registrations.get(i);
			if (registration.predicate.test(eventName, entityName)) {
				logHandlerExecution(registration, eventName, entityName, Phase.ON);
				int next = i + 1;
				if (contextSPI != null) {
					// The continuation must be set before the handler runs, because the handler's
					// proceed() calls it to run the rest of the chain from the next index.
					contextSPI.setOnChain(() -> processOn(context, registrations, next, eventName, entityName));
				}
				registration.handler.process(context);
			}
		}
	}

	private void logHandlerExecution(Registration registration, String eventName, String entityName, Phase phase) {
		logger.debug("Executing {} handler '{}' (order {}) for event '{}' on service '{}' and entity '{}'", phase,
				registration.handler, registration.order, eventName, getName(), entityName);
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * An immutable pairing of predicate, handler and order. A null predicate or handler is
	 * rejected when the registration is created.
	 */
	private static class Registration implements HandlerRegistration {
		public final EventPredicate predicate;
		public final Handler handler;
		public final int order;

		public Registration(EventPredicate predicate, Handler handler, int order) {
			this.predicate = Objects.requireNonNull(predicate, "predicate must not be null");
			this.handler = Objects.requireNonNull(handler, "handler must not be null");
			this.order = order;
		}
		
		@Override
		public EventPredicate getEventPredicate() {
			return predicate;
		}
		
		@Override
		public Handler getHandler() {
			return handler;
		}
		
		@Override
		public int getOrder() {
			return order;
		}
	}
	
	@Override
	public Stream<HandlerRegistration> registrations(Phase phase) {
		// Streams a copy-on-write snapshot in ascending order. For the ON phase it includes the
		// default reject handler.
		return getRegistration(phase).stream()
				.map(r -> (HandlerRegistration) r);
	}

}
