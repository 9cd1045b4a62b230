// Stand-in for the API this library is written against: resolves the path of an insert, upsert or update target into its entries.
package com.sap.cds.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sap.cds.ql.CdsDataException;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference.Segment;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnXsert;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.impl.UpdateBuilder;
import com.sap.cds.ql.impl.XsertBuilder;
import com.sap.cds.ql.cqn.CqnAnalyzer;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;

public class PathExpressionResolver {

	private final CdsModel model;

	/** The session context is taken in the caller's form; the resolution needs only the model. */
	public PathExpressionResolver(CdsModel model, Object sessionContext) {
		this.model = model;
	}

	/** A copy targeting the path's last entity, whose entries carry the foreign keys that the path gives. */
	public CqnXsert resolveXsert(CqnXsert xsert) {
		List<Map<String, Object>> entries = resolve(xsert.ref(), xsert.entries());
		CqnStructuredTypeRef target = target(xsert.ref());
		return (CqnXsert) (xsert instanceof CqnInsert ? XsertBuilder.insert(target).entries(entries).hints(xsert.hints())
				: XsertBuilder.upsert(target).entries(entries).hints(xsert.hints()));
	}

	/** A copy whose entries carry the foreign keys that the path gives; ref and where are kept. */
	public CqnUpdate resolveUpdate(CqnUpdate update) {
		UpdateBuilder<StructuredType<?>> copy = new UpdateBuilder<>(update.ref(), null);
		copy.entries(resolve(update.ref(), update.entries()));
		update.where().ifPresent(copy::where);
		copy.hints(update.hints());
		return copy;
	}

	private CqnStructuredTypeRef target(CqnStructuredTypeRef ref) {
		if (ref.size() == 1) {
			return ref;
		}
		return XsertBuilder.ref(CqnAnalyzer.create(model).analyze(ref).targetEntity().getQualifiedName());
	}

	private List<Map<String, Object>> resolve(CqnStructuredTypeRef ref, List<Map<String, Object>> entries) {
		Map<String, Object> fkValues = new LinkedHashMap<>();
		if (ref.size() > 1) {
			CdsEntity parent = model.getEntity(ref.firstSegment());
			List<? extends Segment> segments = ref.segments();
			for (int i = 1; i < segments.size(); i++) {
				CdsEntity source = parent;
				CdsElement assoc = parent.getAssociation(segments.get(i).id());
				Map<String, Object> parentKeys = filterValues(segments.get(i - 1).filter().orElse(null));
				fkValues.clear();
				new OnConditionAnalyzer(assoc, false).getFkMapping().forEach((fk, pk) -> {
					// only keys held by the target (a backlink) can be filled from the parent's filter
					if (pk.isRef() && parentKeys.containsKey(pk.asRef().lastSegment()) && !source.findElement(fk).isPresent()) {
						fkValues.put(fk, parentKeys.get(pk.asRef().lastSegment()));
					}
				});
				parent = assoc.getType().as(CdsAssociationType.class).getTarget();
			}
		}
		return entries.stream().map(e -> {
			Map<String, Object> copy = new LinkedHashMap<>(e);
			fkValues.forEach((k, v) -> {
				Object given = copy.putIfAbsent(k, v);
				if (given != null && !given.equals(v)) {
					throw new CdsDataException("Value '" + given + "' of '" + k + "' does not match the path " + ref.path());
				}
			});
			return copy;
		}).toList();
	}

	/** The element values of equality comparisons joined by and. */
	private static Map<String, Object> filterValues(CqnPredicate filter) {
		return CqnAnalyzer.equalityValues(filter);
	}
}
