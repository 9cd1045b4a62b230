// Stand-in for the API this library is written against: the default services of a handler class.
package com.sap.cds.services.handler.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.sap.cds.services.Service;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServiceName {
	String[] value() default {};

	Class<? extends Service>[] type() default {};
}
