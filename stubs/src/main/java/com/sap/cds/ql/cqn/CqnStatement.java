// Stand-in for the API this library is written against: a CQN statement with a target ref.
package com.sap.cds.ql.cqn;

import java.util.Map;

public interface CqnStatement extends CqnToken {

	/** The target ref; a select from a subquery gives the subquery's ref. */
	CqnStructuredTypeRef ref();

	/** Hints as given with hint(s). */
	default Map<String, Object> hints() {
		return Map.of();
	}

	default boolean isSelect() {
		return this instanceof CqnSelect;
	}

	default boolean isInsert() {
		return this instanceof CqnInsert;
	}

	default boolean isUpsert() {
		return this instanceof CqnUpsert;
	}

	default boolean isUpdate() {
		return this instanceof CqnUpdate;
	}

	default boolean isDelete() {
		return this instanceof CqnDelete;
	}

	default CqnSelect asSelect() {
		return (CqnSelect) this;
	}

	default CqnInsert asInsert() {
		return (CqnInsert) this;
	}

	default CqnUpsert asUpsert() {
		return (CqnUpsert) this;
	}

	default CqnUpdate asUpdate() {
		return (CqnUpdate) this;
	}

	default CqnDelete asDelete() {
		return (CqnDelete) this;
	}
}
