// Stand-in for the API this library is written against: helpers on statements (target entity, star resolution, log form).
package com.sap.cds.util;

import java.util.ArrayList;
import java.util.List;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnAnalyzer;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnParameter;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.ql.impl.Tokens;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;

public final class CqnStatementUtils {

	private CqnStatementUtils() {
	}

	/** The entity that the statement's ref leads to. */
	public static CdsEntity targetEntity(CqnStatement statement, CdsModel model) {
		return CqnAnalyzer.create(model).analyze(statement).targetEntity();
	}

	/** The type of the rows the select returns (its target entity). */
	public static CdsStructuredType rowType(CdsModel model, CqnSelect select) {
		return targetEntity(select, model);
	}

	/** The statement as JSON with literal values replaced by "***", for logs. */
	public static String anonymizeStatement(CqnStatement statement) {
		return CQL.copy(statement, new Modifier() {
			@Override
			public CqnValue literal(CqnLiteral<?> literal) {
				return CQL.val("***");
			}
		}).toJson();
	}

	/** The select, or a copy whose key placeholders (items of the positional parameter "?") are replaced by refs to the entity's keys. */
	public static CqnSelect resolveKeyPlaceholder(CdsEntity entity, CqnSelect select) {
		if (select.items().stream().noneMatch(CqnStatementUtils::isKeyPlaceholder)) {
			return select;
		}
		List<CqnSelectListItem> items = new ArrayList<>();
		select.items().forEach(i -> {
			if (isKeyPlaceholder(i)) {
				entity.keyElements().forEach(k -> items.add(CQL.get(k.getName())));
			} else {
				items.add(i);
			}
		});
		return SelectBuilder.copyShallow(select).columns(items);
	}

	private static boolean isKeyPlaceholder(CqnSelectListItem item) {
		return item.isValue() && item.asValue().value() instanceof CqnParameter p && "?".equals(p.name());
	}

	/** A copy of the select whose star (or empty select list) is replaced by the entity's elements. */
	public static CqnSelect resolveStar(CqnSelect select, CdsEntity entity) {
		SelectBuilder<?> copy = SelectBuilder.copyShallow(select);
		copy.columns(resolveStar(select.items(), select.excluding(), entity, false));
		return copy;
	}

	/** The items with the star (or an empty list) replaced by refs to the non-association elements not excluded. */
	public static List<CqnSelectListItem> resolveStar(List<CqnSelectListItem> items, List<String> excluding, CdsEntity entity,
			boolean includeAssociations) {
		List<CqnSelectListItem> result = new ArrayList<>();
		boolean star = items.isEmpty() || items.stream().anyMatch(CqnSelectListItem::isStar);
		if (star) {
			entity.elements().filter(e -> includeAssociations || !e.getType().isAssociation())
					.filter(e -> !excluding.contains(e.getName()))
					.filter(e -> items.stream().noneMatch(i -> i.isValue() && i.asValue().displayName().equals(e.getName())))
					.forEach(e -> result.add(Tokens.SelectListValue.of(CQL.get(e.getName()))));
		}
		items.stream().filter(i -> !i.isStar()).forEach(result::add);
		return result;
	}
}
