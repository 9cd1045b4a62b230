package com.sap.cds.services.impl.scheduler;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.runtime.CdsRuntime;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TaskScheduler schedules {@link Task}s to be executed in future.<br>
 * If there are less tasks ready for execution in certain intervals than thread pool size, the pool
 * will not be fully utilized.<br>
 * Concurrent scheduling of same task will keep the task with earliest schedule time.
 */
public class TaskScheduler implements Runnable {

  private static final Logger LOG = LoggerFactory.getLogger(TaskScheduler.class);

  private final Map<String, TaskInfo> tasksTable = new ConcurrentHashMap<>();

  private final Object controllerMonitor = new Object();
  private final Thread controllerThread = new Thread(this, "task-scheduler-controller");
  private final int poolSize;
  private final Duration lookupInterval;

  private volatile boolean doPause = true;

  private ThreadPoolExecutor executor;
  private SchedulerListener listener = new SchedulerListener();

  @VisibleForTesting
  TaskScheduler(int poolSize, long lookupIntervalMillis) {
    this.poolSize = poolSize;
    this.lookupInterval = Duration.ofMillis(lookupIntervalMillis);
    // Unlike the public constructor, this one starts the scheduler immediately.
    start();
  }

  /**
   * Creates a new task scheduler. The scheduler is started with {@link #start()}.
   *
   * @param runtime the associated CDS runtime
   */
  public TaskScheduler(CdsRuntime runtime) {
    CdsProperties config = runtime.getEnvironment().getCdsProperties();

    this.poolSize = config.getTaskScheduler().getThreadPoolSize();
    this.lookupInterval = config.getTaskScheduler().getLookupInterval();
  }

  /**
   * Initializes the scheduler threadpool and controller thread.
   */
  public void start() {
    // Core and maximum sizes are equal and the queue is unbounded, so submissions are rejected
    // only after shutdown.
    this.executor =
        new ThreadPoolExecutor(
            poolSize,
            poolSize,
            1,
            TimeUnit.MINUTES,
            new LinkedBlockingQueue<>(),
            new ThreadFactoryBuilder().setNameFormat("task-scheduler-%d").setDaemon(true).build());

    // Daemon threads do not keep the JVM alive. A second start() call fails, because a Thread can
    // be started only once.
    controllerThread.setDaemon(true);
    controllerThread.start();
    LOG.info("Started Task Scheduler with pool size '{}' and lookup interval '{}'", poolSize, lookupInterval);
  }

  /**
   * Stops the task scheduler and it's threadpool, interrupting all running tasks.
   */
  public void shutdown() {
    controllerThread.interrupt();
    if (executor != null) {
      // This interrupts running tasks. Queued tasks never run and stay in the table.
      executor.shutdownNow();
    }
  }

  /**
   * Schedules a task to start in the given time, the time is relative to the current time.<br>
   * If there is already a task with same key, the schedule time is updated to the start time, if
   * the start time is lower.
   *
   * @param key  the key for the task
   * @param task the task definition
   * @param inMillis number of milliseconds to start this this task. If the key already exists the
   *                 schedule is updated to the starting time if the starting time is earlier.
   */
  public void scheduleTask(final String key, Task task, long inMillis) {
    // Calls made before start() or after shutdown() are silently dropped.
    if (executor == null || executor.isShutdown()) {
      return;
    }

    // compute() is atomic per key. For an existing key, the passed task is ignored and only an
    // earlier time is applied.
    listener.scheduledNewTask(tasksTable.compute(key, (k, taskInfo) -> {
      if (taskInfo == null) {
        LOG.debug("Scheduling new task '{}' in {} millis", key, inMillis);
        return new TaskInfo(key, System.currentTimeMillis() + inMillis, task);
      }
      if (taskInfo.setScheduleTsIfLower(System.currentTimeMillis() + inMillis)) {
        LOG.debug("Reduced wait time for existing task '{}' to {} millis", key, inMillis);
      }
      return taskInfo;
    }));
    wakeupScheduler();
  }

  private void wakeupScheduler() {
    // The double check skips the lock while the controller is already awake. Setting doPause to
    // false makes the next await() skip waiting, so a task scheduled during a scan is picked up on
    // the following pass.
    if (doPause) {
      synchronized (controllerMonitor) {
        if (doPause) {
          controllerMonitor.notifyAll();
          doPause = false;
        }
      }
    }
  }

  @Override
  public void run() {
    long lastMinInterval = lookupInterval.toMillis();

    // main loop, keep running until shut down
    while (await(lastMinInterval)) {
      long currentTs = System.currentTimeMillis();
      // The sleep time is recomputed on every pass, starting from the lookup interval. Suspended
      // and submitted tasks never shorten it.
      lastMinInterval = lookupInterval.toMillis();

      // iterate all scheduled tasks
      for (TaskInfo taskInfo : tasksTable.values()) {
        if (taskInfo.submitted) {
          // task already submitted
          continue;
        }

        // skip if task is suspended
        if (!taskInfo.task.isReady()) {
          continue;
        }

        long scheduleTs = taskInfo.scheduleTs;
        if (scheduleTs > currentTs) {
          // With a 10000 ms lookup interval and one task due in 3000 ms, the controller sleeps
          // 3000 ms.
          lastMinInterval = Math.min(lastMinInterval, scheduleTs - currentTs);
          continue;
        }

        // ready for submit. submission is rejected if threadpool is shutdown
        try {
          submitTask(taskInfo);
        } catch (RejectedExecutionException e) {
          // Only a shut-down executor rejects, because its queue is unbounded. The next await()
          // then returns false.
          break;
        }
      }
    }
  }

  // pause the controller thread if it should pause and
  // there is no signal for reschedule.
  // the pause time is limited to the next minimum schedule ts in
  // tasks table or the lookup interval.
  private boolean await(long pauseTime) {
    synchronized (controllerMonitor) {
      try {
        // If a wakeup arrived since the last await(), doPause is already false and the loop
        // rescans at once instead of sleeping.
        if (doPause) {
          // pause controller only if no reschedule is requested
          listener.sleeping(pauseTime);
          controllerMonitor.wait(pauseTime);
        }
        // Resetting doPause here means the next pass sleeps unless another wakeup comes in first.
        doPause = true;
      } catch (InterruptedException e) {
        // The interrupt flag is restored and false ends the main loop. shutdown() uses this to
        // stop the controller.
        Thread.currentThread().interrupt();
        return false;
      }
    }
    // just keep looping until shutdown
    return !executor.isShutdown();
  }

  private void submitTask(TaskInfo taskInfo) {
    LOG.debug("Submitting task '{}'", taskInfo.key);
    // This is set before submitting so the next scan does not submit the same entry twice while it
    // is queued or running.
    taskInfo.submitted = true;
    executor.submit(
        () -> {
          TaskSchedule result = null;
          try {
            LOG.debug("Starting task '{}'", taskInfo.key);
            listener.taskStarted(taskInfo);
            result = taskInfo.task.run();
          } finally {
            LOG.debug("Task '{}' finished", taskInfo.key);
            // A null result also covers a task that throws, which removes its entry from the
            // table.
            if (result == null) {
              // no rescheduling, remove task
              tasksTable.remove(taskInfo.key);
            } else {
              // reschedule with new task and wake up
              LOG.debug("Rescheduling task '{}' in {} millis", taskInfo.key, result.delay);
              // The new time and task are set before submitted is cleared, so the controller never
              // sees an unsubmitted entry with stale values.
              taskInfo.setScheduleTs(System.currentTimeMillis() + result.delay, result.allowEarlier);
              // assume variable assignments on next line are atomic
              taskInfo.task = result.task;
              taskInfo.submitted = false;
              wakeupScheduler();
            }
            listener.taskFinished(taskInfo);
          }
        });

    listener.submittedNewTask(taskInfo);
  }

  /**
   * Information about a scheduled task.
   */
  public static class TaskInfo {
    private final String key;
    private volatile long scheduleTs;
    private volatile boolean allowEarlier = true;
    private volatile boolean submitted = false;

    @JsonIgnore
    private volatile Task task;

    TaskInfo(String key, long scheduleTs, Task task) {
      this.key = key;
      this.task = task;
      this.scheduleTs = scheduleTs;
    }

    private synchronized void setScheduleTs(long newScheduleTs, boolean allowEarlier) {
      this.allowEarlier = allowEarlier;
      this.scheduleTs = newScheduleTs;
    }

    private boolean setScheduleTsIfLower(long newScheduleTs) {
      // check outside sync for performance
      if (newScheduleTs < scheduleTs) {
        synchronized (this) { // sync to avoid override with an higher value
          // When allowEarlier is false (set by a TaskSchedule), this entry's time can no longer be
          // moved earlier.
          if (allowEarlier && newScheduleTs < scheduleTs) {
            scheduleTs = newScheduleTs;
            return true;
          }
        }
      }
      return false;
    }

    @JsonGetter("suspended")
    public boolean isSuspended() {
      return !task.isReady();
    }

    @JsonGetter("key")
    public String getKey() {
      return key;
    }

    @JsonGetter("scheduleTs")
    public long getScheduleTs() {
      return scheduleTs;
    }

    @JsonGetter("submitted")
    public boolean getSubmmited() {
      return submitted;
    }
  }

  /**
   * Interface for task callbacks.
   */
  public interface Task {

    /**
     * The run() method is invoked by {@link TaskScheduler} in worker thread.<br>
     * Implementations should set up their reschedule by returning a new Task instance.
     *
     * @return returns a new reschedule time and {@link Task} instance or null if no reschedule is
     *         desired
     */
    TaskSchedule run();

    /**
     * Indicates if the task is ready for execution. A task can be suspended by implementing this
     * test.
     *
     * @return true unless overriden, the task is ready for execution
     */
    default boolean isReady() {
      return true;
    }
  }

  /**
   * Definition for task rescheduling.
   *
   * @param task new task return instance
   * @param delay scheduling delay in millis
   * @param allowEarlier true if earlier execution is allowed to this new task instance
   */
  public record TaskSchedule(Task task, long delay, boolean allowEarlier) {
    /**
     * Delay 0 means the new task runs on the next pass, and it cannot be pulled earlier.
     */
    public TaskSchedule(Task task) {
      this(task, 0, false);
    }
  }

  public void setListener(SchedulerListener listener) {
    this.listener = listener;
  }

  /**
   * Get a sorted structure of existing tasks.
   *
   * @return The existing tasks sorted by schedule timestamp
   */
  public List<TaskInfo> getTasksSchedule() {
    // The table is concurrent, so this sorted list is a point-in-time view that may miss
    // concurrent changes.
    return tasksTable.values().stream()
        .sorted((o1, o2) -> Long.compare(o1.scheduleTs, o2.scheduleTs))
        .toList();
  }

  public static class SchedulerListener {

    protected void scheduledNewTask(TaskInfo info) {
    }

    public void submittedNewTask(TaskInfo taskInfo) {
    }

    public void sleeping(long pauseTime) {
    }

    protected void taskFinished(TaskInfo taskInfo) {
    }

    protected void taskStarted(TaskInfo taskInfo) {
    }
  }
}
