/*
 * Stores outbox messages as rows of the cds.outbox.Messages entity through the configured
 * persistence service and hands delivery to a collector: task-based when a task scheduler is
 * given, partition-based otherwise. Submitting persists the message, or deletes it when its
 * schedule is canceled. Once per change set it then registers a listener that, after a completed
 * close, records incoming-message telemetry and schedules the collector for the tenant. When
 * another outbox is configured as the shared hot-tenant outbox, each stored message also submits a
 * rate-limited backup task to it, so this outbox is checked later for that tenant.
 */
package com.sap.cds.services.impl.outbox.persistence;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Upsert;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.changeset.ChangeSetContext;
import com.sap.cds.services.changeset.ChangeSetListener;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.impl.outbox.AbstractOutboxService;
import com.sap.cds.services.impl.outbox.Messages;
import com.sap.cds.services.impl.outbox.Messages_;
import com.sap.cds.services.impl.outbox.persistence.collectors.OutboxCollector;
import com.sap.cds.services.impl.outbox.persistence.collectors.PartitionCollector;
import com.sap.cds.services.impl.outbox.persistence.collectors.TaskBasedCollector;
import com.sap.cds.services.outbox.OutboxMessage;
import com.sap.cds.services.outbox.OutboxMessageEventContext;
import com.sap.cds.services.outbox.Schedule;
import com.sap.cds.services.persistence.PersistenceService;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.model.CdsAnnotations;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A persistent outbox implementation. */
public class PersistentOutbox extends AbstractOutboxService {

  private static final Logger LOG = LoggerFactory.getLogger(PersistentOutbox.class);

  /**
   * Keys of the map serialized to JSON into a message's msg column by persist; the version key is
   * written only when a deployment version is configured.
   */
  public static final String ATTR_EVENT = "event";
  public static final String ATTR_SCHEDULE = "schedule";
  public static final String ATTR_MESSAGE = "message";
  public static final String ATTR_VERSION = "version";

  /**
   * Parameter keys and event name of the backup message that checkAndUpdateTheBackupTask submits
   * to the shared outbox.
   */
  public static final String ATTR_TENANT_COLLECT_TASK_OUTBOX = "outbox";
  public static final String ATTR_TENANT_COLLECT_TASK_TENANT = "tenant";
  public static final String EVENT_TENANT_COLLECT_TASK = "tenantCollectTaskEvent";

  private final TelemetryData telemetryData;
  private final OutboxCollector collector;
  private final CdsProperties.Outbox.OutboxServiceConfig config;
  private final CdsProperties.Environment.Deployment deploymentConfig;
  private final boolean upsertAllowed;
  private final boolean taskAvailable;
  private final TaskScheduler scheduler;
  /**
   * The other outbox that receives backup tasks; null when the hot-tenant task is disabled or this
   * outbox is the shared one itself, which turns checkAndUpdateTheBackupTask into a no-op.
   */
  private final PersistentOutbox sharedOutbox;
  /**
   * Per tenant, the epoch-millis time until which no new backup task is submitted.
   */
  private final Map<String, Long> tenantScheduleCache = new ConcurrentHashMap<>();
  private final Duration backupDelay;
  /**
   * Half the backup delay in millis, rounded; 0 when there is no shared outbox.
   */
  private final long backupDelayCache;
  /**
   * Number of messages stored so far per open change set; an entry exists from the first stored
   * message until the change set closes.
   */
  private Map<ChangeSetContext, Long> changeSetContextCache = new ConcurrentHashMap<>();

  /**
   * Create an instance of this {@link PersistentOutbox persistent outbox service}.
   *
   * @param name name of the outbox service
   * @param config persistent outbox configurations
   * @param runtime CDS runtime to interact with the model and underlying CDS services
   * @param taskScheduler service for scheduling tasks that continuously trigger the outbox collector
   *     for the tenant to send messages
   * @param tenantSupplier the supplier to get all tenants on the server
   */
  public PersistentOutbox(
      String name,
      CdsProperties.Outbox.OutboxServiceConfig config,
      CdsRuntime runtime,
      TaskScheduler taskScheduler,
      Supplier<List<String>> tenantSupplier) {
    super(name, runtime);

    this.scheduler = taskScheduler;
    this.config = config;

    CdsProperties.Outbox.Persistent.Scheduler.HotTenantTask sharedCfg =
        runtime.getEnvironment().getCdsProperties().getOutbox().getPersistent().getScheduler().getHotTenantTask();
    // Sharing applies only to outboxes other than the configured shared one, so the shared outbox
    // never sends backup tasks to itself.
    if (sharedCfg.isEnabled() && !sharedCfg.getSharedOutbox().equals(name)) {
      sharedOutbox = runtime.getServiceCatalog().getService(PersistentOutbox.class, sharedCfg.getSharedOutbox());
      backupDelay = sharedCfg.getMaxTaskDelay();
      // Example: a max task delay of 10 s gives 5000 ms, so a tenant gets at most one backup
      // submission per 5 s while each task is planned 10 s ahead.
      backupDelayCache = Math.round(backupDelay.toMillis() * 0.5);
    } else {
      sharedOutbox = null;
      backupDelay = Duration.ofMillis(0);
      backupDelayCache = 0;
    }

    this.telemetryData =
        config.isObservable() ? new TelemetryDataImpl(name, config.getMaxAttempts()) : TelemetryData.NOOP;

    this.deploymentConfig = runtime.getEnvironment().getCdsProperties().getEnvironment().getDeployment();

    final String appVersion = deploymentConfig.getVersion();
    // A task scheduler selects the task-based collector; without one, the partition collector
    // works over the tenants from tenantSupplier.
    if (taskScheduler != null) {
      collector =
          new TaskBasedCollector(
              runtime, this, config, appVersion, taskScheduler, telemetryData);
    } else {
      collector =
          new PartitionCollector(
              runtime, this, config, appVersion, tenantSupplier, telemetryData);
    }

    final CdsEntity outboxEntity = runtime.getCdsModel().getEntity("cds.outbox.Messages");

    final Optional<CdsElement> lat = outboxEntity.findElement("lastAttemptTimestamp");
    // Upsert is allowed when lastAttemptTimestamp is absent or carries no on-update annotation
    // value; otherwise persist always inserts.
    this.upsertAllowed =
        lat.map(CdsAnnotations.ON_UPDATE::getOrDefault).map(Objects::isNull).orElse(true);

    this.taskAvailable = outboxEntity.findElement("task").isPresent();
  }

  public TaskScheduler getScheduler() {
    return scheduler;
  }

  Collection<OutboxStatistics> getStatistics() {
    return telemetryData.getStatistics();
  }

  /**
   * Starts the collector only when configured to; otherwise start must be called explicitly.
   */
  void init() {
    if (config.isStartCollector()) {
      start();
    }
  }

  public void start() {
    collector.start();
  }

  public void stop() {
    try {
      // Stops without waiting; an interrupt is kept as the thread's interrupt flag instead of
      // being thrown.
      stop(0);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  public void stop(long waitMillis) throws InterruptedException {
    collector.stop(waitMillis);
  }

  public boolean isCollectorRunning() {
    return collector.isRunning();
  }

  public void schedule(String tenant, long delay, boolean withEmptyCheck) {
    schedule(tenant, delay, withEmptyCheck, false);
  }

  public void schedule(String tenant, long delay, boolean withEmptyCheck, boolean enforceDelay) {
    collector.schedule(tenant, delay, withEmptyCheck, enforceDelay);
  }

  public boolean isEmpty() {
    // Empty means no message for this outbox with attempts below the maximum, so messages that
    // used up their attempts are ignored; the query is filtered by app ID when one is set.
    CqnSelect select = OutboxQueries.messagesQuery(runtime, this::isEmptyQuery);
    PersistenceService db = getPersistenceService();
    return db.run(select).rowCount() == 0;
  }

  public void checkAndUpdateTheBackupTask(String tenant) {
    if (sharedOutbox != null) {
      long now = System.currentTimeMillis();
      // Skips the submission while the cached deadline for this tenant lies in the future.
      if (tenantScheduleCache.containsKey(tenant) && tenantScheduleCache.get(tenant) > now) {
        LOG.debug(
            "The backup task was already planned later in '{}' millis",
            tenantScheduleCache.get(tenant) - now);
        return;
      }

      // The cache is set before submitting, so a failed submission below also blocks new attempts
      // until the deadline passes.
      tenantScheduleCache.put(tenant,  now + backupDelayCache);

      LOG.debug(
          "The backup task is going to be planned in '{}' millis", backupDelay.toMillis());
      // the shared outbox receives a message with the tenant and the name of this outbox
      // and schedules a task to later check this outbox of that tenant for pending messages

      final OutboxMessage msg = OutboxMessage.create();
      final Map<String, Object> params = new HashMap<>(); // the tenant may be null
      params.put(ATTR_TENANT_COLLECT_TASK_TENANT, tenant);
      params.put(ATTR_TENANT_COLLECT_TASK_OUTBOX, getName());
      msg.setParams(params);
      // The task name is unique per tenant and outbox, so repeated backup tasks for the same pair
      // carry the same name.
      final Schedule schedule = Schedule.create()
              .taskName("shared/" + tenant + "/" + getName())
              .after(backupDelay);
      try {
        sharedOutbox.submit(EVENT_TENANT_COLLECT_TASK, msg, schedule);

        // Also schedules the shared outbox's own collector after the full backup delay, with
        // enforceDelay set.
        sharedOutbox.schedule(tenant, backupDelay.toMillis(), false, true);
      } catch (Throwable th) {
        // Errors are only logged, so a failing backup never fails the submission of the original
        // message.
        LOG.error(th.getMessage(), th);
      }
    }
  }

  /**
   * Selects only the ID column with limit 1, as isEmpty only needs to know whether a row exists.
   */
  private Select<Messages_> isEmptyQuery(Select<Messages_> select) {
    return select
        .columns(c -> c.ID())
        .where(
            e ->
                e.target()
                    .eq(getName())
                    .and(e.attempts().lt(config.getMaxAttempts())))
        .limit(1);
  }

  @Override
  protected void submit(OutboxMessageEventContext context) {
    LOG.debug(
        "Submitting outbox message for target '{}' with event '{}'.", getName(), context.getEvent());
    // False comes only from a canceled schedule, whether or not a row was deleted; then nothing is
    // counted or scheduled.
    final boolean stored = persist(context);

    if (stored) {
      LOG.debug(
          "Stored outbox message for target '{}' with event '{}'.",
          getName(),
          context.getEvent());

      final String tenant = context.getUserInfo().getTenant();
      this.checkAndUpdateTheBackupTask(tenant);

      ChangeSetContext changeSetContext = context.getChangeSetContext();

      // The first stored message of a change set creates the counter and registers the listener;
      // later ones only increment it, so each change set gets one listener.
      changeSetContextCache.computeIfPresent(changeSetContext, (k, val) -> val + 1L);
      if (!changeSetContextCache.containsKey(changeSetContext)) {
        changeSetContextCache.put(changeSetContext, 1L);

        changeSetContext.register(
            new ChangeSetListener() {
              @Override
              public void afterClose(boolean completed) {
                // The counter is removed before completion is checked, so the entry is dropped for
                // rolled-back change sets too.
                final long incomingCount = changeSetContextCache.remove(changeSetContext);

                if (completed) {
                  telemetryData.recordIncomingMessages(tenant, incomingCount);
                  if (config.getTriggerSchedule().isEnabled()) {
                    // Delay until the message timestamp, clamped to 0; for example, a timestamp 2
                    // s ahead gives 2000 ms and one already past gives 0.
                    final long delay =
                        Math.max(
                            0, ChronoUnit.MILLIS.between(Instant.now(), context.getTimestamp()));
                    schedule(tenant, delay, false);
                  }
                }
              }
            });
      }
    }
  }

  private boolean persist(OutboxMessageEventContext context) {
    final Schedule schedule = context.getSchedule();
    // A canceled schedule deletes the message stored under its task name instead of storing a new
    // one.
    if (schedule != null && schedule.isCanceled()) {
      // Uses the same name-based ID as storing does, so the task name alone finds the row.
      final UUID id = toV5UUID(schedule.taskName().get());

      final PersistenceService db = getPersistenceService();
      final long rowsDeleted =
          db.run(
                  Delete.from(Messages_.class).where(e -> e.ID().eq(id.toString())))
              .rowCount();
      if (rowsDeleted > 0) {
        LOG.info(
            "Removed the outbox task message '{}' for target '{}' with event '{}'.",
            schedule.taskName().get(),
            getName(),
            context.getEvent());
      } else {
        LOG.debug(
            "Could not remove task message '{}' for target '{}' with event '{}'. The message with the specified name may not be available in the outbox.",
            schedule.taskName().get(),
            getName(),
            context.getEvent());
      }
      return false;
    }

    final Messages message = Messages.create();

    final Map<String, Object> data = new HashMap<>();
    data.put(ATTR_MESSAGE, context.getMessage());
    data.put(ATTR_EVENT, context.getEvent());
    data.put(ATTR_SCHEDULE, context.getSchedule().toMap());

    if (this.deploymentConfig.getVersion() != null) {
      data.put(ATTR_VERSION, this.deploymentConfig.getVersion());
    }

    message.setMsg(Jsonizer.json(data));

    message.setTarget(getName());
    message.setTimestamp(context.getTimestamp());

    if (this.deploymentConfig.getAppid() != null) {
      message.setAppid(this.deploymentConfig.getAppid());
    }

    // Named tasks get a deterministic ID from their name and unnamed messages a random one;
    // submitting task name X twice yields the same ID both times.
    final UUID id = context.getSchedule().taskName().map(this::toV5UUID).orElseGet(UUID::randomUUID);
    message.setId(id.toString());

    if (this.taskAvailable) {
      context.getSchedule().taskName().ifPresent(message::setTask);
    }

    final PersistenceService db = getPersistenceService();
    // With a task name and upsert allowed, a repeated submission replaces the stored row;
    // otherwise an insert is used.
    if (this.upsertAllowed && context.getSchedule().taskName().isPresent()) {
      db.run(Upsert.into(Messages_.class).entry(message));
    } else {
      try {
        db.run(Insert.into(Messages_.class).entry(message));
      } catch (ServiceException e) {
        // A duplicate task name on insert keeps the existing row and is only logged; any other
        // error, or a duplicate without a task name, is rethrown.
        if (CdsErrorStatuses.UNIQUE_CONSTRAINT_VIOLATED.equals(e.getErrorStatus())
            && context.getSchedule().taskName().isPresent()) {
          LOG.debug(
              "Scheduled outbox task with name '{}' already exists for target '{}' with event '{}'.",
              context.getSchedule().taskName().get(),
              getName(),
              context.getEvent());
        } else {
          throw e;
        }
      }
    }
    // Also true when an existing named task was kept unchanged, so the caller still schedules.
    return true;
  }

  public PersistenceService getPersistenceService() {
    return runtime
        .getServiceCatalog()
        .getService(PersistenceService.class, config.getPersistenceService());
  }

  /**
   * Derives a name-based version 5 UUID from the SHA-1 hash of the UTF-8 name, so equal names
   * always give equal IDs.
   */
  private UUID toV5UUID(String name) {
    try {
      final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
      final byte[] data = sha1.digest(name.getBytes(StandardCharsets.UTF_8));
      // Bytes 6 and 8 get the version and variant bits; all other bits stay as hashed.
      data[6] &= 0x0F; /* clear version */
      data[6] |= 0x50; /* set to version 5 */
      data[8] &= 0x3F; /* clear variant */
      data[8] |= 0x80; /* set to IETF variant */

      long msb = 0L;
      long lsb = 0L;
      // Packs the first 16 of the 20 hash bytes big-endian into the two longs; the last 4 bytes
      // are dropped.
      for (int i = 0; i <= 7; i++) {
        msb = (msb << 8) | (data[i] & 0xff);
      }
      for (int i = 8; i <= 15; i++) {
        lsb = (lsb << 8) | (data[i] & 0xff);
      }
      return new UUID(msb, lsb);
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide SHA-1, so this is not expected to happen.
      throw new IllegalStateException(e);
    }
  }
}
