/*
 * Runs a handler inside a new change set context, first opening a request context through the
 * runtime when none is active on the thread. Each run opens the change set with the current
 * transactional flag inside an optional OpenTelemetry span. When the handler throws, the change
 * set is marked for cancel and the exception is rethrown; the span records any exception from the
 * try block and is ended in every case.
 */
package com.sap.cds.services.impl.runtime;

import com.sap.cds.services.changeset.ChangeSetContext;
import com.sap.cds.services.impl.changeset.ChangeSetContextImpl;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.ChangeSetContextRunner;
import com.sap.cds.services.utils.OpenTelemetryUtils;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Scope;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeSetContextRunnerImpl implements ChangeSetContextRunner {

  private static final Logger logger = LoggerFactory.getLogger(CdsRuntimeImpl.class);

  private final CdsRuntime runtime;
  /**
   * Starts from the enforce-transactional persistence property; markTransactional can only turn it
   * on, never off.
   */
  private boolean isTransactional;

  public ChangeSetContextRunnerImpl(CdsRuntime runtime) {
    this.runtime = Objects.requireNonNull(runtime, "runtime must not be null");
    this.isTransactional =
        runtime.getEnvironment().getCdsProperties().getPersistence().getChangeSet().isEnforceTransactional();
  }

  public ChangeSetContextRunner markTransactional() {
    this.isTransactional = true;
    return this;
  }

  @Override
  public <T> T run(Function<ChangeSetContext, T> changeSetHandler) {
    if (!RequestContext.isActive()) {
      // Without an active request context, the change set runs inside a fresh one and its result
      // is passed back through that request context's run.
      return runtime.requestContext().run(requestContext -> {
        return open(changeSetHandler);
      });
    }

    return open(changeSetHandler);
  }

  @Override
  public void run(Consumer<ChangeSetContext> changeSetHandler) {
    run(context -> {
      changeSetHandler.accept(context);
      // The Consumer form reuses the Function form; void.class is only a placeholder result that
      // this method discards.
      return void.class;
    });
  }

  private <T> T open(Function<ChangeSetContext, T> handler) {
    Optional<Span> span = OpenTelemetryUtils.createSpan(OpenTelemetryUtils.CdsSpanType.CHANGESET_CONTEXT);
    // Resources close in reverse order, so the change set context closes before the scope, and
    // both close before the outer catch and finally run; a null scope when there is no span is
    // skipped by try-with-resources.
    try (Scope scope = span.map(Span::makeCurrent).orElse(null);
        ChangeSetContextImpl changeSetContext = ChangeSetContextImpl.open(isTransactional)) {
      OpenTelemetryUtils.updateSpan(span, changeSetContext);
      try {
        return handler.apply(changeSetContext);
      } catch (Exception e) {
        // The cancel mark is set before try-with-resources closes the context.
        changeSetContext.markForCancel();
        logger.info(
            "Exception marked the ChangeSet {} as cancelled: {}",
            changeSetContext.getId(), e.getMessage());
        // Rethrowing needs no throws clause because only unchecked exceptions can reach here; an
        // Error skips both catch blocks but the span still ends in finally.
        throw e;
      }
    } catch (Exception e) {
      // Also catches exceptions thrown while opening or closing the change set context.
      OpenTelemetryUtils.recordException(span, e);
      throw e;
    } finally {
      OpenTelemetryUtils.endSpan(span);
    }
  }
}
