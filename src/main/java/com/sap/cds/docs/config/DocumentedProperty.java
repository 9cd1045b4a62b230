/*
 * Declares a marker annotation, kept at runtime and allowed on types and fields, that carries four
 * boolean flags, of which only forceNesting and sensitive default to false.
 */
package com.sap.cds.docs.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target( {ElementType.TYPE, ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface DocumentedProperty {

	public boolean value() default true;

	public boolean header() default true;

	public boolean forceNesting() default false;

	public boolean sensitive() default false;

}
