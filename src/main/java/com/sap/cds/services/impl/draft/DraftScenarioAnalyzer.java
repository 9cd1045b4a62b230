/*
 * Classifies a CQN select into a Scenario that says which draft state it targets, and rewrites its
 * where clause and from ref so that draft-status conditions it recognised become TRUE. analyze
 * first rules out queries that need no draft handling. It then checks the statement shape with
 * StatementAnalyzer, the search and where predicates with PredicateAnalyzer, and the from ref with
 * RefAnalyzer, and merges the ref and where results. PredicateAnalyzer folds a predicate tree
 * bottom-up over two parallel stacks, one of Comparison or Scenario values and one of rebuilt
 * tokens. A shape or combination it does not recognise yields NOT_OPTIMIZABLE.
 */
package com.sap.cds.services.impl.draft;

import com.sap.cds.impl.util.Stack;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.RefBuilder;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.cqn.CqnAnalyzer;
import com.sap.cds.ql.cqn.CqnArithmeticExpression;
import com.sap.cds.ql.cqn.CqnArithmeticNegation;
import com.sap.cds.ql.cqn.CqnBetweenPredicate;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnComparisonPredicate.Operator;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnContainmentTest;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExistsSubquery;
import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnExpression;
import com.sap.cds.ql.cqn.CqnFunc;
import com.sap.cds.ql.cqn.CqnInPredicate;
import com.sap.cds.ql.cqn.CqnInline;
import com.sap.cds.ql.cqn.CqnListValue;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnMatchPredicate;
import com.sap.cds.ql.cqn.CqnNegation;
import com.sap.cds.ql.cqn.CqnNullValue;
import com.sap.cds.ql.cqn.CqnParameter;
import com.sap.cds.ql.cqn.CqnPassThroughSearchPredicate;
import com.sap.cds.ql.cqn.CqnPlain;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSearchTermPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.cqn.ResolvedSegment;
import com.sap.cds.ql.impl.Xpr;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElementDefinition;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.services.draft.Drafts;
import com.sap.cds.services.utils.DraftUtils;
import com.sap.cds.util.CdsModelUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DraftScenarioAnalyzer {

  /**
   * predicate and ref are null for the early ALL_HIDING_DRAFTS and NOT_OPTIMIZABLE results;
   * otherwise they hold the where clause and from ref, with recognised draft comparisons replaced
   * by TRUE.
   */
  public record AnalysisResult(Scenario scenario, CqnPredicate predicate, CqnStructuredTypeRef ref) {
  }

  /**
   * Checks run cheapest first and the first decisive one wins. For example, a select on a
   * non-draft entity whose from ref resolves through no draft-enabled type returns
   * ALL_HIDING_DRAFTS without any predicate analysis.
   */
  public static AnalysisResult analyze(CqnSelect query, CdsEntity entity, CdsModel model) {
    if (isAnalyticalQueryOnActives(query) || !referencesDrafts(query, entity, model)) {
      return new AnalysisResult(Scenario.ALL_HIDING_DRAFTS, null, null);
    }

    // An absent search leaves the analyzer's stacks empty, so getComparison yields OTHER and the
    // search does not block. A search that counts as draft-related gives DRAFT_RELATED and falls
    // to NOT_OPTIMIZABLE.
    if (query.groupBy().isEmpty()
        && query.having().isEmpty()
        && StatementAnalyzer.analyze(query, entity).isOptimizable()
        && PredicateAnalyzer.analyze(query.search()).getComparison() == Comparison.OTHER) {

      CqnStructuredTypeRef ref = query.ref();
      RefAnalyzer refAnalyzer = RefAnalyzer.analyze(ref, model);
      PredicateAnalyzer whereAnalyzer = PredicateAnalyzer.analyze(query.where());
      // The original ref is passed because mergeScenarios inspects its last segment, which
      // RefAnalyzer may have dropped from the rewritten ref.
      Scenario scenario = mergeScenarios(refAnalyzer.getScenario(), whereAnalyzer.getScenario(), ref);
      return new AnalysisResult(scenario, whereAnalyzer.getPredicate(), refAnalyzer.getRemainingRef());
    } else {
      return new AnalysisResult(Scenario.NOT_OPTIMIZABLE, null, null);
    }
  }

  /**
   * A from that is not a plain ref counts as analytical and is treated as reading actives. With
   * transformations, only a single-segment ref without a filter qualifies: Books does, but
   * Authors(ID=1)/books does not.
   */
  private static boolean isAnalyticalQueryOnActives(CqnSelect query) {
    if (!query.from().isRef()) {
      return true;
    }

    if (query.transformations().isEmpty()) {
      return false;
    }

    CqnStructuredTypeRef ref = query.from().asRef();
    return ref.size() == 1 && !ref.rootSegment().filter().isPresent();
  }

  private static boolean referencesDrafts(CqnSelect query, CdsEntity entity, CdsModel model) {
    if (DraftUtils.isDraftEnabled(entity) || entity.getName().equals("DraftAdministrativeData")) {
      return true;
    }
    // The target itself is not draft-enabled, so each resolved segment of the from ref is checked,
    // because a path may pass through a draft-enabled entity.
    Iterator<ResolvedSegment> resolvedSegments = CqnAnalyzer.create(model).analyze(query.ref()).iterator();
    while (resolvedSegments.hasNext()) {
      if (DraftUtils.isDraftEnabled(resolvedSegments.next().type())) {
        return true;
      }
    }
    return false;
  }

  /**
   * If the ref leaves the draft state open (OTHER), the where clause decides alone. Otherwise
   * where must agree with the ref or be OTHER, and any conflict such as ref ALL_HIDING_DRAFTS with
   * where OWN_DRAFT gives NOT_OPTIMIZABLE.
   */
  private static Scenario mergeScenarios(Scenario refScenario, Scenario whereScenario, CqnStructuredTypeRef ref) {
    Scenario scenario;
    if (refScenario == Scenario.OTHER) {
      scenario = whereScenario;
    } else if ((refScenario == Scenario.ALL_HIDING_DRAFTS
        && (whereScenario == Scenario.ALL_HIDING_DRAFTS || whereScenario == Scenario.OTHER)) || (refScenario == Scenario.OWN_DRAFT
        && (whereScenario == Scenario.OWN_DRAFT || whereScenario == Scenario.OTHER))) {

      // The last segment can change the result: Books(IsActiveEntity=false)/SiblingEntity starts
      // as OWN_DRAFT and becomes ALL_HIDING_DRAFTS. DraftAdministrativeData reached from an active
      // entity becomes DRAFT_ADMINISTRATIVE_DATA_VIA_ACTIVE.
      String lastSegment = ref.lastSegment();
      if (lastSegment.equals("SiblingEntity")) {
        scenario = refScenario == Scenario.OWN_DRAFT ? Scenario.ALL_HIDING_DRAFTS : Scenario.OWN_DRAFT;
      } else if (lastSegment.equals("DraftAdministrativeData")) {
        scenario = refScenario == Scenario.OWN_DRAFT ? Scenario.OWN_DRAFT : Scenario.DRAFT_ADMINISTRATIVE_DATA_VIA_ACTIVE;
      } else {
        scenario = refScenario;
      }
    } else {
      scenario = Scenario.NOT_OPTIMIZABLE;
    }
    return scenario;
  }

  /**
   * Visits the whole select and clears a single optimizable flag; every visit is guarded by it, so
   * once false it stays false.
   */
  private static class StatementAnalyzer implements CqnVisitor {

    /**
     * Analyzes whether the structure of a given statement (refs, select list, order by, expands) allows the
     * optimization.
     */
    private static StatementAnalyzer analyze(CqnSelect query, CdsEntity entity) {
      StatementAnalyzer v = new StatementAnalyzer(entity, false);
      query.accept(v);
      return v;
    }

    private final CdsEntity entity;
    /**
     * Key names let the select-list check reject an alias that would shadow a key.
     */
    private final Set<String> keyNames;
    private boolean optimizable = true;
    /**
     * Switches the ref rules to those for the target of an expand.
     */
    private final boolean forExpand;

    public StatementAnalyzer(CdsEntity entity, boolean forExpand) {
      this.entity = entity;
      this.keyNames = entity.keyElements().map(CdsElementDefinition::getName).collect(Collectors.toSet());
      this.forExpand = forExpand;
    }

    public boolean isOptimizable() {
      return optimizable;
    }

    @Override
    public void visit(CqnStructuredTypeRef node) {
      // For the main query, SiblingEntity may appear only as the last segment, so
      // Books/SiblingEntity/author is rejected. An expand ref must be a single segment without a
      // filter and must not be SiblingEntity.
      if (optimizable) {
        boolean hasSiblingEntitySegment = !forExpand && node.segments().subList(0, node.size() - 1).stream()
            .anyMatch(s -> s.id().equals("SiblingEntity"));
        boolean forExpandInvalidSegments = forExpand
            && (node.size() != 1 || node.rootSegment().filter().isPresent() || node.rootSegment().id().equals("SiblingEntity"));
        if (hasSiblingEntitySegment || forExpandInvalidSegments) {
          optimizable = false;
        }
      }
    }

    @Override
    public void visit(CqnSortSpecification node) {
      // ofRef streams the refs inside the sort value; a ref whose whole path is IsActiveEntity
      // passes, and any other ref with a draft element in any segment rejects the statement.
      if (optimizable) {
        // in order by we allow referencing IsActiveEntity
        optimizable &= node.value().ofRef()
            .filter(r -> !r.path().equals(PredicateAnalyzer.IS_ACTIVE_ENTITY))
            .noneMatch(DraftScenarioAnalyzer::containsDraftElements);
      }
    }

    @Override
    public void visit(CqnSelectListValue node) {
      // A single-segment ref to a draft element is allowed, but a multi-segment ref with one is
      // not. For functions only direct argument refs are inspected; other values are scanned
      // through their tokens.
      if (optimizable) {
        CqnValue value = node.value();
        String targetPath = null;
        if (value.isRef()) {
          CqnElementRef ref = value.asRef();
          if (ref.size() > 1 && containsDraftElements(ref)) {
            optimizable = false;
          } else {
            targetPath = ref.path();
          }
        } else if (value.isFunction()) {
          if (value.asFunction().args().stream().flatMap(v -> v.ofRef()).anyMatch(DraftScenarioAnalyzer::containsDraftElements)) {
            optimizable = false;
          }
        } else {
          if (refsOf(value).anyMatch(DraftScenarioAnalyzer::containsDraftElements)) {
            optimizable = false;
          }
        }

        // An alias equal to the path is harmless. Aliasing any column to a key name, or renaming a
        // draft element (for example IsActiveEntity as active), rejects the statement.
        if (optimizable && node.alias().isPresent() && !node.alias().get().equals(targetPath)) {
          if (keyNames.contains(node.alias().get()) || (targetPath != null && Drafts.ELEMENTS.contains(targetPath))) {
            optimizable = false;
          }
        }
      }
    }

    @Override
    public void visit(CqnExpand expand) {
      if (optimizable) {
        // A star expand is rejected outright. Otherwise a fresh analyzer in expand mode checks the
        // ref, items and order by of the target entity reached via the expand path, and its
        // verdict replaces this one.
        if (expand.ref().path().equals("*")) {
          optimizable = false;
        } else {
          StatementAnalyzer analyzer = new StatementAnalyzer(CdsModelUtils.entity(entity, expand.ref().segments()), true);
          expand.ref().accept(analyzer);
          expand.items().forEach(i -> i.accept(analyzer));
          expand.orderBy().forEach(o -> o.accept(analyzer));
          this.optimizable = analyzer.isOptimizable();
        }
      }
    }

    /**
     * Inline paths are never optimizable.
     */
    @Override
    public void visit(CqnInline node) {
      optimizable = false;
    }

    private Stream<CqnElementRef> refsOf(CqnToken token) {
      // Only element refs that appear directly among the token's tokens are returned.
      return token.tokens().filter(CqnElementRef.class::isInstance).map(CqnElementRef.class::cast);
    }

  }

  public enum Scenario {
    /**
     * The query does not contain any restriction regarding the draft status and
     * thus matches both the active entity as well as a draft entity.
     */
    ALL,
    /**
     * The query matches only active entities.
     */
    ALL_HIDING_DRAFTS,
    /**
     * The query matches only active records which have no associated draft.
     */
    UNCHANGED,
    /**
     * The query matches only the user's own drafts.
     */
    OWN_DRAFT,
    /**
     * The query matches only active records which have an associated draft from another user.
     */
    LOCKED_BY_ANOTHER_USER,
    /**
     * The query matches only active records which have an associated draft from another user and the active entity
     * contains unsaved changes.
     */
    UNSAVED_CHANGES_BY_ANOTHER_USER,
    /**
     * The query is on {@code DraftAdministrativeData} via an active entity.
     */
    DRAFT_ADMINISTRATIVE_DATA_VIA_ACTIVE,
    /**
     * The query is not restricted on the draft status but on other things, e.g. it operates on a document.
     */
    OTHER,
    /**
     * The query is not optimizable.
     */
    NOT_OPTIMIZABLE
  }

  /**
   * Intermediate results for single comparisons; visit(CqnConnectivePredicate) combines them into
   * Scenario values, and both kinds share one Object stack.
   */
  private static enum Comparison {
    /**
     * The query matches only active entities.
     */
    IS_ACTIVE_ENTITY_EQ_TRUE,

    /**
     * The query matches only draft entities.
     */
    IS_ACTIVE_ENTITY_EQ_FALSE,

    /**
     * The query is restricted to records which have no sibling entity.
     */
    SIBLING_ENTITY_IS_ACTIVE_ENTITY_EQ_NULL,

    /**
     * Restricts the query to draft-free active records.
     */
    HAS_DRAFT_ENTITY_EQ_FALSE,

    /**
     * Restricts {@code DraftAdministrativeData.InProcessByUser} to be empty.
     */
    DRAFT_ADMINISTRATIVE_DATA_IN_PROCESS_BY_USER_EQ_EMPTY,

    /**
     * Restricts {@code DraftAdministrativeData.InProcessByUser} to be non-empty.
     */
    DRAFT_ADMINISTRATIVE_DATA_IN_PROCESS_BY_USER_NE_EMPTY,

    /**
     * Restricts {@code DraftAdministrativeData.InProcessByUser} to be not null.
     */
    DRAFT_ADMINISTRATIVE_DATA_IN_PROCESS_BY_USER_NE_NULL,

    /**
     * The predicate is draft-related but not a legal comparison
     */
    DRAFT_RELATED,

    /**
     * The predicate is not draft-related.
     */
    OTHER
  }

  /**
   * Each visit pops the stack entries of its operands and pushes one entry for itself, so it
   * depends on operands being visited before their parent. After a whole predicate, each stack
   * holds exactly one entry.
   */
  private static class PredicateAnalyzer implements CqnVisitor {

    /**
     * Matched against the full path of an element ref, so a path with more segments never matches
     * these.
     */
    private static final String IS_ACTIVE_ENTITY = "IsActiveEntity";
    private static final String SIBLING_ENTITY_IS_ACTIVE_ENTITY = "SiblingEntity.IsActiveEntity";
    private static final String HAS_DRAFT_ENTITY = "HasDraftEntity";
    private static final String DRAFT_ADMINISTRATIVE_DATA_IN_PROCESS_BY_USER = "DraftAdministrativeData.InProcessByUser";

    /**
     * Analyzes the given predicate, if present. The results are available via the getters of the returned analyzer.
     */
    private static PredicateAnalyzer analyze(Optional<CqnPredicate> predicate) {
      // A fresh analyzer per predicate, since the stacks are consumed by the getters.
      PredicateAnalyzer analyzer = new PredicateAnalyzer();
      predicate.ifPresent(p -> p.accept(analyzer));
      return analyzer;
    }

    /**
     * Holds Comparison values and, after connectives, Scenario values; predicateStack mirrors it
     * entry for entry.
     */
    private final Stack<Object> scenarioStack = new Stack<>();
    private final Stack<CqnToken> predicateStack = new Stack<>();

    /**
     * Consumes the stack through getComparison, so a second call returns OTHER. Comparisons other
     * than the three mapped ones, for example DRAFT_RELATED or a lone
     * SIBLING_ENTITY_IS_ACTIVE_ENTITY_EQ_NULL, map to NOT_OPTIMIZABLE.
     */
    public Scenario getScenario() {
      Object comparison = getComparison();
      if (comparison == Comparison.IS_ACTIVE_ENTITY_EQ_TRUE) {
        comparison = Scenario.ALL_HIDING_DRAFTS;
      } else if (comparison == Comparison.IS_ACTIVE_ENTITY_EQ_FALSE) {
        comparison = Scenario.OWN_DRAFT;
      } else if (comparison == Comparison.OTHER) {
        comparison = Scenario.OTHER;
      }
      return comparison instanceof Scenario scenario ? scenario : Scenario.NOT_OPTIMIZABLE;
    }

    public CqnPredicate getPredicate() {
      // An empty stack, as for an absent predicate, or a root token that is not a predicate gives
      // TRUE.
      CqnToken token = predicateStack.size() == 1 ? predicateStack.pop() : CQL.TRUE;
      return token instanceof CqnPredicate predicate ? predicate : CQL.TRUE;
    }

    private Object getComparison() {
      // Pops, so the result can be read only once; an empty stack counts as no restriction.
      return scenarioStack.size() == 1 ? scenarioStack.pop() : Comparison.OTHER;
    }

    @Override
    public void visit(CqnComparisonPredicate c) {
      // The default comes from the two operands: OTHER only if both are OTHER. A ref to a draft
      // element therefore leaves DRAFT_RELATED unless a pattern below matches.
      Object comparison = comparisonType(scenarioStack.pop(2));

      // The left side is preferred; for literal = ref, the path is taken from the right.
      String targetPath = c.left().isRef() ? c.left().asRef().path() : (c.right().isRef() ? c.right().asRef().path() : null);
      if (targetPath != null) {
        boolean sideContainsNull = c.left().isNullValue() || c.right().isNullValue();
        Object sideValue = c.left().isLiteral() ? c.left().asLiteral().value() : (c.right().isLiteral() ? c.right().asLiteral().value() : null);
        // A pattern needs a null or non-null literal on one side, so a comparison against a
        // parameter or another ref keeps its default.
        if (sideContainsNull || sideValue != null) {
          Operator op = c.operator();
          if (targetPath.equals(IS_ACTIVE_ENTITY) && (op == Operator.IS || op == Operator.EQ)) {
            // IsActiveEntity = 'x' matches neither branch and stays DRAFT_RELATED.
            if (Boolean.TRUE.equals(sideValue)) {
              comparison = Comparison.IS_ACTIVE_ENTITY_EQ_TRUE;
            } else if (Boolean.FALSE.equals(sideValue)) {
              comparison = Comparison.IS_ACTIVE_ENTITY_EQ_FALSE;
            }
          } else if (targetPath.equals(SIBLING_ENTITY_IS_ACTIVE_ENTITY) && op == Operator.IS && sideContainsNull) {
            comparison = Comparison.SIBLING_ENTITY_IS_ACTIVE_ENTITY_EQ_NULL;
          } else if (targetPath.equals(HAS_DRAFT_ENTITY) && (op == Operator.IS || op == Operator.EQ) && Boolean.FALSE.equals(sideValue)) {
            comparison = Comparison.HAS_DRAFT_ENTITY_EQ_FALSE;
          } else if (targetPath.equals(DRAFT_ADMINISTRATIVE_DATA_IN_PROCESS_BY_USER)) {
            if ("".equals(sideValue)) {
              if (op == Operator.IS || op == Operator.EQ) {
                comparison = Comparison.DRAFT_ADMINISTRATIVE_DATA_IN_PROCESS_BY_USER_EQ_EMPTY;
              } else if (op == Operator.IS_NOT || op == Operator.NE) {
                comparison = Comparison.DRAFT_ADMINISTRATIVE_DATA_IN_PROCESS_BY_USER_NE_EMPTY;
              }
            } else if (op == Operator.IS_NOT && sideContainsNull) {
              comparison = Comparison.DRAFT_ADMINISTRATIVE_DATA_IN_PROCESS_BY_USER_NE_NULL;
            }
          }
        }
      }

      // Recognised comparisons are replaced by TRUE in the rebuilt predicate, while OTHER and
      // DRAFT_RELATED ones are kept unchanged.
      scenarioStack.push(comparison);
      predicateStack.pop(2);
      if (comparison == Comparison.OTHER || comparison == Comparison.DRAFT_RELATED) {
        predicateStack.push(c);
      } else {
        predicateStack.push(CQL.TRUE);
      }
    }

    @Override
    public void visit(CqnConnectivePredicate connective) {
      // The set merges duplicates, so IsActiveEntity = true and IsActiveEntity = true counts as
      // one entry. Under AND, OTHER entries are dropped, so IsActiveEntity = true and title = 'x'
      // leaves only IS_ACTIVE_ENTITY_EQ_TRUE.
      Set<Object> comparisons = new HashSet<>(scenarioStack.pop(connective.predicates().size()));
      if (connective.operator() == CqnConnectivePredicate.Operator.AND) {
        comparisons.remove(Comparison.OTHER);
      }
      // Under OR no entry is dropped, so this matches only an OR of exactly these two kinds, which
      // gives ALL.
      if (comparisons.size() == 2 && connective.operator() == CqnConnectivePredicate.Operator.OR && comparisons.contains(Comparison.IS_ACTIVE_ENTITY_EQ_FALSE)
          && comparisons.contains(Comparison.SIBLING_ENTITY_IS_ACTIVE_ENTITY_EQ_NULL)) {
        scenarioStack.push(Scenario.ALL);
      } else if (comparisons.size() == 2 && connective.operator() == CqnConnectivePredicate.Operator.AND && comparisons.contains(Comparison.IS_ACTIVE_ENTITY_EQ_TRUE)
          && comparisons.contains(Comparison.HAS_DRAFT_ENTITY_EQ_FALSE)) {
        scenarioStack.push(Scenario.UNCHANGED);
      } else if (comparisons.size() == 3 && connective.operator() == CqnConnectivePredicate.Operator.AND && comparisons.contains(Comparison.IS_ACTIVE_ENTITY_EQ_TRUE)
          && comparisons.contains(Comparison.SIBLING_ENTITY_IS_ACTIVE_ENTITY_EQ_NULL)
          && comparisons.contains(Comparison.DRAFT_ADMINISTRATIVE_DATA_IN_PROCESS_BY_USER_EQ_EMPTY)) {

        scenarioStack.push(Scenario.UNSAVED_CHANGES_BY_ANOTHER_USER);
      } else if (comparisons.size() == 4 && connective.operator() == CqnConnectivePredicate.Operator.AND && comparisons.contains(Comparison.IS_ACTIVE_ENTITY_EQ_TRUE)
          && comparisons.contains(Comparison.SIBLING_ENTITY_IS_ACTIVE_ENTITY_EQ_NULL)
          && comparisons.contains(Comparison.DRAFT_ADMINISTRATIVE_DATA_IN_PROCESS_BY_USER_NE_EMPTY)
          && comparisons.contains(Comparison.DRAFT_ADMINISTRATIVE_DATA_IN_PROCESS_BY_USER_NE_NULL)) {
        scenarioStack.push(Scenario.LOCKED_BY_ANOTHER_USER);
      } else if (comparisons.size() == 1 && connective.operator() == CqnConnectivePredicate.Operator.AND
          && (comparisons.iterator().next() instanceof Scenario || comparisons.contains(Comparison.IS_ACTIVE_ENTITY_EQ_TRUE)
              || comparisons.contains(Comparison.IS_ACTIVE_ENTITY_EQ_FALSE))) {
        scenarioStack.push(comparisons.iterator().next());
      } else {
        // Any other mix becomes DRAFT_RELATED unless every entry is OTHER; an AND of only OTHER
        // terms leaves an empty set, which also gives OTHER. For example, IsActiveEntity = true or
        // title = 'x' gives DRAFT_RELATED.
        scenarioStack.push(comparisonType(comparisons));
      }

      List<CqnToken> predicateTokens = predicateStack.pop(connective.predicates().size());
      // The connective is rebuilt from the rebuilt operands, so recognised comparisons inside it
      // appear as TRUE; each operand token is cast to a predicate.
      predicateStack.push(CQL.connect(connective.operator(), predicateTokens.stream().map(t -> (CqnPredicate) t).toList()));
    }

    @Override
    public void visit(CqnElementRef ref) {
      // A ref is draft-related if any of its segments names a draft element.
      if (containsDraftElements(ref)) {
        scenarioStack.push(Comparison.DRAFT_RELATED);
      } else {
        scenarioStack.push(Comparison.OTHER);
      }
      predicateStack.push(ref);
    }

    @Override
    public void visit(CqnPlain plain) {
      // Plain text cannot be inspected, so it is counted as draft-related.
      scenarioStack.push(Comparison.DRAFT_RELATED);
      predicateStack.push(plain);
    }

    @Override
    public void visit(CqnParameter param) {
      // Parameters, literals, nulls, exists subqueries, match and search predicates count as OTHER
      // and are kept unchanged.
      pushOther(param);
    }

    @Override
    public void visit(CqnLiteral<?> literal) {
      pushOther(literal);
    }

    @Override
    public void visit(CqnNullValue nil) {
      pushOther(nil);
    }

    @Override
    public void visit(CqnExistsSubquery exists) {
      pushOther(exists);
    }

    @Override
    public void visit(CqnMatchPredicate match) {
      pushOther(match);
    }

    @Override
    public void visit(CqnFunc func) {
      // One stack entry is popped per function argument.
      popPush(func.args().size(), func);
    }

    @Override
    public void visit(CqnListValue list) {
      popPush(list.size(), list);
    }

    @Override
    public void visit(CqnSearchTermPredicate search) {
      pushOther(search);
    }

    @Override
    public void visit(CqnPassThroughSearchPredicate search) {
      pushOther(search);
    }

    @Override
    public void visit(CqnContainmentTest ct) {
      popPush(2, ct);
    }

    @Override
    public void visit(CqnInPredicate in) {
      popPush(2, in);
    }

    @Override
    public void visit(CqnArithmeticExpression node) {
      popPush(2, node);
    }

    @Override
    public void visit(CqnArithmeticNegation node) {
      popPush(1, node);
    }

    @Override
    public void visit(CqnNegation node) {
      popPush(1, node);
    }

    @Override
    public void visit(CqnExpression exp) {
      // The operand count is taken from the Xpr implementation.
      popPush(((Xpr) exp).size(), exp);
    }

    @Override
    public void visit(CqnBetweenPredicate node) {
      // Three operands: the value and both bounds.
      popPush(3, node);
    }

    private Object comparisonType(Collection<Object> comparisons) {
      // allMatch is true on an empty collection, so no entries gives OTHER.
      return comparisons.stream().allMatch(Comparison.OTHER::equals) ? Comparison.OTHER : Comparison.DRAFT_RELATED;
    }

    private void pushOther(CqnToken t) {
      scenarioStack.push(Comparison.OTHER);
      predicateStack.push(t);
    }

    /**
     * The composite keeps its own token rather than a rebuilt one, and any recognised operand
     * turns it into DRAFT_RELATED; not (IsActiveEntity = true) is therefore NOT_OPTIMIZABLE.
     */
    private void popPush(int pop, CqnToken token) {
      scenarioStack.push(comparisonType(scenarioStack.pop(pop)));
      predicateStack.pop(pop);
      predicateStack.push(token);
    }

  }

  private static boolean containsDraftElements(CqnElementRef ref) {
    // Every segment is checked, not only the last.
    return ref.segments().stream().map(CqnReference.Segment::id).anyMatch(Drafts.ELEMENTS::contains);
  }

  /**
   * Walks the from ref segment by segment, tracking whether each reached type is draft-enabled and
   * whether each filter keeps the running scenario consistent.
   */
  private static class RefAnalyzer {

    public static RefAnalyzer analyze(CqnStructuredTypeRef ref, CdsModel model) {
      RefAnalyzer analyzer = new RefAnalyzer(ref, model);
      analyzer.analyze();
      return analyzer;
    }

    private final CdsModel model;
    private CqnStructuredTypeRef remainingRef;
    /**
     * Stays at this default if the walk hits a step it cannot accept.
     */
    private Scenario scenario = Scenario.NOT_OPTIMIZABLE;

    private RefAnalyzer(CqnStructuredTypeRef ref, CdsModel model) {
      this.model = model;
      this.remainingRef = ref;
    }

    public Scenario getScenario() {
      return scenario;
    }

    public CqnStructuredTypeRef getRemainingRef() {
      return remainingRef;
    }

    private void analyze() {

      // Works on a copy, so filters are rewritten there; on early rejection remainingRef stays the
      // original ref.
      RefBuilder<StructuredTypeRef> newRef = CQL.copy(remainingRef);

      PredicateAnalyzer rootAnalyzer = PredicateAnalyzer.analyze(newRef.rootSegment().filter());

      Scenario scenario = rootAnalyzer.getScenario();
      CdsStructuredType currentType = model.getEntity(newRef.rootSegment().id());
      boolean currentIsDraft = DraftUtils.isDraftEnabled(currentType);

      // The walk runs only if the root filter fixes the draft state or the root is not
      // draft-enabled. Otherwise, for example a draft-enabled root without an IsActiveEntity
      // filter, the root scenario is stored and the copy keeps its filters.
      if (scenario == Scenario.ALL_HIDING_DRAFTS || scenario == Scenario.OWN_DRAFT || !currentIsDraft) {
        newRef.rootSegment().filter(rootAnalyzer.getPredicate());

        int endIndex = newRef.segments().size();
        // A trailing SiblingEntity is removed from the rewritten ref. A trailing
        // DraftAdministrativeData is kept but skipped by the loop; mergeScenarios handles both
        // cases.
        if (newRef.targetSegment().id().equals("SiblingEntity")) {
          newRef.segments().remove(--endIndex);
        } else if (newRef.targetSegment().id().equals("DraftAdministrativeData")) {
          --endIndex;
        }

        CdsStructuredType parentType = currentType;
        boolean parentIsDraft = currentIsDraft;
        // Index 0 is the root, already analysed above.
        for (int i = 1; i < endIndex; i++) {
          RefBuilder.RefSegment segment = newRef.segments().get(i);
          currentType = parentType.getTargetOf(segment.id());
          // A non-entity target such as a structured element inherits the parent's draft status.
          currentIsDraft = currentType instanceof CdsEntity ? DraftUtils.isDraftEnabled(currentType) : parentIsDraft;

          PredicateAnalyzer segmentAnalyzer = PredicateAnalyzer.analyze(segment.filter());
          Scenario segmentScenario = segmentAnalyzer.getScenario();
          // The step stays inside the document when the association is a composition; a step with
          // no association counts as inside only if it reaches a non-entity type.
          boolean isWithinDocument = parentType.findAssociation(segment.id()).map(a -> a.getType().as(CdsAssociationType.class).isComposition())
              .orElse(!(currentType instanceof CdsEntity));
          // Each step must satisfy at least one of the three rules below, or the whole ref is
          // rejected.
          if (!isStepToSameDraftDocument(parentIsDraft, isWithinDocument, currentIsDraft, segmentScenario, scenario)
              && !isStepToActiveDraft(currentIsDraft, segmentScenario, scenario)
              && !isStepToNonDraft(currentIsDraft, segmentScenario, scenario)) {

            this.scenario = Scenario.NOT_OPTIMIZABLE;
            return;
          }

          // For example, from a non-draft root with scenario OTHER, a later filter IsActiveEntity
          // = true fixes the scenario to actives.
          if (scenario == Scenario.OTHER && segmentScenario == Scenario.ALL_HIDING_DRAFTS) {
            scenario = Scenario.ALL_HIDING_DRAFTS;
          }

          segment.filter(segmentAnalyzer.getPredicate());
          parentType = currentType;
          parentIsDraft = currentIsDraft;
        }
      }

      this.scenario = scenario;
      this.remainingRef = newRef.build();
    }

    /**
     * Within one draft document the child's filter must repeat the running scenario or say
     * nothing; Books(IsActiveEntity=false)/chapters is accepted.
     */
    private boolean isStepToSameDraftDocument(boolean parentIsDraft, boolean isWithinDocument, boolean currentIsDraft, Scenario segmentScenario,
        Scenario scenario) {
      return parentIsDraft && isWithinDocument && currentIsDraft
          && (segmentScenario == scenario || segmentScenario == Scenario.OTHER);
    }

    /**
     * Entering a draft-enabled type through any link is fine while both the running scenario and
     * the segment's filter mean actives or leave the state open.
     */
    private boolean isStepToActiveDraft(boolean currentIsDraft, Scenario segmentScenario, Scenario scenario) {
      return currentIsDraft
          && (segmentScenario == Scenario.ALL_HIDING_DRAFTS || segmentScenario == Scenario.OTHER)
          && (scenario == Scenario.ALL_HIDING_DRAFTS || scenario == Scenario.OTHER);
    }

    private boolean isStepToNonDraft(boolean currentIsDraft, Scenario segmentScenario, Scenario scenario) {
      // A non-draft target is accepted only when its filter holds no draft restriction.
      return !currentIsDraft && segmentScenario == Scenario.OTHER;
    }
  }
}
