// Stand-in for the API this library is written against: what a message points at: a parameter and a reference into it.
package com.sap.cds.services.messages;

import java.util.function.Function;

import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.Path;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.services.CoreFactory;

public interface MessageTarget {

	static MessageTarget create(String target) {
		return CoreFactory.INSTANCE.createMessageTarget(target);
	}

	static MessageTarget create(String parameter, Function<StructuredType<?>, Object> path) {
		return CoreFactory.INSTANCE.createMessageTarget(parameter, path);
	}

	static <E extends StructuredType<E>> MessageTarget create(String parameter, Class<E> type, Function<E, Object> path) {
		return CoreFactory.INSTANCE.createMessageTarget(parameter, type, path);
	}

	static MessageTarget create(Path path, CdsElement element) {
		return CoreFactory.INSTANCE.createMessageTarget(path, element);
	}

	static MessageTarget create(String parameter, CqnReference ref) {
		return CoreFactory.INSTANCE.createMessageTarget(parameter, ref);
	}

	String getParameter();

	CqnReference getRef();
}
