/*
 * Rewrites a CQN query while recording the elements it reads that are annotated potentially
 * sensitive, or potentially personal when addPersonalData is set, grouped by declaring type. It
 * also adds to the select list the key columns and data-subject-ID selections needed to attribute
 * those values. Element refs are only recorded while innerCqn is true. That flag is set when a
 * structured type ref is visited and cleared once items has added the extra columns. Modifiers
 * created for nested targets are kept as children, and getSensitiveElements merges their findings.
 */
package com.sap.cds.services.impl.auditlog;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Expand;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.services.impl.utils.TargetAwareCqnModifier;
import com.sap.cds.services.utils.model.CdsAnnotations;
import com.sap.cds.util.CdsModelUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

class PersonalDataModifier extends TargetAwareCqnModifier {

	private final List<PersonalDataModifier> children = new LinkedList<>();
	/**
	 * Set by ref(CqnStructuredTypeRef) and cleared in items; gates both ref recording and column
	 * injection.
	 */
	private boolean innerCqn;
	private final boolean addPersonalData;
	private final PersonalDataCaches caches;
	/**
	 * Maps the qualified name of the declaring type to that type and its recorded refs, with at
	 * most one ref per last segment.
	 */
	private final Map<String, Pair<CdsStructuredType, List<CqnElementRef>>> sensitiveElements = new HashMap<>();

	PersonalDataModifier(CdsEntity target, boolean addPersonalData,
			PersonalDataCaches caches) {
		this(target, false, addPersonalData, caches);
	}

	private PersonalDataModifier(CdsEntity target, boolean innerCqn,
			boolean addPersonalData, PersonalDataCaches caches) {
		super(Objects.requireNonNull(target, "target must not null"));
		this.innerCqn = innerCqn;
		this.addPersonalData = addPersonalData;
		this.caches = Objects.requireNonNull(caches, "caches must not null");
	}

	@Override
	public CqnStructuredTypeRef ref(CqnStructuredTypeRef ref) {
		this.innerCqn = true;
		return ref;
	}

	@Override
	protected TargetAwareCqnModifier create(CdsEntity target) {
		// A child starts with this modifier's current innerCqn value and shares the same caches
		// and personal-data setting.
		PersonalDataModifier result = new PersonalDataModifier(target, innerCqn, addPersonalData, caches);
		children.add(result);
		return result;
	}

	@Override
	public List<CqnSelectListItem> selectAll() {
		// A star select has no individual refs, so simple and arrayed elements of the target are
		// checked directly; associations and structured elements are skipped.
		getTarget().elements().filter(element -> element.getType().isSimple() || element.getType().isArrayed()).forEach(element -> addIfSensitive(element, CQL.get(element.getName())));
		return super.selectAll();
	}

	@Override
	public CqnValue ref(CqnElementRef ref) {
		if (innerCqn) {
			// Refs that do not resolve to an element of the current target are ignored.
			CdsElement element = CdsModelUtils.element(getTarget(), ref);
			if (element != null) {
				addIfSensitive(element, ref);
			}
		}
		return ref;
	}

	private void addIfSensitive(CdsElement element, CqnElementRef ref) {
		if (CdsAnnotations.PERSONALDATA_POTENTIALLYSENSITIVE.isTrue(element)
			|| ((CdsAnnotations.PERSONALDATA_POTENTIALLYPERSONAL.isTrue(element) && addPersonalData))) {
			CdsStructuredType def = element.getDeclaringType();
			String key = def.getQualifiedName();
			if (sensitiveElements.containsKey(key)) {
				List<CqnElementRef> elementList = sensitiveElements.get(key).getRight();
				// Deduplicates by last segment. For example, after a.email is recorded, b.email on
				// the same declaring type is not added.
				Optional<CqnElementRef> elementRefOpt = elementList.stream().filter(elementRef -> elementRef.lastSegment().equals(ref.lastSegment())).findFirst();
				if (!elementRefOpt.isPresent()) {
					sensitiveElements.get(key).getRight().add(ref);
				}
			} else {
				sensitiveElements.put(key, Pair.of(def, new LinkedList<>(Arrays.asList(ref))));
			}
		}
	}

	@Override
	public List<CqnSelectListItem> items(List<CqnSelectListItem> items) {
		if (innerCqn) {
			sensitiveElements.entrySet().forEach(entry -> {
				// Only the first ref of each group sets the path. For example, address.street
				// gives segments [address, street]; dropping the last leaves [address], so the
				// keys and IDs are added as an expand of address.
				CqnElementRef ref = entry.getValue().getRight().get(0);
				LinkedList<CqnReference.Segment> segments = new LinkedList<>(ref.segments());
				segments.removeLast();
				PersonalDataMeta pdMeta = getMeta(entry.getValue().getLeft());
				// Each key column is selected under the alias given by
				// PersonalDataUtils.getKeyAlias.
				Set<CqnSelectListValue> elements = pdMeta.getKeyNames().stream()
					.map(str -> CQL.get(str).as(PersonalDataUtils.getKeyAlias(str)))
					.collect(Collectors.toSet());
				elements.addAll(getUtils(entry.getValue().getLeft()).resolveDataSubjectId());
				if (segments.isEmpty()) {
					// If segments are empty the sensitive path is not a managed association and has not nested entities
					elements.forEach(items::add);
				} else {
					items.add(expandPath(segments, elements));
				}
			});
			// Clearing the flag keeps a later items call from adding the same columns again.
			this.innerCqn = false;
		}

		return super.items(items);
	}

	/**
	 * Consumes the segment list from the front until one segment remains. For example, [a, b]
	 * becomes to(a).expand(to(b).expand(items)).
	 */
	private Expand<?> expandPath(LinkedList<CqnReference.Segment> segments,
			Set<CqnSelectListValue> items) {
		if (segments.size() == 1) {
			return CQL.to(segments).expand(items.toArray(new CqnSelectListValue[0]));
		} else {
			CqnReference.Segment segment = segments.removeFirst();
			return CQL.to(Arrays.asList(segment))
				.expand(expandPath(segments, items));
		}
	}

	Map<String, Pair<CdsStructuredType, List<CqnElementRef>>> getSensitiveElements() {
		// The copy is shallow, so the addAll below appends child refs to the same lists this
		// modifier holds, without deduplication.
		Map<String, Pair<CdsStructuredType, List<CqnElementRef>>> result = new HashMap<>(sensitiveElements);
		children.forEach(child -> {
			Map<String, Pair<CdsStructuredType, List<CqnElementRef>>> sensitiveElementsChild = child.getSensitiveElements();
			sensitiveElementsChild.entrySet().forEach(entry -> {
				if (result.containsKey(entry.getKey())) {
					result.get(entry.getKey()).getRight().addAll(entry.getValue().getRight());
				} else {
					result.put(entry.getKey(), entry.getValue());
				}
			});
		});
		return result;
	}

	private PersonalDataUtils getUtils(CdsStructuredType entity) {
		return this.caches.getUtils(entity);
	}

	private PersonalDataMeta getMeta(CdsStructuredType entity) {
		return this.caches.getMeta(entity);
	}
}
