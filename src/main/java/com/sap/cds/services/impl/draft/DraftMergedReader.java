/*
 * Reads draft rows and active rows for one select and returns them as a single result. Each public
 * entry point passes execute an ActivesReader callback that decides how the actives are read, and
 * the drafts are read first so the callback can use them. Without ordering or paging the two
 * results are simply concatenated. Otherwise the drafts are read unpaged and the actives with
 * narrowed bounds, both lists are merged by the select's sort order, and the page is cut from the
 * merged rows. The inline counts of both reads are summed.
 */
package com.sap.cds.services.impl.draft;

import com.sap.cds.Result;
import com.sap.cds.ResultBuilder;
import com.sap.cds.Row;
import com.sap.cds.impl.localized.LocaleUtils;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.ql.impl.SelectListValueBuilder;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.util.CqnStatementUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Reads the merged set of drafts and actives.
 */
class DraftMergedReader {

    /**
     * Alias prefix for sort values that are not in the select list; columns with this prefix are
     * added to the query only for sorting and are stripped from the returned rows.
     */
    private static final String ADDED_COLUMN_PREFIX = "ADDED_FOR_DRAFT_SORTING_";

    private final EventContext context;
    private final DraftActivesReader activesReader;
    private final LocaleUtils localeUtils;

    public static DraftMergedReader create(EventContext context) {
        return new DraftMergedReader(context);
    }

    private DraftMergedReader(EventContext context) {
        this.context = context;
        this.activesReader = DraftActivesReader.create(context);
        // The collation setting decides, per element, whether string sort values are compared with
        // a locale collator in sortResults.
        this.localeUtils = new LocaleUtils(context.getModel(), context.getCdsRuntime().getEnvironment().getCdsProperties().getSql().getCollate());
    }

    /**
     * Replaces the select's ref and where with the remaining ones. It then reads the actives
     * restricted by remainingWhere and by the negation of activesReader.matchingKeys over the
     * drafts that were read.
     */
    public Result allScenario(CqnSelect select, Map<String, Object> cqnNamedValues, CqnPredicate remainingWhere, CqnStructuredTypeRef remainingRef) {
        CqnSelect sanitized = CQL.copy(select, new AllScenarioSanitizer(remainingWhere, remainingRef));
        return execute(sanitized, cqnNamedValues, (activeSelect, activeValues, inactiveSelect, inactiveResult) -> {

            Result inactives = inactiveResult;
            if (!inactiveSelect.items().isEmpty() && inactiveSelect.items().stream().noneMatch(CqnSelectListItem::isStar)) {
                // the keys of the inactives are needed to exclude their actives

                String[] keys = DraftActivesReader.keys(context.getTarget()).toArray(new String[0]);

                // Paths of the explicitly selected refs; select items that are not refs contribute
                // no path.
                Set<String> items = inactiveSelect.items().stream().flatMap(CqnSelectListItem::ofRef).map(CqnReference::path).collect(Collectors.toSet());
                boolean keysSelected = Stream.of(keys).allMatch(items::contains);
                if (!keysSelected) {
                    // When any key column is missing, the drafts are read again with only the key
                    // columns and the same filter, so the key predicate can be built from them.
                    CqnSelect inactivesKeys = Select.copy(inactiveSelect).columns(keys);
                    inactives = DraftServiceImpl.downcast(context.getService()).readDraft(inactivesKeys, activeValues);
                }
            }

            // This where replaces the active select's own where, which AllScenarioSanitizer
            // already set to remainingWhere.
            return activesReader.allActives(activeSelect, activeValues, CQL.and(remainingWhere, CQL.not(activesReader.matchingKeys(inactives))), activeSelect.ref());

        });
    }

    public Result mergedSanitized(CqnSelect select, Map<String, Object> cqnNamedValues) {
        // Reads the actives with the select's own where, or TRUE when it has none; the drafts
        // passed in are not used.
        return execute(select, cqnNamedValues, (activeSelect, activeValues, inactiveSelect, inactiveResult) -> activesReader.allActives(activeSelect, activeValues, activeSelect.where().orElse(CQL.TRUE), activeSelect.ref()));
    }

    public Result merged(CqnSelect select, Map<String, Object> cqnNamedValues) {
        // Hands the active select to the service's readActive unchanged; the drafts read by
        // execute do not filter the actives here.
        return execute(select, cqnNamedValues, (activeSelect, activeValues, inactiveSelect, inactiveResult) -> DraftServiceImpl.downcast(context.getService()).readActive(activeSelect, activeValues));
    }

    /**
     * Reads the actives for {@link DraftMergedReader#execute}, given the select for the actives,
     * the select used for the inactives and the already read inactives.
     */
    @FunctionalInterface
    private interface ActivesReader {

        /**
         * activeSelect may carry adjusted paging. inactiveSelect is the unpaged draft select in
         * the ordered path and the original select in the simple path.
         */
        Result read(CqnSelect activeSelect, Map<String, Object> activeValues, CqnSelect inactiveSelect, Result inactivesResult);
    }

    /**
     * Replaces the ref and the where of the copied select wholesale, discarding the originals.
     */
    private static class AllScenarioSanitizer implements Modifier {
        private final CqnPredicate remainingWhere;
        private final CqnStructuredTypeRef remainingRef;

        public AllScenarioSanitizer(CqnPredicate remainingWhere, CqnStructuredTypeRef remainingRef) {
            this.remainingWhere = remainingWhere;
            this.remainingRef = remainingRef;
        }

        @Override
        public CqnStructuredTypeRef ref(CqnStructuredTypeRef ref) {
            return remainingRef;
        }

        @Override
        public CqnPredicate where(Predicate where) {
            return remainingWhere;
        }
    }

    private Result execute(CqnSelect select, Map<String, Object> cqnNamedValues, ActivesReader activesReader) {
        // Ordering or paging requires the merge in executeOrderedAndPaged; otherwise concatenation
        // is enough.
        if (select.orderBy().isEmpty() && !select.hasLimit()) {
            return executeSimple(select, cqnNamedValues, activesReader);
        } else {
            return executeOrderedAndPaged(select, cqnNamedValues, activesReader);
        }
    }

    private Result executeSimple(CqnSelect select, Map<String, Object> cqnNamedValues, ActivesReader activesReader) {
        Result resultInactive = DraftServiceImpl.downcast(context.getService()).readDraft(select, cqnNamedValues);
        Result resultActive = activesReader.read(select, cqnNamedValues, select, resultInactive);

        List<Row> merged = new ArrayList<>();
        // Actives come first, followed by drafts, with no sorting; the row type is taken from the
        // actives.
        resultActive.stream().forEach(merged::add);
        resultInactive.stream().forEach(merged::add);

        return ResultBuilder.selectedRows(merged).inlineCount(calcInlineCount(resultActive, resultInactive)).rowType(resultActive.rowType()).result();
    }

    private Result executeOrderedAndPaged(CqnSelect select, Map<String, Object> cqnNamedValues, ActivesReader activesReader) {
        // Computed before ensureOrderByInColumns adds helper columns, so the returned row type
        // covers only the requested columns.
        CdsStructuredType rowType = CqnStatementUtils.rowType(context.getModel(), select);

        // Mutates select in place; the shallow copies below are made afterwards, so both reads
        // include the helper columns.
        LinkedHashMap<CqnSortSpecification, String> sortSpecificationToPath = ensureOrderByInColumns(select);

        Select<?> active = SelectBuilder.copyShallow(select);
        Select<?> inactive = SelectBuilder.copyShallow(select);

        // inactives are read without paging, the paging is applied after merging
        inactive.limit(-1L, 0L);

        Result resultInactive = DraftServiceImpl.downcast(context.getService()).readDraft(inactive, cqnNamedValues);

        long skipDiff = 0L;
        // A negative top means no top and is treated as unbounded.
        long originalTop = select.top() < 0 ? Long.MAX_VALUE : select.top();
        if (select.hasLimit()) {
            // adjust bounds to minimize fetched data
            long draftsRead = resultInactive.rowCount();
            long originalSkip = select.skip();
            // Example: skip 10, top 5 and 4 drafts give newSkip 6, newTop 9 and skipDiff 4. At
            // most 4 drafts can sort before the skipped actives, so skipping 6 actives cannot lose
            // a row of the page.
            long newSkip = Math.max(0, originalSkip - draftsRead);
            // read enough actives to fill the page, even if all inactives are sorted before them.
            // skipDiff tells how many merged rows still need to be skipped afterwards.
            long newTop = Math.max(originalTop + draftsRead, originalTop);

            skipDiff = originalSkip - newSkip;

            // The Math.max in newTop keeps an unbounded top from overflowing into a negative value
            // when the draft count is added.
            active.limit(newTop, newSkip);
        }

        Result resultActive = activesReader.read(active, cqnNamedValues, inactive, resultInactive);

        List<Row> sortedRows = sortResults(resultActive, resultInactive, sortSpecificationToPath);

        if (select.hasLimit()) {
            // end index of the requested page within the merged rows
            long newEnd = Math.max(originalTop + skipDiff, originalTop);
            // only cut it off at the end, if we have enough rows
            long end = Math.min(newEnd, sortedRows.size());
            // Continuing the example, 4 drafts plus 9 actives give 13 merged rows, and subList(4,
            // 9) returns the 5 requested rows.
            sortedRows = sortedRows.subList((int) skipDiff, (int) end);
        }

        // The rows are edited in place to remove the helper columns.
        if (sortSpecificationToPath.values().stream().anyMatch(v -> v.startsWith(ADDED_COLUMN_PREFIX))) {
            // columns added only for sorting were not requested, so don't return them
            sortedRows.forEach(row -> row.keySet().removeIf(k -> k.startsWith(ADDED_COLUMN_PREFIX)));
        }

        // The row type comes from the original select, not from either read.
        return ResultBuilder.selectedRows(sortedRows).inlineCount(calcInlineCount(resultActive, resultInactive)).rowType(rowType).result();
    }

    private LinkedHashMap<CqnSortSpecification, String> ensureOrderByInColumns(CqnSelect select) {
        // Maps each selected ref path, with star resolved against the target, to its display name;
        // on duplicate paths the later column wins.
        Map<String, String> selectColumnsToSearchableNames = CqnStatementUtils.resolveStar(select, context.getTarget()).items().stream()
                .flatMap(CqnSelectListItem::ofRef)
                .collect(Collectors.toMap(CqnReference::path, CqnSelectListValue::displayName, (a, b) -> b));

        LinkedHashMap<CqnSortSpecification, String> pathLookup = new LinkedHashMap<>(select.orderBy().size());
        List<CqnSelectListItem> newItems = new ArrayList<>();

        int i = 0;
        for (CqnSortSpecification sortSpec : select.orderBy()) {
            CqnValue val = sortSpec.value();
            // sort values not in the select list are added as extra columns
            String displayName = val.isRef() ? selectColumnsToSearchableNames.get(val.asRef().path()) : null;
            // Example: ordering by an unselected ref and then by an expression adds
            // ADDED_FOR_DRAFT_SORTING_1 and ADDED_FOR_DRAFT_SORTING_2 as aliased columns, because
            // i is incremented before use.
            if (displayName == null) {
                i++;
                displayName = ADDED_COLUMN_PREFIX + i;
                newItems.add(SelectListValueBuilder.select(val).as(displayName).build());
            }

            // The LinkedHashMap keeps the orderBy order, which is the priority order the
            // comparator walks.
            pathLookup.put(sortSpec, displayName);
        }

        if (!newItems.isEmpty()) {
            // The original columns, or a star when none were listed, go before the helper columns
            // so the requested data is still read; the cast writes the new columns into the
            // caller's select.
            newItems.addAll(0, select.items().isEmpty() ? Collections.singletonList(CQL.star()) : select.items());
            ((Select<?>) select).columns(newItems);
        }

        return pathLookup;
    }

    /**
     * Merges two lists that the queries already ordered by the same sort specification, so one
     * linear pass suffices; when one side is empty, the other is returned as read.
     */
    private List<Row> sortResults(Result active, Result inactive, LinkedHashMap<CqnSortSpecification, String> sortSpecificationToPath) {
        if (active.rowCount() == 0) {
            return inactive.list();
        } else if (inactive.rowCount() == 0) {
            return active.list();
        }

        List<Row> result = new ArrayList<>((int) (active.rowCount() + inactive.rowCount()));

        Iterator<Row> activeIter = active.iterator();
        Iterator<Row> draftIter = inactive.iterator();
        Row rActive = activeIter.hasNext() ? activeIter.next() : null;
        Row rDraft = draftIter.hasNext() ? draftIter.next() : null;
        Locale locale = context.getParameterInfo().getLocale();
        // Without a request locale, strings fall back to their natural order.
        Collator collator = locale != null ? Collator.getInstance(locale) : null;
        CdsStructuredType rowType = inactive.rowType();

        // A null row marks an exhausted source and sorts last. Within each sort spec a null value
        // sorts first ascending and last descending, and the first differing spec decides.
        Comparator<Row> cmp = (o1, o2) -> {
            if (o1 == null) {
                return 1;
            } else if (o2 == null) {
                return -1;
            }

            for (Map.Entry<CqnSortSpecification, String> entry : sortSpecificationToPath.entrySet()) {
                String item = entry.getValue();
                int orderFactor = entry.getKey().order() == CqnSortSpecification.Order.DESC ? -1 : 1;

                Object value1 = o1.getPath(item);
                Object value2 = o2.getPath(item);

                if (value1 == null && value2 == null) {
                    continue;
                } else if (value1 == null) {
                    return -orderFactor;
                } else if (value2 == null) {
                    return orderFactor;
                } else if (value1 instanceof Comparable<?> && value2 instanceof Comparable<?>) {
                    int comp;
                    // The element is looked up in the draft result's row type by the column's
                    // display name.
                    if (value1 instanceof String && value2 instanceof String && collator != null && localeUtils.requiresCollate(rowType.getElement(item))) {
                        comp = collator.compare(value1, value2);
                    } else {
                        comp = ((Comparable) value1).compareTo(value2);
                    }

                    if (comp != 0) {
                        return orderFactor * comp;
                    }
                } else {
                    // Values that are not both Comparable cannot be ordered, so the sort element
                    // is rejected.
                    throw new ErrorStatusException(CdsErrorStatuses.INVALID_SORT_ELEMENT, item, context.getTarget().getQualifiedName());
                }
            }

            // fall back to emulate default order of actives and drafts
            if (Boolean.TRUE.equals(o1.get("IsActiveEntity"))) {
                // Two actives or two drafts tie; otherwise the draft sorts before the active.
                return Boolean.TRUE.equals(o2.get("IsActiveEntity")) ? 0 : 1;
            } else {
                return Boolean.TRUE.equals(o2.get("IsActiveEntity")) ? -1 : 0;
            }
        };

        while (rActive != null || rDraft != null) {
            // A tie takes the draft, because only a positive result takes the active.
            int comparison = Objects.compare(rDraft, rActive, cmp);
            if (comparison > 0) {
                result.add(rActive);
                rActive = activeIter.hasNext() ? activeIter.next() : null;
            } else {
                result.add(rDraft);
                rDraft = draftIter.hasNext() ? draftIter.next() : null;
            }
        }

        return result;
    }

    /**
     * Example: counts 3 and -1 give 3, while -1 and -1 give -1.
     */
    private static long calcInlineCount(Result r1, Result r2) {
        if (r1.inlineCount() < 0 && r2.inlineCount() < 0) {
            // no inline count available
            return -1;
        }
        // negative inline counts are treated as zero
        return Math.max(0, r1.inlineCount()) + Math.max(0, r2.inlineCount());
    }
}
