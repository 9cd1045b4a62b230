/*
 * On the application-prepared event, compares the runtime's CdsProperties with a freshly
 * constructed CdsProperties holding the defaults, and passes every differing leaf value to
 * CdsPropertiesLogger. The comparison is a recursive walk. identifyNonDefaultProperties decides
 * between a container and a leaf. unwrapProperties descends into lists, maps or property classes,
 * and unwrapCdsPropertyClass reads each field through its getter. Paths grow from "cds" by
 * ".field", ".key" or "[i]". Three flags travel down the walk: deprecated and sensitive stay true
 * once set, and documented stays false once cleared.
 */
package com.sap.cds.services.impl.application;

import com.google.common.annotations.VisibleForTesting;
import com.sap.cds.docs.config.DocumentedProperty;
import com.sap.cds.services.application.ApplicationLifecycleService;
import com.sap.cds.services.application.ApplicationPreparedEventContext;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.handler.annotations.ServiceName;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs all cds properties with non default values.
 */
@ServiceName(value = "*", type = ApplicationLifecycleService.class)
public class ApplicationLifecycleLogCdsPropertiesHandler implements EventHandler {

  /**
   * Injected so tests can replace the logger; the public constructor creates a real one.
   */
  private final CdsPropertiesLogger cdsPropertiesLogger;
  private static final Logger logger = LoggerFactory.getLogger(ApplicationLifecycleLogCdsPropertiesHandler.class);

  /**
   * Creates a new handler.
   */
  public ApplicationLifecycleLogCdsPropertiesHandler() {
    this(new CdsPropertiesLogger());
  }

  /** constructor for test purposes */
  @VisibleForTesting
  ApplicationLifecycleLogCdsPropertiesHandler(CdsPropertiesLogger cdsPropertiesLogger) {
    this.cdsPropertiesLogger = cdsPropertiesLogger;
  }

  /**
   * On Application prepared event, logs all cds properties with non default values.
   *
   * @param context the application prepared event context
   */
  @On
  public void logCdsProperties(ApplicationPreparedEventContext context) {
    // Skips the whole reflective walk when the logger would emit nothing, which is when WARN is
    // disabled.
    if (!cdsPropertiesLogger.isLoggingEnabled()) {
      return;
    }

    CdsProperties cdsProperties = context.getCdsRuntime().getEnvironment().getCdsProperties();
    logNonDefaults(cdsProperties);
  }

  /** Identifies and logs non default properties. */
  private void logNonDefaults(CdsProperties actualValue) {
    // The no-argument constructor's field values serve as the reference defaults.
    CdsProperties defaultValue = new CdsProperties();
    // The root path is "cds"; at the root nothing is deprecated or sensitive, and everything
    // counts as documented until a field annotation says otherwise.
    List<CdsPropertyLoggingContext> propertiesWithNonDefaultValues = identifyNonDefaultProperties(
        defaultValue, actualValue, "cds", false, true, false);

    cdsPropertiesLogger.log(propertiesWithNonDefaultValues);
  }

  /** Recursively compares default and actual values. */
  private List<CdsPropertyLoggingContext> identifyNonDefaultProperties(final Object defaultValue,
      final Object actualValue,
      String parentPath,
      boolean isAncestorDeprecated,
      boolean isAncestorDocumented,
      boolean isAncestorSensitiveData) {

    List<CdsPropertyLoggingContext> propertiesWithNonDefaultValues = new ArrayList<>();
    // Containers are descended into; anything else is a leaf, compared with Objects.equals, so two
    // nulls or equal values yield no entry.
    if (needsUnwrapping(defaultValue, actualValue)) {
      // need to go deeper
      propertiesWithNonDefaultValues.addAll(
          unwrapProperties(defaultValue, actualValue, parentPath, isAncestorDeprecated, isAncestorDocumented, isAncestorSensitiveData));
    } else if (!Objects.equals(defaultValue, actualValue)) {
      propertiesWithNonDefaultValues.add(new CdsPropertyLoggingContext(defaultValue, actualValue, parentPath,
          isAncestorDeprecated, isAncestorDocumented,
          isAncestorSensitiveData));
    }

    return propertiesWithNonDefaultValues;
  }

  /** Delegates processing to the matching branch of handling. */
  private List<CdsPropertyLoggingContext> unwrapProperties(final Object defaultValue,
      final Object actualValue,
      String parentPath,
      boolean isAncestorDeprecated,
      boolean isAncestorDocumented,
      boolean isAncestorSensitiveData) {

    List<CdsPropertyLoggingContext> propertiesWithNonDefaultValues = new ArrayList<>();
    // Lists are compared by membership, not by position: an element is reported only if the other
    // list lacks it. Example: default [a, b] and actual [b, c] give (default a, actual null) at
    // "[0]" and (default null, actual c) at "[1]". Null elements are never reported.
    if (defaultValue instanceof List<?> || actualValue instanceof List<?>) {
      // List
      final List<? extends Object> actualList = (actualValue instanceof List<?>) ? (List<?>) actualValue : Collections.emptyList();
      final List<?> defaultList = (defaultValue instanceof List<?>) ? (List<?>) defaultValue : Collections.emptyList();

      // Runs up to the longer list's length so that surplus elements on either side are still
      // checked.
      for (int i = 0; i < Math.max(actualList.size(), defaultList.size()); i++) {
        // get next element
        if (i < actualList.size()) {
          Object actualItem = actualList.get(i);
          if (actualItem != null && !defaultList.contains(actualItem)) {
            // item differs from default
            propertiesWithNonDefaultValues
                .addAll(identifyNonDefaultProperties(null, actualItem, parentPath + "[" + i + "]", isAncestorDeprecated, isAncestorDocumented,
                    isAncestorSensitiveData));
          }
        }
        // compare to default
        if (i < defaultList.size()) {
          Object defaultItem = defaultList.get(i);
          if (defaultItem != null && !actualList.contains(defaultItem)) {
            propertiesWithNonDefaultValues
                .addAll(identifyNonDefaultProperties(defaultItem, null, parentPath + "[" + i + "]", isAncestorDeprecated, isAncestorDocumented,
                    isAncestorSensitiveData));
          }
        }
      }
    } else if (defaultValue instanceof Map<?, ?> || actualValue instanceof Map<?, ?>) {
      // Map
      final Map<? extends Object, ? extends Object> actualMap = (actualValue instanceof Map<?, ?>)
          ? (Map<? extends Object, ? extends Object>) actualValue
          : Collections.emptyMap();
      final Map<? extends Object, ? extends Object> defaultMap = (defaultValue instanceof Map<?, ?>)
          ? (Map<? extends Object, ? extends Object>) defaultValue
          : Collections.emptyMap();

      // The keys are the union of both maps, and a side lacking a key contributes null. Iteration
      // follows HashSet order, so the order of the entries is not the map's order.
      final HashSet<Object> unionKeySet = new HashSet<>(defaultMap.keySet());
      unionKeySet.addAll(actualMap.keySet());
      for (final Object key : unionKeySet) {
        final Object defaultEntry = defaultMap.get(key);
        final Object actualEntry = actualMap.get(key);

        propertiesWithNonDefaultValues
            .addAll(identifyNonDefaultProperties(defaultEntry, actualEntry, parentPath + "." + key, isAncestorDeprecated, isAncestorDocumented,
                isAncestorSensitiveData));
      }
    } else if ((defaultValue != null && isCdsPropertyClass(defaultValue)) || (actualValue != null && isCdsPropertyClass(actualValue))) {
      // Classes containing properties
      propertiesWithNonDefaultValues
          .addAll(unwrapCdsPropertyClass(defaultValue, actualValue, parentPath, isAncestorDeprecated, isAncestorDocumented, isAncestorSensitiveData));
    }

    return propertiesWithNonDefaultValues;
  }

  /** Extracts and processes fields of objects of type CdsProperties */
  private List<CdsPropertyLoggingContext> unwrapCdsPropertyClass(final Object defaultValue,
      final Object actualValue,
      String parentPath,
      boolean isAncestorDeprecated,
      boolean isAncestorDocumented,
      boolean isAncestorSensitiveData) {

    List<CdsPropertyLoggingContext> propertiesWithNonDefaultValues = new ArrayList<>();
    if (defaultValue == null && actualValue == null) {
      return propertiesWithNonDefaultValues;
    }

    // The class to inspect comes from the default when present, otherwise from the actual value.
    Object nonNullCdsProperties = ObjectUtils.firstNonNull(defaultValue, actualValue);
    final Class<?> cdsPropertiesClass = nonNullCdsProperties.getClass();

    Object defaultCdsProperties;
    try {
      // If the default side is missing, the class's no-argument constructor supplies the defaults
      // for this subtree.
      defaultCdsProperties = (defaultValue != null) ? defaultValue : cdsPropertiesClass.getDeclaredConstructor().newInstance();
    } catch (InstantiationException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
      // On failure only a warning is logged, and this whole subtree contributes nothing.
      logger.warn("Could not instantiate class '{}': {}",
          cdsPropertiesClass.getName(), e.getMessage());
      return propertiesWithNonDefaultValues;
    }

    // Only fields declared by this class are examined; inherited fields are not.
    for (final Field field : cdsPropertiesClass.getDeclaredFields()) {
      final Optional<Method> getter = findGetter(field, cdsPropertiesClass);

      // If actualValue is null, getValue returns null for every field, so each field whose default
      // is non-null is reported as differing.
      Object defaultFieldValue = getValue(defaultCdsProperties, field, getter, parentPath);
      Object actualFieldValue = getValue(actualValue, field, getter, parentPath);

      String propertyPath = parentPath + "." + field.getName();
      propertiesWithNonDefaultValues
          .addAll(identifyNonDefaultProperties(defaultFieldValue, actualFieldValue, propertyPath,
              isDeprecated(field, isAncestorDeprecated), isDocumented(field, isAncestorDocumented),
              isSensitiveData(field, isAncestorSensitiveData)));
    }

    return propertiesWithNonDefaultValues;
  }

  /** Returns value of a field via getter. */
  private Object getValue(Object cdsProperties, Field field, Optional<Method> getter, String parentPath) {
    // A missing getter, a null object or a failed invocation all fall through to the trace message
    // and yield null.
    if (getter.isPresent() && cdsProperties != null) {
      try {
        return getter.get().invoke(cdsProperties);
      } catch (IllegalAccessException | InvocationTargetException e) {
        logger.warn("Exception while handling property '{}': {}", parentPath + "." + field.getName(), e.getMessage());
      }
    }

    logger.trace("Could not find getter for field '{}.{}'.", parentPath, field.getName());
    return null;
  }

  /** Finds a getter with name getFieldName or isFieldName of a field. */
  private Optional<Method> findGetter(Field field, final Class<?> cdsPropertiesClass) {
    // normalize field name, remove underscores and convert to lowercase
    String fieldName = field.getName().replace("_", "").toLowerCase();

    // Matching ignores case, and underscores are removed from the field name only. Example: field
    // "max_size" becomes "maxsize" and matches getMaxSize or isMaxSize. The first match in
    // getDeclaredMethods order wins.
    return Arrays.stream(cdsPropertiesClass.getDeclaredMethods())
        .filter(method -> {
          String methodName = method.getName().toLowerCase();
          return methodName.equals("get" + fieldName) ||
              methodName.equals("is" + fieldName);
        })
        .findFirst();
  }

  /**
   * Checks if the provided properties need unwrapping. Which is necessary if the value is of any of the following types:
   * <ul>
   * <li>{@link CdsProperties}</li>
   * <li>{@link List}</li>
   * <li>{@link Map}</li>
   * </ul>
   */
  private boolean needsUnwrapping(final Object defaultValue, final Object actualValue) {
    // When the default is non-null, its type alone decides; the actual value's type is checked
    // only when the default is null.
    if (defaultValue != null) {
      return isCdsPropertyClass(defaultValue)
          || defaultValue instanceof List
          || defaultValue instanceof Map;
    }

    if (actualValue != null) {
      return isCdsPropertyClass(actualValue)
          || actualValue instanceof List<?>
          || actualValue instanceof Map<?, ?>;
    }

    return false;
  }

  private boolean isCdsPropertyClass(Object value) {
    // The prefix match accepts CdsProperties and its nested classes, whose binary names start with
    // "CdsProperties$".
    return value.getClass().getName().startsWith(CdsProperties.class.getName());
  }

  private boolean isDocumented(Field field, boolean isAncestorDocumented) {
    final DocumentedProperty documentedProperty = field.getAnnotation(DocumentedProperty.class);
    // A field counts as documented only if all ancestors are documented and it either lacks
    // @DocumentedProperty or has value true.
    return isAncestorDocumented && (documentedProperty == null || documentedProperty.value());
  }

  private boolean isDeprecated(Field field, boolean isAncestorDeprecated) {
    // Deprecation is inherited: a deprecated parent marks its whole subtree deprecated.
    return isAncestorDeprecated || field.getAnnotation(Deprecated.class) != null;
  }

  private boolean isSensitiveData(Field field, boolean isAncestorSensitiveData) {
    final DocumentedProperty documentedProperty = field.getAnnotation(DocumentedProperty.class);
    // Sensitivity is inherited in the same way, so values under a sensitive parent are masked as
    // well.
    return isAncestorSensitiveData || (documentedProperty != null && documentedProperty.sensitive());
  }

}
