// Stand-in for the API this library is written against: a parameter of an action, function or entity.
package com.sap.cds.reflect;

import java.util.Optional;

public interface CdsParameter extends CdsElementDefinition {

	boolean isNotNull();

	Optional<Object> getDefaultValue();

}
