// Stand-in for the API this library is written against: the order of a handler method among the handlers of its phase.
package com.sap.cds.services.handler.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface HandlerOrder {
	int EARLY = -1000;
	int DEFAULT = 0;
	int LATE = 1000;
	int BEFORE_DEFAULT = -100;
	int AFTER_DEFAULT = 100;

	int value() default DEFAULT;
}
