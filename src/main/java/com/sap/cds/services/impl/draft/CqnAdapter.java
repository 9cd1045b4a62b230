/*
 * Rewrites CQN statements so they run against active data or against draft data. Each public
 * method first checks the statement's resolved path with a CqnAnalyzer, reading the IsActiveEntity
 * key of each segment; the last segment may also take it from the target key values of the where
 * clause. A path that contradicts the requested mode yields null; otherwise the statement is
 * copied through a DraftModifier rooted at the path's root entity.
 */
package com.sap.cds.services.impl.draft;

import com.google.common.annotations.VisibleForTesting;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.AnalysisResult;
import com.sap.cds.ql.cqn.CqnAnalyzer;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.ResolvedSegment;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.impl.utils.CdsModelUtils;
import com.sap.cds.services.utils.DraftUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * Adapts a given {@link CqnStatement} for an active or inactive/draft execution.
 *
 * @see #adaptForActiveExecution(CqnStatement)
 * @see #adaptForInactiveExecution(CqnStatement)
 */
public class CqnAdapter {

  private final EventContext context;
  /**
   * Built once per adapter from the context's model and reused by both validation methods.
   */
  private final CqnAnalyzer analyzer;

  private CqnAdapter(EventContext context) {
    this.context = context;
    this.analyzer = CqnAnalyzer.create(context.getModel());
  }

  public static CqnAdapter create(EventContext context) {
    return new CqnAdapter(context);
  }

  /**
   * Adapts the given statement for an active execution.
   * <p>
   * Selects that do not read from a reference are returned unchanged.
   *
   * @param stmt the input statement
   * @return the adapted statement, {@code null} if the given statement cannot be run
   */
  public <T extends CqnStatement> T adaptForActiveExecution(T stmt) {

    // Selects from a non-ref source, such as a subquery, skip validation and are returned
    // unchanged.
    if (stmt instanceof CqnSelect) {
      CqnSelect s = CqnSelect.class.cast(stmt);
      if (!s.from().isRef()) {
        return stmt;
      }
    }

    if (isValidForActiveExecution(stmt)) {
      return adapt(stmt, true);
    }

    return null;
  }

  /**
   * Adapts the given statement for an inactive/draft execution.
   *
   * @param stmt the input statement
   * @return the adapted statement, {@code null} if the given statement cannot be run
   */
  public <T extends CqnStatement> T adaptForInactiveExecution(T stmt) {
    if (isValidForInactiveExecution(stmt)) {
      return adapt(stmt, false);
    }
    return null;
  }

  /**
   * Fails only on an explicit IsActiveEntity=false on a draft-enabled segment; a missing value is
   * allowed. Example: Books(ID=1,IsActiveEntity=false)/chapters returns false.
   */
  @VisibleForTesting
  boolean isValidForActiveExecution(CqnStatement statement) {
    AnalysisResult analysisResult = analyze(statement);
    Iterator<ResolvedSegment> iterator = analysisResult.iterator();

    while (iterator.hasNext()) {
      ResolvedSegment segment = iterator.next();
      if (DraftUtils.isDraftEnabled(segment.type())) {
        Boolean isActiveEntity =
            determineIsActiveEntity(
                segment,
                !iterator.hasNext() ? analysisResult.targetKeyValues() : Collections.emptyMap());

        if (Boolean.FALSE.equals(isActiveEntity)) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * The first segment must be draft-enabled and not explicitly active. A later draft-enabled
   * segment counts as the same draft document when its association, looked up on the drafts
   * version of the previous entity, targets a "_drafts" entity; explicit true inside the document
   * or explicit false outside it makes the path invalid. Non-draft-enabled later segments are not
   * checked.
   */
  @VisibleForTesting
  boolean isValidForInactiveExecution(CqnStatement statement) {
    AnalysisResult analysisResult = analyze(statement);
    Iterator<ResolvedSegment> iterator = analysisResult.iterator();
    CdsEntity previous = null;
    while (iterator.hasNext()) {
      ResolvedSegment segment = iterator.next();

      boolean isDraftEnabled = DraftUtils.isDraftEnabled(segment.type());
      Boolean isActiveEntity =
          determineIsActiveEntity(
              segment,
              !iterator.hasNext() ? analysisResult.targetKeyValues() : Collections.emptyMap());

      if (previous == null) {
        if (!isDraftEnabled || Boolean.TRUE.equals(isActiveEntity)) {
          return false;
        }
      } else {
        if (isDraftEnabled) {
          CdsEntity draftEntity = DraftModifier.getDraftsEntity(previous, context.getModel());
          boolean isSameDraftDocument =
              draftEntity.getTargetOf(segment.segment().id()).getName().endsWith("_drafts");
          if (Boolean.TRUE.equals(isActiveEntity) && isSameDraftDocument) {
            return false;
          }
          if (Boolean.FALSE.equals(isActiveEntity) && !isSameDraftDocument) {
            return false;
          }
        }
      }
      previous = segment.entity();
    }
    return true;
  }

  // Helper methods to encapsulate the processing
  // -----------------------------------------------------------------------

  private <T extends CqnStatement> T adapt(T stmt, boolean isActiveExecution) {
    // Security constraints are added only for selects; IsActiveEntity is stripped for updates and
    // deletes but kept for inserts and selects.
    CdsEntity rootEntity = CdsModelUtils.getEntityPath(stmt, context.getModel()).rootEntity();
    boolean addSecurityConstraints = stmt.isSelect();
    boolean stripIsActiveEntity = !stmt.isInsert() && !stmt.isSelect();
    return CQL.copy(
        stmt,
        new DraftModifier(
            rootEntity, isActiveExecution, addSecurityConstraints, stripIsActiveEntity, context));
  }

  /**
   * Inserts are analyzed by their ref only; anything that is not a select, update or insert is
   * treated as a delete.
   */
  private AnalysisResult analyze(CqnStatement statement) {
    if (statement.isSelect()) {
      return analyzer.analyze(statement.asSelect());
    } else if (statement.isUpdate()) {
      return analyzer.analyze(statement.asUpdate());
    } else if (statement.isInsert()) {
      return analyzer.analyze(statement.asInsert().ref());
    }

    return analyzer.analyze(statement.asDelete());
  }

  /**
   * The segment's own key value takes precedence; target keys are used only when they hold a
   * Boolean, and null means the mode is not fixed by the path.
   */
  private Boolean determineIsActiveEntity(
      ResolvedSegment segment, Map<String, Object> targetKeys) {
    Boolean result = (Boolean) segment.keyValues().get("IsActiveEntity");
    if (result == null && targetKeys.get("IsActiveEntity") instanceof Boolean) {
      result = (Boolean) targetKeys.get("IsActiveEntity");
    }
    return result;
  }
}
