package com.sap.cds.services.impl.application;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Logs for {@link CdsPropertyLoggingContext}. */
public class CdsPropertiesLogger {

  private final static Logger logger = LoggerFactory.getLogger(CdsPropertiesLogger.class);

  /**
   * Returns true if logging of non default properties is enabled.
   * Will produce output if logging of non default properties is enabled on level WARN.
   */
  public boolean isLoggingEnabled() {
    return logger.isWarnEnabled();
  }

  public void log(List<CdsPropertyLoggingContext> propertiesWithNonDefaultValues) {
    // An empty list still reaches logProperties, which then writes nothing.
    if (propertiesWithNonDefaultValues.isEmpty()) {
      logger.debug("All cds properties are set to default values.");
    }

    logProperties(propertiesWithNonDefaultValues);
  }

  /** Creates loggings for each property. */
  private void logProperties(List<CdsPropertyLoggingContext> propertiesWithNonDefaultValues) {

    // write one line per property
    propertiesWithNonDefaultValues.stream()
        .filter(property -> logger.isDebugEnabled() || property.isDeprecated() || !property.isDocumented())
        .forEach(propertyWithLoggingContext -> {
          // compose the message:
          // for example: 'package.property': 'actual' (default: 'default', deprecated, not documented)
          StringBuilder message = new StringBuilder();

          // hide value if property contains sensitive data
          Object logValue = (propertyWithLoggingContext.containsSensitiveData()) ? "***" : propertyWithLoggingContext.actualValue();
          message.append("'").append(propertyWithLoggingContext.propertyPath()).append("': '").append(logValue).append("'");

          List<String> warnings = new ArrayList<>();
          if (propertyWithLoggingContext.isDeprecated()) {
            warnings.add("deprecated");
          }
          if (!propertyWithLoggingContext.isDocumented()) {
            warnings.add("not documented");
          }

          List<String> hints = new ArrayList<>();
          // Hints are ordered default, then warnings, then sensitive, for example "'cds.a': 'x'
          // (default: 'y', deprecated)".
          if (logDefaultValue(propertyWithLoggingContext)) {
            hints.add(String.format("default: '%s'", propertyWithLoggingContext.defaultValue()));
          }
          hints.addAll(warnings);
          if (propertyWithLoggingContext.containsSensitiveData()) {
            hints.add("sensitive");
          }
          if (!hints.isEmpty()) {
            message.append(" (").append(String.join(", ", hints)).append(")");
          }

          // Deprecated or undocumented properties go to WARN. All others are logged at DEBUG, and
          // the stream filter drops them unless DEBUG is enabled.
          if (!warnings.isEmpty()) {
            logger.warn(message.toString());
          } else {
            logger.debug(message.toString());
          }
        });
  }

  /**
   * The default value is printed if it is not {@code null} and not the empty string.
   */
  private boolean logDefaultValue(CdsPropertyLoggingContext propertyWithLoggingContext) {
    // Null and "" defaults are left out of the hint, so a default of "" prints no "default:" part.
    return propertyWithLoggingContext.defaultValue() != null && !propertyWithLoggingContext.defaultValue().equals("");
  }
}
