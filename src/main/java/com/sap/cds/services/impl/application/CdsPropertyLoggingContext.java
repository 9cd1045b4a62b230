package com.sap.cds.services.impl.application;

/**
 * Provides information of a property which might be logged as actual/non default property.
 *
 * @param defaultValue the default value for this property
 * @param actualValue the actual (non default) value for this property
 * @param propertyPath the full path of the property, for example 'cds.foo.bar'
 * @param isDeprecated is the property marked as deprecated
 * @param isDocumented is the property documented
 * @param containsSensitiveData does the property contain sensitive data and therefore should be replaced with '***' in logs
 */
public record CdsPropertyLoggingContext(
    Object defaultValue,
    Object actualValue,
    String propertyPath,
    boolean isDeprecated,
    boolean isDocumented,
    boolean containsSensitiveData
) { }
