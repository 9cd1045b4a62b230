// Stand-in for the API this library is written against: the @requires and @restrict restriction of a service, entity or operation.
package com.sap.cds.services.utils.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import com.sap.cds.reflect.CdsAnnotatable;
import com.sap.cds.reflect.CdsAnnotation;

public interface Restriction {

	/** The roles of @requires, one of which the user needs besides a passing privilege; empty if there is no @requires. */
	List<String> getRequiredRoles();

	/** The privileges of @restrict; without @restrict a single "*" privilege to any. */
	List<Privilege> getPrivileges();

	default Stream<Privilege> privileges() {
		return getPrivileges().stream();
	}

	/** The restriction of the definition's @requires and @restrict, or null if it has neither. */
	static Restriction create(CdsAnnotatable definition) {
		Optional<Object> requires = definition.findAnnotation("requires").map(CdsAnnotation::getValue);
		Optional<Object> restrict = definition.findAnnotation("restrict").map(CdsAnnotation::getValue);
		if (requires.isEmpty() && restrict.isEmpty()) {
			return null;
		}
		List<String> roles = new ArrayList<>();
		requires.ifPresent(r -> (r instanceof List<?> l ? l.stream() : Stream.of(r)).forEach(x -> roles.add(String.valueOf(x))));
		List<Privilege> privileges = new ArrayList<>();
		restrict.ifPresent(r -> (r instanceof List<?> l ? l.stream() : Stream.of(r))
				.forEach(p -> privileges.add(Privilege.create(p instanceof Map<?, ?> m ? m : Map.of()))));
		if (restrict.isEmpty()) {
			privileges.add(Privilege.create(Map.of()));
		}
		return new Restriction() {
			public List<String> getRequiredRoles() { return roles; }
			public List<Privilege> getPrivileges() { return privileges; }
			public String toString() { return "requires " + roles + " restrict " + privileges; }
		};
	}
}
