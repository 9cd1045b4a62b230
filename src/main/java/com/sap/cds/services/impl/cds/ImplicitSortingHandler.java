/*
 * Adds implicit sort items to reads on ApplicationServices before most other before-handlers, at
 * order -10700. For a select from an entity reference, it collects the effective group-by and
 * decides whether the query is aggregate-only. It then replaces the statement with a copy
 * rewritten by OrderByModifier. That modifier appends default-order annotation items and the sort
 * items of a view's defining query when there is no group-by. When a limit is present, it also
 * appends key elements, or group-by references if there is a group-by. Expands get the same
 * treatment with their own target and limit, but never the outer group-by.
 */
package com.sap.cds.services.impl.cds;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.cqn.transformation.CqnGroupByTransformation;
import com.sap.cds.ql.cqn.transformation.CqnTransformation;
import com.sap.cds.ql.impl.ExpressionVisitor;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.cds.CdsReadEventContext;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.utils.TargetAwareCqnModifier;
import com.sap.cds.services.utils.model.CdsAnnotations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

@ServiceName(value = "*", type = ApplicationService.class)
public class ImplicitSortingHandler implements EventHandler {

  @Before
  @HandlerOrder(-10700)
  public void implicitSorting(CdsReadEventContext context) {
    CqnSelect select = context.getCqn();
    // Only selects from an entity reference are rewritten. For any other source, the statement
    // stays as it is.
    if (select.from().isRef()) {
      // might have no GROUP BY, but some trafos still -> see lastGroupByTransformation()
      List<CqnValue> groupBy = new ArrayList<>();
      // An explicit GROUP BY takes precedence; otherwise the dimensions of the last group-by
      // transformation are used.
      if (!select.groupBy().isEmpty()) {
        groupBy.addAll(select.groupBy());
      } else if (!select.transformations().isEmpty()) {
        groupBy.addAll(lastGroupByTransformation(select.transformations()));
      }
      // For example, a select of only count(*) or of literals, or any aggregate transformation,
      // suppresses all implicit sorting of the main query.
      boolean onlyFunctions =
          selectsFunctionsOrLiteralsOnly(select.items()) || hasAggregateTransformation(select);
      CqnSelect copy =
          CQL.copy(
              select,
              new OrderByModifier(
                  context.getTarget(), onlyFunctions, groupBy, select.hasLimit()));
      // Later handlers see the rewritten copy, not the original statement.
      context.setCqn(copy);
    }
  }

  private boolean hasAggregateTransformation(CqnSelect select) {
    List<CqnTransformation> trafos = select.transformations();
    // check in reverse order
    ListIterator<CqnTransformation> iter = trafos.listIterator(trafos.size());
    while (iter.hasPrevious()) {
      CqnTransformation trafo = iter.previous();
      if (trafo.kind() == CqnTransformation.Kind.AGGREGATE) {
        return true;
      }
    }
    return false;
  }

  private List<CqnElementRef> lastGroupByTransformation(List<CqnTransformation> trafos) {
    // check in reverse order
    ListIterator<CqnTransformation> iter = trafos.listIterator(trafos.size());
    // The last group-by wins. For example, transformations [groupby(a), filter, groupby(b)] yield
    // the dimensions of groupby(b).
    while (iter.hasPrevious()) {
      CqnTransformation trafo = iter.previous();
      if (trafo.kind() == CqnTransformation.Kind.GROUPBY) {
        return ((CqnGroupByTransformation) trafo).dimensions();
      }
    }
    return List.of();
  }

  public static class OrderByModifier extends TargetAwareCqnModifier {
    /**
     * These flags describe the main query only. Modifiers created for other targets get neutral
     * values.
     */
    private boolean mainOnlyFunctions = false;
    private List<CqnValue> mainGroupBy = List.of();
    private boolean mainLimit = false;

    public OrderByModifier(
        CdsEntity target, boolean mainOnlyFunctions, List<CqnValue> mainGroupBy, boolean mainLimit) {
      super(target);
      this.mainOnlyFunctions = mainOnlyFunctions;
      this.mainGroupBy = mainGroupBy;
      this.mainLimit = mainLimit;
    }

    @Override
    protected TargetAwareCqnModifier create(CdsEntity target) {
      // Modifiers for other targets start with no group-by, no limit and onlyFunctions false, so
      // main-query settings do not leak into them.
      return new OrderByModifier(target, false, List.of(), false);
    }

    @Override
    public List<CqnSortSpecification> orderBy(List<CqnSortSpecification> orderBy) {
      return extendOrderBy(getTarget(), orderBy, mainOnlyFunctions, mainGroupBy, mainLimit);
    }

    @Override
    public CqnSelectListItem expand(CqnExpand expand) {
      CdsEntity refTarget = getRefTarget(expand.ref());
      // An expand whose target cannot be resolved is returned unchanged.
      if (refTarget != null) {
        // no group by is propagated to the nested expand
        List<CqnSortSpecification> orderBy =
            extendOrderBy(
                refTarget,
                new ArrayList<>(expand.orderBy()),
                selectsFunctionsOrLiteralsOnly(expand.items()),
                Collections.emptyList(),
                expand.hasLimit());
        return CQL.copy(expand).orderBy(orderBy);
      }

      return expand;
    }

    private List<CqnSortSpecification> extendOrderBy(
        CdsEntity target,
        List<CqnSortSpecification> orderBy,
        boolean onlyFunctions,
        List<CqnValue> groupBy,
        boolean limit) {
      // nothing to do
      if (onlyFunctions) {
        // The original list is returned untouched, including when it is empty.
        return orderBy;
      }

      Set<String> sortItems = new HashSet<>();
      // JSON forms of the existing sort values are collected so that view sort items already
      // present are not added again.
      orderBy.stream().map(si -> si.value().toJson()).forEach(sortItems::add);

      // Default order and view order are applied only when there is no group-by, since those items
      // need not be group-by columns.
      if (groupBy.isEmpty()) {
        // only without groupBy
        Object defaultOrder = CdsAnnotations.DEFAULT_ORDER.getOrDefault(target);
        handleDefaultOrderBy(defaultOrder, orderBy);

        // add sort items from the query of DB views
        target
            .query()
            .ifPresent(
                view ->
                    view.orderBy()
                        .stream()
                        .forEach(
                            o -> {
                              String json = o.value().toJson();
                              if (!sortItems.contains(json)) {
                                // Recording the JSON also prevents a sort item repeated in the
                                // view's own ORDER BY from being added twice.
                                sortItems.add(o.value().toJson());
                                // Copying with an empty Modifier yields an unchanged copy of the
                                // view's sort specification.
                                orderBy.add(ExpressionVisitor.copy(o, new Modifier() {}));
                              }
                            }));
      }

      if (limit) {
        if (groupBy.isEmpty()) {
          // Only simple-typed keys are appended, in ascending order and only if not yet sorted on.
          // For example, keys ID and name with an existing sort on name add "ID asc".
          target
              .keyElements()
              .filter(e -> e.getType().isSimple())
              .filter(e -> !contains(e.getName(), orderBy))
              .map(e -> CQL.get(e.getName()).asc())
              .forEach(orderBy::add);
        } else {
          // With a group-by, its references are appended instead. For example, group by author,
          // genre with an existing sort on genre adds "author asc".
          groupBy
              .stream()
              .flatMap(CqnValue::ofRef)
              .filter(e -> !contains(e.path(), orderBy))
              .map(v -> CQL.get(v.segments()).asc())
              .forEach(orderBy::add);
        }
      }

      return orderBy;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void handleDefaultOrderBy(Object value, List<CqnSortSpecification> orderBy) {
      // Two map forms are accepted: {"by":{"=":"x"},"desc":true} adds x DESC, and {"=":"x"} adds x
      // ASC. A list is processed element by element in order.
      if (value instanceof Map) {
        Map<?, ?> map = (Map) value;
        Object by = map.get("by");
        Object element = map.get("=");
        if (by instanceof Map) {
          Object innerElement = ((Map) by).get("=");
          if (innerElement instanceof String && !contains((String) innerElement, orderBy)) {
            CqnValue val = CQL.get((String) innerElement);
            Object desc = map.get("desc");
            CqnSortSpecification.Order order = CqnSortSpecification.Order.ASC;
            // Descending order is honored only in the "by" form, and only when desc is exactly
            // Boolean true.
            if (Boolean.TRUE.equals(desc)) {
              order = CqnSortSpecification.Order.DESC;
            }
            orderBy.add(CQL.sort(val, order));
          }
        } else if (element instanceof String && !contains((String) element, orderBy)) {
          // The plain reference form is always added ascending.
          orderBy.add(CQL.get((String) element).asc());
        }

      } else if (value instanceof List) {
        ((List) value).forEach(o -> handleDefaultOrderBy(o, orderBy));
      }
    }

    private boolean contains(String element, List<CqnSortSpecification> orderBy) {
      // Matching is by reference path only, so a sort on a function or literal never counts as
      // containing the element.
      return orderBy.stream().anyMatch(c -> refNamed(c.value(), element));
    }

    private boolean refNamed(CqnValue val, String name) {
      if (!val.isRef()) {
        return false;
      }
      return name.equals(val.asRef().path());
    }
  }

  private static boolean selectsFunctionsOrLiteralsOnly(List<CqnSelectListItem> items) {
    // An empty select list, such as select *, returns false, so implicit sorting still applies.
    return !items.isEmpty()
        && items
            .stream()
            .allMatch(
                item ->
                    item.isValue()
                        && (item.asValue().value().isFunction() || item.asValue().value().isLiteral()));
  }
}
