/*
 * Checks string payload values against the regular expression given by an element's format-assert
 * annotation. A before-handler on every ApplicationService event builds a CdsDataProcessor that
 * visits only string elements whose annotation value is a String. Each non-null value is matched
 * in full against its compiled pattern. Compiled patterns are cached per tenant model, keyed by
 * the regex text, so each expression is compiled once per model. A regex that fails to compile
 * aborts with an INVALID_ANNOTATION error naming the element and its entity. A value that does not
 * match is reported as an INVALID_STRING_VALUE validation error.
 */
package com.sap.cds.services.impl.cds;

import com.sap.cds.CdsDataProcessor;
import com.sap.cds.ql.cqn.Path;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.utils.ValidatorUtils;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.TenantAwareCache;
import com.sap.cds.services.utils.model.CdsAnnotations;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Enforces annotation-based formatting constraints on string input data.
 *
 * <p>
 *
 * <pre>{@code
 * @Assert.format: '([A-Za-z])\w+'
 * firstName : String(50);
 * }</pre>
 *
 * If a value does not match the regular expression of its element, a validation error is reported.
 */
@ServiceName(value = "*", type = ApplicationService.class)
public class FormatAssertionHandler implements EventHandler {
  // compiled patterns per tenant model, keyed by regular expression
  private final TenantAwareCache<Map<String, Pattern>, CdsModel> patternCache;

  public FormatAssertionHandler(CdsRuntime runtime) {
    // ConcurrentHashMap::new is the factory for each tenant's map, so concurrent requests for the
    // same model can read and write the same pattern map.
    patternCache = TenantAwareCache.create(ConcurrentHashMap::new, runtime);
  }

  @Before
  @HandlerOrder(11100)
  public void runCheck(EventContext context) {
    CdsDataProcessor cdsDataProcessor =
        CdsDataProcessor.create()
            .addValidator(
                FormatAssertionHandler::isStringWithFormat,
                (path, element, value) -> validate(context, path, element, value));
    ValidatorUtils.process(cdsDataProcessor, context);
  }

  private void validate(EventContext context, Path path, CdsElement element, Object value) {
    // non-null check
    if (value != null) {
      // The predicate isStringWithFormat has already ensured this annotation value is a String, so
      // the cast below holds.
      Object regex = CdsAnnotations.ASSERT_FORMAT.getOrValue(element, null);
      Pattern pattern =
          getPattern((String) regex, element.getName(), element.getDeclaringType().getQualifiedName());
      // Non-string values are matched through their toString form.
      ensureValidFormat(context, value.toString(), pattern, path, element);
    }
  }

  /*
   * Reports a validation error if the field value is not valid according to the given pattern.
   */
  private void ensureValidFormat(
      EventContext context, String elementConvertedValue, Pattern pattern, Path path, CdsElement element) {
    Matcher matcher = pattern.matcher(elementConvertedValue);
    // matches() requires the whole string to match, not just a part of it. For example, pattern
    // "[0-9]+" rejects "12a" even though "12" matches.
    if (!matcher.matches()) {
      ValidatorUtils.handleValidationError(
          context, path, element, CdsErrorStatuses.INVALID_STRING_VALUE, element.getName());
    }
  }

  private static boolean isStringWithFormat(Path path, CdsElement e, CdsType t) {
    // Both conditions are required: the element's type is a simple String, and the annotation
    // value is a String. A non-string annotation value skips the element entirely.
    return t.isSimpleType(CdsBaseType.STRING)
        && CdsAnnotations.ASSERT_FORMAT.getOrValue(e, null) instanceof String;
  }

  private Pattern getPattern(String regex, String elementName, String entityName) {
    // findOrCreate returns the pattern map for the model of the current tenant. A miss therefore
    // compiles again for each model.
    Pattern pattern = patternCache.findOrCreate().get(regex);
    if (pattern == null) {
      try {
        pattern = Pattern.compile(regex);
      } catch (PatternSyntaxException e) {
        // A bad regex is a model error rather than bad input, so it is thrown as an exception
        // instead of being collected as a validation error.
        throw new ErrorStatusException(
            CdsErrorStatuses.INVALID_ANNOTATION,
            CdsAnnotations.ASSERT_FORMAT.toString(),
            elementName,
            entityName,
            e);
      }
      // Two concurrent callers may both compile the same regex. The later put simply replaces the
      // entry with an equivalent pattern.
      patternCache.findOrCreate().put(regex, pattern);
    }
    return pattern;
  }
}
