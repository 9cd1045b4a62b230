package com.sap.cds.services.impl.outbox.persistence;

import com.cronutils.model.Cron;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;
import com.sap.cds.services.outbox.Schedule;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Optional;

/** Utility methods for outbox schedule handling. */
public class ScheduleUtils {

  /**
   * Cron expressions are read in Spring 5.3 syntax.
   */
  private static final CronParser CRON_PARSER =
      new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.SPRING53));

  private ScheduleUtils() {}

  /**
   * Calculates the next execution time for the specified schedule and instant, either from its cron
   * expression or from its interval.
   *
   * @param instant the specified instant
   * @param schedule the specified schedule for calculating the next execution
   * @return the next execution instant, or {@code null} if there is none
   */
  public static Instant getNextExecutionTime(Instant instant, Schedule schedule) {
    // If a schedule has both a cron expression and an interval, the cron expression wins.
    if (schedule.cron().isPresent()) {
      final Cron cron = CRON_PARSER.parse(schedule.cron().get());
      // Cron fields are evaluated in UTC, not in the server's zone.
      Optional<ZonedDateTime> next =
          ExecutionTime.forCron(cron).nextExecution(instant.atZone(ZoneOffset.UTC));
      // Returns null when the cron expression has no later execution.
      return next.map(z -> z.toInstant()).orElse(null);
    } else if (schedule.every().isPresent()) {
      // The interval is added to the given instant, not to the previous planned time.
      return instant.plus(schedule.every().get());
    } else {
      return null;
    }
  }
}
