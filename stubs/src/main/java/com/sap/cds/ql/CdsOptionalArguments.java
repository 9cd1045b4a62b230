// Stand-in for the API this library is written against: marks the parameter of a typed service method that takes the optional arguments.
package com.sap.cds.ql;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface CdsOptionalArguments {
}
