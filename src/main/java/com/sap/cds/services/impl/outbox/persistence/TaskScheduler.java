/*
 * Runs keyed tasks on caller-supplied executors at requested times, driven by one daemon
 * controller thread. scheduleTask inserts or adjusts a TaskInfo in a concurrent table keyed by
 * task key, then wakes the controller. The controller scans the table, submits ready PENDING tasks
 * that are due, and otherwise sleeps until the nearest due time or the lookup interval. After a
 * run, the task is either removed or put back as PENDING with the delay from its returned
 * TaskSchedule, which wakes the controller again. Nothing is submitted until start has launched
 * the controller thread.
 */
package com.sap.cds.services.impl.outbox.persistence;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskScheduler implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(TaskScheduler.class);

    /**
     * One entry per key; compute and computeIfPresent on this map make scheduling and post-run
     * removal atomic for the same key.
     */
    private final Map<String, TaskInfo> tasksTable = new ConcurrentHashMap<>();

    /**
     * Guards doPause and carries the wait/notify handshake between wakeupScheduler and await.
     */
    private final Object controllerMonitor = new Object();

    private final Thread controllerThread = new Thread(this, "task-scheduler-controller");

    private final Duration lookupInterval = Duration.ofSeconds(30);

    /**
     * True while the controller is about to sleep or is sleeping; false means a wakeup arrived and
     * the next await must not wait.
     */
    private volatile boolean doPause = true;

    private SchedulerListener listener = new SchedulerListener();

    public void start() {
        // As a daemon, the controller thread does not keep the JVM alive on its own.
        controllerThread.setDaemon(true);
        controllerThread.start();
        LOG.info("Started Task Scheduler with lookup interval '{}'", lookupInterval);
    }

    public void shutdown() {
        controllerThread.interrupt();
        // Several tasks may share one executor, so the set ensures each executor is stopped only
        // once.
        Set<ExecutorService> executors = new HashSet<>();
        tasksTable.values().forEach(ti -> executors.add(ti.executor));
        executors.forEach(e -> e.shutdownNow());
    }

    /**
     * Without enforceDelay, an existing plan is only moved earlier, never later.
     */
    public void scheduleTask(String key, Task task, long inMillis, ExecutorService executor) {
        scheduleTask(key, task, inMillis, executor, false);
    }

    /**
     * Schedules task execution to happen within duration {@code inMillis}. Considers existing scheduling and reuses that if available and
     * if the plan fits the new request ;
     *
     * @param key
     *            Task key used for a existence check
     * @param task
     *            Task to execute after provided duration
     * @param inMillis
     *            Delay in millis
     * @param executor
     *            Executor service where task should be executed
     * @param enforceDelay
     *            Flag to enforce the wait time of the task ; by default the controller would move the
     *            execution time earlier if the requested time is lower than the known task wait time
     */
    public void scheduleTask(String key, Task task, long inMillis, ExecutorService executor, boolean enforceDelay) {
        // Tasks for a missing or shut-down executor are dropped silently, so nothing is added to
        // the table.
        if (executor == null || executor.isShutdown()) {
            return;
        }

        // The compute lambda runs atomically per key, and the listener receives the new or
        // existing TaskInfo that stays in the table.
        listener.scheduledNewTask(tasksTable.compute(key, (k, taskInfo) -> {
            if (taskInfo == null) {
                LOG.debug("Scheduling new task '{}' in {} millis", key, inMillis);
                return new TaskInfo(key, System.currentTimeMillis() + inMillis, task, executor);
            } else if (enforceDelay) {
                taskInfo.setScheduleTs(System.currentTimeMillis() + inMillis);
                LOG.debug("Enforced wait time for existing task '{}' to {} millis", key, inMillis);
            } else if (taskInfo.setScheduleTsIfLower(System.currentTimeMillis() + inMillis)) {
                LOG.debug("Reduced wait time for existing task '{}' to {} millis", key, inMillis);
            } else {
                LOG.debug("Do nothing task '{}' is already planned", key);
            }
            return taskInfo;
        }));
        // Wakes the controller even when nothing changed; it only rescans the table.
        wakeupScheduler();
    }

    /**
     * The unsynchronized read skips the lock in the common case where the controller is already
     * awake; the second check inside the lock avoids a lost or duplicate notify.
     */
    private void wakeupScheduler() {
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
        // Sleep length for the next await; it is reset to the lookup interval (30000 ms) on each
        // scan and shrunk to the nearest future due time.
        long lastMinInterval = lookupInterval.toMillis();
        while (await(lastMinInterval)) {
            final long currentTs = System.currentTimeMillis();
            lastMinInterval = lookupInterval.toMillis();
            for (TaskInfo taskInfo : tasksTable.values()) {
                // Tasks that are SUBMITTED or TOUCHED are running, and tasks that are not ready
                // are skipped without affecting the sleep length.
                if (taskInfo.state != TaskState.PENDING || !taskInfo.task.isReady()) {
                    continue;
                }

                long scheduleTs = taskInfo.scheduleTs;
                // Tasks at or past their due time are handed off; the submit sets SUBMITTED first,
                // so the next scans skip them.
                if (scheduleTs <= currentTs) {
                    try {
                        submitTask(taskInfo);
                    } catch (RejectedExecutionException e) {
                        // the task stays due, so a later scan submits it again
                        taskInfo.setPending(scheduleTs, taskInfo.allowEarlier);
                        // pause the scheduler ; it will be woken up again when some tasks are finished
                        break;
                    }
                } else {
                    // This branch only runs when scheduleTs is after currentTs, so the wait is
                    // always at least 1 ms. For example, a task due in 5000 ms cuts the next sleep
                    // from 30000 to 5000.
                    lastMinInterval = Math.min(lastMinInterval, scheduleTs - currentTs);
                }
            }
        }
    }

    /**
     * Returns false only when the controller thread is interrupted, as shutdown does, which ends
     * the run loop.
     */
    private boolean await(long pauseTime) {
        synchronized (controllerMonitor) {
            try {
                // If a wakeup arrived during the scan, doPause is already false and the controller
                // rescans at once instead of sleeping.
                if (doPause) {
                    listener.sleeping(pauseTime);
                    controllerMonitor.wait(pauseTime);
                }
                // Re-armed after every wait, whether it timed out or was notified, so that the
                // next wakeupScheduler call notifies again.
                doPause = true;
                return true;
            } catch (InterruptedException e) {
                // Restores the interrupt flag that wait cleared, so the thread's interrupted
                // status stays visible.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    private void submitTask(TaskInfo taskInfo) {
        LOG.debug("Submitting task '{}'", taskInfo.key);
        // The state is set before submission, so a scheduleTask call racing with the run marks the
        // task TOUCHED instead of moving its time.
        taskInfo.setSubmitted();

        taskInfo.executor.submit(() -> {
            TaskSchedule result = null;
            try {
                LOG.debug("Starting task '{}'", taskInfo.key);
                listener.taskStarted(taskInfo);
                result = taskInfo.task.run();
            } catch (RuntimeException e) {
                LOG.error("Task '{}' failed", taskInfo.key, e);
            } finally {
                LOG.debug("Task '{}' finished", taskInfo.key);
                // A null result means the task asked not to be rescheduled; this includes a run
                // that threw a RuntimeException.
                if (result == null) {
                    // The identity check removes only this TaskInfo, not a newer one under the
                    // same key. A TOUCHED task is kept; the check and the removal are atomic with
                    // scheduleTask for the same key.
                    boolean removed = tasksTable.computeIfPresent(taskInfo.key,
                            (k, ti) -> ti == taskInfo && ti.state != TaskState.TOUCHED ? null : ti) == null;
                    if (!removed) {
                        LOG.debug("Rescheduling touched task '{}' immediately", taskInfo.key);
                        // Due immediately with allowEarlier true, because a schedule request
                        // arrived while the task was running.
                        taskInfo.setPending(System.currentTimeMillis(), true);
                        wakeupScheduler();
                    } else {
                        LOG.debug("Task '{}' removed from schedule", taskInfo.key);
                    }
                } else {
                    LOG.debug("Rescheduling task '{}' in {} millis", taskInfo.key, result.delay);
                    // The returned task replaces the old one under the same TaskInfo and key.
                    taskInfo.task = result.task; // set the returned task
                    taskInfo.setPending(System.currentTimeMillis() + result.delay, result.allowEarlier);
                    wakeupScheduler();
                }
                listener.taskFinished(taskInfo);
            }
        });
        listener.submittedNewTask(taskInfo);
    }

    /**
     * Mutable schedule entry shared by the controller, the executor threads and scheduleTask;
     * state changes are synchronized on the instance, and the volatile fields allow lock-free
     * reads in the scan loop.
     */
    public static class TaskInfo {
        private final String key;
        private volatile long scheduleTs;
        private volatile boolean allowEarlier = true;
        private volatile TaskState state = TaskState.PENDING;
        private @JsonIgnore volatile Task task;
        private @JsonIgnore final ExecutorService executor ;

        TaskInfo(String key, long scheduleTs, Task task, ExecutorService executor) {
            this.key = key;
            this.task = task;
            this.scheduleTs = scheduleTs;
            this.executor = executor;
        }

        /**
         * Returns the entry to PENDING after a run, or after a rejected submit.
         */
        private synchronized void setPending(long newScheduleTs, boolean allowEarlier) {
            this.allowEarlier = allowEarlier;
            // A task touched while running is due at once, also when its run asked for a later time.
            this.scheduleTs = state == TaskState.TOUCHED ? Math.min(newScheduleTs, System.currentTimeMillis()) : newScheduleTs;
            this.state = TaskState.PENDING;
        }

        private synchronized void setSubmitted() {
            this.state = TaskState.SUBMITTED;
        }

        /**
         * The unsynchronized pre-check avoids locking when nothing changes; the condition is
         * checked again under the lock. Returns true only when the time was actually lowered.
         */
        private boolean setScheduleTsIfLower(long newScheduleTs) {
            if ((state == TaskState.PENDING && newScheduleTs < scheduleTs) || state == TaskState.SUBMITTED) {
                synchronized (this) {
                    // When allowEarlier is false, the current time is kept even if the requested
                    // time is earlier.
                    if (allowEarlier && state == TaskState.PENDING && newScheduleTs < scheduleTs) {
                        this.scheduleTs = newScheduleTs;
                        return true;
                    } else if (state == TaskState.SUBMITTED) {
                        state = TaskState.TOUCHED; // re-schedule submitted task when it is finished
                        LOG.debug("Touched submitted task '{}'", key);
                    }
                }
            }
            return false;
        }

        /**
         * Used for enforceDelay; it can move a pending task later or earlier. A running task only
         * gets marked TOUCHED.
         */
        private synchronized void setScheduleTs(long newScheduleTs) {
            if (state == TaskState.PENDING) {
                this.scheduleTs = newScheduleTs;
            } else if (state == TaskState.SUBMITTED) {
                state = TaskState.TOUCHED; // re-schedule submitted task when it is finished
                LOG.debug("Touched submitted task '{}'", key);
            }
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

        @JsonGetter("state")
        public TaskState getState() {
            return state;
        }
    }

    /**
     * PENDING waits in the table, SUBMITTED is running, and TOUCHED is running with a schedule
     * request received during the run.
     */
    public enum TaskState {
        PENDING, SUBMITTED, TOUCHED
    }

    public static interface Task {

        /**
         * @return Schedule for a new Task which should be put into schedule after execution
         */
        TaskSchedule run();

        /**
         * When this returns false, the controller leaves the task PENDING and skips it on each
         * scan.
         */
        default boolean isReady() {
            return true;
        }
    }

    public static record TaskSchedule(Task task, long delay, boolean allowEarlier) {
        /**
         * Reschedules immediately (delay 0), with the time locked against being moved earlier.
         */
        public TaskSchedule(Task task) {
            this(task, 0, false);
        }
    }

    public void setListener(SchedulerListener listener) {
        this.listener = listener;
    }

    public List<TaskInfo> getTasksSchedule() {
        // Sorted by due time, earliest first, as a snapshot of the current entries.
        return tasksTable.values().stream().sorted((o1, o2) -> Long.compare(o1.scheduleTs, o2.scheduleTs)).toList();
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
