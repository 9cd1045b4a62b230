/*
 * Deletes stale drafts for draft services, triggered in three ways. A daemon Timer, started when
 * the application is prepared, runs gcAll over all tenants at the configured interval. Each draft
 * save queues a gc for the saving tenant and service on a single background thread. The On handler
 * for the gc event cancels inactive rows whose administrative data was last changed at or before
 * the deletion timeout. A per-tenant map in lastGcs records when each service was last collected;
 * readyForGc reads it so timer runs and save-triggered runs skip services collected within the
 * last interval.
 */
package com.sap.cds.services.impl.draft;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.sap.cds.CdsCommunicationException;
import com.sap.cds.Result;
import com.sap.cds.ResultBuilder;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.services.ServiceCatalog;
import com.sap.cds.services.application.ApplicationPreparedEventContext;
import com.sap.cds.services.application.ApplicationStoppedEventContext;
import com.sap.cds.services.cds.CqnService;
import com.sap.cds.services.draft.DraftGcEventContext;
import com.sap.cds.services.draft.DraftSaveEventContext;
import com.sap.cds.services.draft.DraftService;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.After;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.mt.TenantProviderService;
import com.sap.cds.services.impl.model.DynamicModelProvider;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.DraftUtils;
import com.sap.cds.services.utils.OpenTelemetryUtils;
import com.sap.cds.services.utils.TenantAwareCache;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.context.ImplicitContextKeyed;
import io.opentelemetry.context.Scope;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceName("ApplicationLifecycleService$Default")
public class DraftGCHandler implements EventHandler {

  private static final Logger LOG = LoggerFactory.getLogger(DraftGCHandler.class);

  /**
   * One thread, so save-triggered gc runs execute one after another in submission order rather
   * than in parallel.
   */
  private static final int THREAD_POOL_SIZE = 1;

  /**
   * Its threads are daemons, so queued gc work never keeps the JVM from exiting.
   */
  private final ExecutorService gcExecutor;
  /**
   * The cache key is the tenant of the current request context, so findOrCreate must run inside a
   * request context for the intended tenant. Each tenant gets its own ConcurrentHashMap from
   * service name to the time its last gc started.
   */
  private final TenantAwareCache<Map<String, Instant>, Boolean> lastGcs;
  private final CdsRuntime runtime;

  /**
   * Set only between initializeGC and stopGC; the null check in initializeGC keeps a repeated
   * prepared event from starting a second timer.
   */
  private Timer timer;

  public DraftGCHandler(CdsRuntime runtime) {
    this.runtime = runtime;
    this.gcExecutor =
        Executors.newFixedThreadPool(
            THREAD_POOL_SIZE,
            new ThreadFactoryBuilder().setNameFormat("draft-gc-exec-%d").setDaemon(true).build());
    this.lastGcs =
        TenantAwareCache.create(
            () -> RequestContext.getCurrent(runtime).getUserInfo().getTenant(),
            ConcurrentHashMap::new,
            () -> Boolean.TRUE);
  }

  @On
  protected void initializeGC(ApplicationPreparedEventContext context) {
    // no draft GC when running as a command
    if (runtime.getEnvironment().getCdsProperties().getEnvironment().getCommand().isEnabled()) {
      return;
    }

    CdsProperties.Drafts.GC gcConfig =
        runtime.getEnvironment().getCdsProperties().getDrafts().getGc();
    if (gcConfig.isEnabled() && timer == null) {
      timer = new Timer("Draft GC Timer", true);
      long gcInterval = gcConfig.getInterval().toMillis();
      // start first execution after random time to avoid GC timer threads running at the same time on startup
      long firstExecutionTime = ThreadLocalRandom.current().nextLong(gcInterval);
      timer.schedule(
          new TimerTask() {
            @Override
            public void run() {
              // Catching Throwable keeps the Timer alive, because an exception escaping
              // TimerTask.run would kill the timer thread and stop every later run.
              try {
                gcAll();
              } catch (Throwable t) {
                LOG.error("Failed to gc drafts", t);
              }
            }
          },
          firstExecutionTime,
          gcInterval);
    }
  }

  @On
  protected void stopGC(ApplicationStoppedEventContext context) {
    if (timer != null) {
      // cancel drops the scheduled task; resetting to null lets a later prepared event start a
      // fresh timer.
      timer.cancel();
      timer = null;
    }
  }


  @After(service = "*", serviceType = DraftService.class)
  protected void afterDraftSave(DraftSaveEventContext context) {
    // Read on the request thread, because the executor thread has no request context of its own.
    String tenant = context.getUserInfo().getTenant();
    gcExecutor.execute(
        () -> {
          // Captured once, so the readiness check and the stamped time use the same instant.
          Instant now = Instant.now();
          DraftService draftService = context.getService();
          long gcInterval = context.getCdsRuntime().getEnvironment().getCdsProperties()
              .getDrafts().getGc().getInterval().toMillis();
          // Checked in the tenant's request context, where the run below also stamps its time.
          if (context.getCdsRuntime().requestContext().systemUser(tenant)
              .run((RequestContext ctx) -> readyForGc(now, draftService, gcInterval))) {
            try {
              context
                  .getCdsRuntime()
                  .requestContext()
                  .systemUser(tenant)
                  .privilegedUser()
                  .run(
                      reqContext -> {
                        // Stamped before gcDrafts runs, so a failed run still counts and the next
                        // save-triggered gc for this service waits a full interval.
                        lastGcs.findOrCreate().put(draftService.getName(), now);
                        draftService.gcDrafts();
                      });
            } catch (Exception e) {
              LOG.error(
                  "An error occurred while executing draft gc for tenant '{}' and service '{}' after draft save",
                  tenant,
                  draftService.getName(),
                  e);
            }
          }
        });
  }

  @On(service = "*", serviceType = DraftService.class)
  @HandlerOrder(11000)
  protected void onGcDrafts(DraftGcEventContext context) {
    // Empty when no tracing is active; every span call below goes through the Optional.
    final Optional<Span> span =
        OpenTelemetryUtils.createSpan(
            OpenTelemetryUtils.CdsSpanType.DRAFT_GC, SpanKind.SERVER);
    // With no span the resource is null, which try-with-resources simply skips closing.
    try (Scope scope = span.map(ImplicitContextKeyed::makeCurrent).orElse(null)) {
      span.ifPresent(
          s -> {
            s.updateName("Draft GC (" + context.getService().getName() + ")");
            s.setAttribute(OpenTelemetryUtils.CDS_TENANT, context.getUserInfo().getTenant());
            s.setAttribute(OpenTelemetryUtils.CDS_SERVICE, context.getService().getName());
          });

      // Computed once, so every entity of the service is compared against the same cutoff.
      final Instant threshold = getAgeThreshold(context.getCdsRuntime().getEnvironment().getCdsProperties());
      final DraftService draftService = context.getService();
      // An AtomicLong because the lambdas below can only capture effectively final locals.
      AtomicLong numCancelledDrafts = new AtomicLong(0L);
      // Runs as a privileged user so cancelDraft can remove drafts owned by any user.
      context
          .getCdsRuntime()
          .requestContext()
          .privilegedUser()
          .run(
              (RequestContext ctx) ->
                  draftService
                      .getDefinition()
                      .entities()
                      .forEach(
                          e -> {
                            // we have a root entity with a draft administrative data element
                            if (DraftUtils.isDraftRoot(e)
                                // deleting of "shadow" type is not possible
                                && !e.getQualifiedName().endsWith("_drafts")) {

                              // Matches only inactive rows whose DraftAdministrativeData was last
                              // changed at or before the threshold; active rows are never touched.
                              CqnDelete deleteOldDrafts =
                                  Delete.from(e)
                                      .where(
                                          c ->
                                              c.get("IsActiveEntity")
                                                  .eq(false)
                                                  .and(
                                                      c.to("DraftAdministrativeData")
                                                          .anyMatch(
                                                              a ->
                                                                  a.get("LastChangeDateTime")
                                                                      .le(threshold))));

                              Result result = draftService.cancelDraft(deleteOldDrafts);
                              if (result.rowCount() > 0) {
                                LOG.debug("Draft GC deleted {} drafts of entity '{}'", result.rowCount(),
                                    e.getQualifiedName());
                                numCancelledDrafts.addAndGet(result.rowCount());
                              }
                            }
                          }));
      long cancelledDrafts = numCancelledDrafts.get();
      if (cancelledDrafts > 0L) {
        LOG.info("Draft GC deleted {} drafts of service '{}'",cancelledDrafts,draftService.getName());
      }
      // Set even when the count is zero; setResult also marks the event completed.
      context.setResult(ResultBuilder.deletedRows(cancelledDrafts).result());
    } catch (Exception e) {
      OpenTelemetryUtils.recordException(span, e);
      // Rethrown after recording, so the caller still sees the failure; the finally block ends the
      // span in both cases.
      throw e;
    } finally {
      OpenTelemetryUtils.endSpan(span);
    }
  }

  protected void gcAll() {
    ServiceCatalog serviceCatalog = runtime.getServiceCatalog();
    CdsProperties.Drafts.GC gc = runtime.getEnvironment().getCdsProperties().getDrafts().getGc();
    Duration maxPause = gc.getMaxPause();
    long gcInterval = gc.getInterval().toMillis();
    Instant ageThreshold = getAgeThreshold(runtime.getEnvironment().getCdsProperties());

    // Tenants are read as the system provider user, because listing them is not tied to any single
    // tenant.
    List<String> tenants =
        runtime
            .requestContext()
            .systemUserProvider()
            .run(
                r -> {
                  TenantProviderService tenantProvider =
                      r.getServiceCatalog()
                          .getService(
                              TenantProviderService.class, "TenantProviderService$Default");
                  return tenantProvider.readTenants();
                });
    // Shuffling tenants and services varies the processing order from run to run, so concurrent
    // timers on several instances don't all start with the same tenant and service.
    Collections.shuffle(tenants);
    List<DraftService> draftServices =
        serviceCatalog
            .getServices(DraftService.class)
            .collect(Collectors.toCollection(ArrayList::new));
    Collections.shuffle(draftServices);
    tenants.forEach(
        tenant -> {
          try {
            List<DraftService> servicesToGc = new ArrayList<>();
            // In the tenant's request context, so the times are read and stamped per tenant.
            runtime.requestContext().systemUser(tenant).run((RequestContext ctx) -> draftServices.forEach(
                draftService -> {
                  Instant now = Instant.now();
                  if (readyForGc(now, draftService, gcInterval)) {
                    // Stamped before the old-draft check, so a service is marked as collected even
                    // when the tenant has no old drafts, and it is skipped until an interval has
                    // passed.
                    lastGcs.findOrCreate().put(draftService.getName(), now);
                    servicesToGc.add(draftService);
                  }
                }));

            if (!servicesToGc.isEmpty()) {
              // One cheap existence query per tenant avoids running every due service's gc when
              // nothing is old enough to delete.
              if (hasAnyDraftsOlderThanThreshold(runtime, tenant, ageThreshold)) {

                LOG.debug("Executing draft GC for tenant {}", tenant);
                runtime
                  .requestContext()
                  .systemUser(tenant)
                  .privilegedUser()
                  .run((RequestContext ctx) -> servicesToGc.forEach(DraftService::gcDrafts));
              }
              // A random pause in [0, maxPause) follows every tenant that had due services,
              // whether or not gc actually ran; nextLong needs a positive maxPause.
              TimeUnit.MILLISECONDS.sleep(ThreadLocalRandom.current().nextLong(maxPause.toMillis()));
            }
          } catch (InterruptedException ie) {
            LOG.debug("Draft GC timer thread '{}' interrupted", Thread.currentThread().getName(), ie);
            // Restoring the flag makes each later sleep in this loop throw at once, so remaining
            // tenants are still processed but without pauses.
            Thread.currentThread().interrupt();
          } catch (Exception e) {
            // A root cause of CdsCommunicationException with status 404 is treated as a tenant
            // that no longer exists and logged only at debug; every other failure is logged as an
            // error and the loop moves on to the next tenant.
            Throwable rootCause = ExceptionUtils.getRootCause(e);
            if (rootCause instanceof CdsCommunicationException
                && ((CdsCommunicationException) rootCause).getHttpStatusCode() == 404) {
              LOG.debug("Skipped draft GC for nonexistent tenant '{}'", tenant);
            } else {
              LOG.error("Failed to gc drafts of tenant '{}'", tenant, e);
            }
          }
        });
  }

  /**
   * Must run inside the target tenant's request context, since lastGcs is keyed by the current
   * tenant. Example with an interval of 3600000 ms: a service stamped exactly 3600000 ms before
   * now is not ready, because the check is strictly greater; one millisecond later it is. A
   * service never stamped is always ready.
   */
  private boolean readyForGc(Instant now, DraftService draftService, long gcIntervalInMillis) {
    Instant lastGc = lastGcs.findOrCreate().get(draftService.getName());
    return lastGc == null || ChronoUnit.MILLIS.between(lastGc, now) > gcIntervalInMillis;
  }

  /**
   * Now minus the deletion timeout, truncated to whole milliseconds; with a timeout of 30 days,
   * drafts last changed 30 or more days ago fall at or before the threshold.
   */
  private static Instant getAgeThreshold(CdsProperties configuration) {
    return Instant.now()
        .minus(configuration.getDrafts().getDeletionTimeout())
        .truncatedTo(ChronoUnit.MILLIS);
  }

  /**
   * Selects at most one constant column from the shared administrative data table with static
   * model access, so only the existence of an old draft is checked. If the query fails it returns
   * true, so the gc runs anyway.
   */
  private static boolean hasAnyDraftsOlderThanThreshold(
      CdsRuntime runtime, String tenant, Instant ageThreshold) {
    return runtime
        .requestContext()
        .featureToggles(DynamicModelProvider.STATIC_MODEL_ACCESS_FEATURE)
        .systemUser(tenant)
        .run(
            requestContext -> {
              try {
                CqnService persistenceService =
                    (CqnService) requestContext
                        .getServiceCatalog()
                        .getService("PersistenceService$Default");
                Result result =
                    persistenceService.run(
                        Select.from("DRAFT.DraftAdministrativeData")
                            .columns(CQL.constant("1").as("ID"))
                            .limit(1)
                            .where(CQL.get("LastChangeDateTime").le(ageThreshold)));
                return result.rowCount() > 0;
              } catch (Exception e) {
                LOG.error(
                    "Failed to check if there are drafts older than {} in tenant '{}'. The draft GC will continue to run.",
                    ageThreshold,
                    tenant,
                    e);
                return true;
              }
            });
  }
}
