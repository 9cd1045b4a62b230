// Stand-in for the API this library is written against: a value in a select list, with optional alias.
package com.sap.cds.ql.cqn;

import java.util.Optional;

import com.sap.cds.ql.Selectable;

public interface CqnSelectListValue extends Selectable {

	CqnValue value();

	Optional<String> alias();

	/** The alias, or the path of a ref, or the JSON of another value. */
	String displayName();
}
