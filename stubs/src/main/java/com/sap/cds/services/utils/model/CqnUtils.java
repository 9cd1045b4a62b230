// Stand-in for the API this library is written against: adds filters to statements and turns updates and deletes into selects of their rows.
package com.sap.cds.services.utils.model;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnFilterableStatement;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.util.DataUtils;

public final class CqnUtils {

	private CqnUtils() {
	}

	/** A copy of the statement whose where condition is and-ed with the predicate; a null predicate returns the statement. */
	public static <S extends CqnStatement> S addWhere(S statement, CqnPredicate predicate) {
		if (predicate == null) {
			return statement;
		}
		S copy = CQL.copy(statement);
		CqnPredicate where = statement instanceof CqnFilterableStatement f
				? f.where().map(w -> CQL.and(w, predicate)).orElse(predicate) : predicate;
		if (copy instanceof Select<?> s) {
			s.where(where);
		} else if (copy instanceof Update<?> u) {
			u.where(where);
		} else if (copy instanceof Delete<?> d) {
			d.where(where);
		}
		return copy;
	}

	/** A select of the rows the delete removes. */
	public static Select<?> toSelect(CqnDelete delete) {
		return toSelect(delete, delete.where());
	}

	/** A select of the rows the update changes: its where condition, or else the keys of its entries. */
	public static Select<?> toSelect(CqnUpdate update, CdsEntity target) {
		Optional<CqnPredicate> where = update.where();
		if (where.isEmpty() && !update.entries().isEmpty()) {
			List<Map<String, Object>> keys = update.entries().stream().map(e -> DataUtils.keyValues(target, e)).toList();
			if (keys.stream().noneMatch(Map::isEmpty)) {
				where = Optional.of(CQL.or(keys.stream().<CqnPredicate>map(CQL::matching).toList()));
			}
		}
		return toSelect(update, where);
	}

	private static Select<?> toSelect(CqnStatement statement, Optional<CqnPredicate> where) {
		Select<?> select = Select.from(statement.ref());
		where.ifPresent(select::where);
		return select;
	}
}
