// Stand-in for the API this library is written against: marks a method as BEFORE handler.
package com.sap.cds.services.handler.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.sap.cds.services.Service;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Before {
	String[] event() default {};

	String[] entity() default {};

	String[] service() default {};

	Class<? extends Service>[] serviceType() default {};
}
