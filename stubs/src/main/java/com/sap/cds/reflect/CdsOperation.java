// Stand-in for the API this library is written against: an action or function, bound to an entity or unbound in a service.
package com.sap.cds.reflect;

import java.util.Optional;
import java.util.stream.Stream;

public interface CdsOperation extends CdsDefinition {

	Stream<CdsParameter> parameters();

	Optional<CdsType> returnType();

}
