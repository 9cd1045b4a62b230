/*
 * Rewrites an entity reference segment by segment so that each step points at either the active
 * entity or its "_drafts" version. It tracks the current entity and a forDraft flag as it walks,
 * and takes its choices from a list of booleans, one for each draft-relevant segment, where true
 * means stay active. SiblingEntity segments flip the flag. DraftAdministrativeData reached from an
 * active entity gets a SiblingEntity_unsecured step inserted before it. Segment filters are
 * rewritten by DraftModifier, and security constraints from CqnAdapter can be ANDed onto segments
 * switched to drafts. The static getAssociationDirections computes the possible direction lists
 * from IsActiveEntity key values; ColumnsModifier uses it to decide how many expand copies to
 * build.
 */
package com.sap.cds.services.impl.draft;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.AnalysisResult;
import com.sap.cds.ql.cqn.CqnAnalyzer;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.ResolvedSegment;
import com.sap.cds.ql.impl.LeanModifier;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.impl.utils.CdsModelUtils;
import com.sap.cds.services.utils.DraftUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class ReferenceModifier implements LeanModifier {
	public static final String SIBLING = "SiblingEntity";
	public static final String SIBLING_UNSECURED = "SiblingEntity_unsecured";
	private final boolean addSecurityConstraints;
	/**
	 * Not final: it starts from the entity name and is changed by ref() as it walks, so
	 * getForDraft reports the state after the last segment, and a second ref() call starts from
	 * that state.
	 */
	private boolean forDraft;
	private final boolean modifyIsActiveOnly;
	private final CdsEntity entity;
	/**
	 * Consumed in order, one element per segment that is a draft-enabled root or has a "_drafts"
	 * association twin.
	 */
	private final List<Boolean> followActiveAssociation;
	private final EventContext context;
	private final boolean modifyIsActiveEntity;

	public ReferenceModifier(CdsEntity entity, List<Boolean> followActiveAssociation, boolean addSecurityConstraints, EventContext context) {
		this(entity, false, followActiveAssociation, addSecurityConstraints, context, false);
	}

	public ReferenceModifier(CdsEntity entity, boolean modifyIsActiveOnly, List<Boolean> followActiveAssociation, boolean addSecurityConstraints, EventContext context,
			boolean modifyIsActiveEntity) {
		this.forDraft = entity.getQualifiedName().endsWith("_drafts");
		this.entity = entity;
		this.followActiveAssociation = followActiveAssociation;
		this.modifyIsActiveOnly = modifyIsActiveOnly;
		this.addSecurityConstraints = addSecurityConstraints;
		this.context = context;
		this.modifyIsActiveEntity = modifyIsActiveEntity;
	}

	@Override
	public CqnStructuredTypeRef ref(CqnStructuredTypeRef ref) {
		// A local copy, so walking the path never changes the field.
		CdsEntity entity = this.entity;
		List<CqnReference.Segment> newSegments = new ArrayList<>();
		Iterator<Boolean> iterActiveAssoc = followActiveAssociation.iterator();
		boolean isRootEntity = true;
		for (CqnReference.Segment segment : ref.segments()) {
			String id = segment.id();
			CqnPredicate filter = segment.filter().orElse(null);
			// Stays true only while segment ids equal the current entity's qualified name; once
			// false, it stays false.
			isRootEntity = isRootEntity && entity.getQualifiedName().equals(id);

			if (SIBLING.equals(id)) {
				forDraft = !forDraft;
			} else if (SIBLING_UNSECURED.equals(id)) {
				id = SIBLING;
				forDraft = !forDraft;
			} else if ("DraftAdministrativeData".equals(id) && !forDraft) {
				forDraft = !forDraft;
				newSegments.add(CQL.refSegment(SIBLING_UNSECURED));
			} else if ((!CdsModelUtils.isAssociationToParentOrChild(id, entity) && entity.findAssociation(id).isPresent()) || (isRootEntity && DraftUtils.isDraftEnabled(entity))) {
				if (entity.findAssociation(id + "_drafts").isPresent() || isRootEntity) {
					if (iterActiveAssoc.hasNext()) {
						// Example: directions [false, true] on the root "my.Books" then
						// association "author" turn the root into "my.Books_drafts" and leave
						// "author" as is.
						forDraft = !iterActiveAssoc.next();
						if (forDraft && !id.endsWith("_drafts")) {
							id = id + "_drafts";
							if(addSecurityConstraints){
								CqnPredicate securityConstraints = CqnAdapter.getSecurityConstraints(context);
								if (securityConstraints != null) {
									filter = segment.filter().map(f -> CQL.and(f, securityConstraints)).orElse(securityConstraints);
								}
							}
							if(isRootEntity){
								// The root id no longer matches the entity, so the walk moves to
								// the sibling entity and resolves later associations on the other
								// version.
								entity = entity.getTargetOf(SIBLING);
							}
						} else if (id.endsWith("_drafts")) {
							// A "_drafts" id with direction true is cut back to the text before
							// the first "_drafts".
							id = id.substring(0, id.indexOf("_drafts"));
							forDraft = false;
							if(isRootEntity){
								entity = entity.getTargetOf(SIBLING);
							}
						}
					} else {
						forDraft = false;
					}
				} else {
					forDraft = false;
				}
			}
			// Non-root segments move the walk to the association target. If the id is not an
			// association of the current entity, the loop ends, so this segment and any after it
			// are left out of the new reference.
			if(!isRootEntity) {
				if (entity.findAssociation(id).isPresent()) {
					entity = entity.getTargetOf(id);
				} else {
					break;
				}
			}
			if (filter != null) {
				// The filter is rewritten against the entity just reached, which for an
				// association is its target.
				filter = CQL.copy(filter, new DraftModifier(entity, modifyIsActiveOnly, modifyIsActiveEntity, context));
			}
			newSegments.add(CQL.refSegment(id, filter));
		}
		return CQL.to(newSegments).asRef();
	}

	public boolean getForDraft() {
		return forDraft;
	}

	/**
	 * Analyzes the statement according to its kind: an insert only has its ref analyzed, and any
	 * statement that is not a select, update or insert is analyzed as a delete.
	 */
	public static List<List<Boolean>> getAssociationDirections(CqnStatement statement, EventContext context){
		CqnAnalyzer analyzer = CqnAnalyzer.create(context.getModel());
		AnalysisResult analysisResult;
		if(statement.isSelect()){
			analysisResult = analyzer.analyze(statement.asSelect());
		}else if(statement.isUpdate()){
			analysisResult = analyzer.analyze(statement.asUpdate());
		}else if(statement.isInsert()){
			analysisResult = analyzer.analyze(statement.asInsert().ref());
		}else{
			analysisResult = analyzer.analyze(statement.asDelete());
		}
		return getAssociationDirections(analysisResult.rootEntity(), statement.ref(), context, analysisResult);
	}

	/**
	 * determine all possible association directions to determine if the data was already activated or not
	 *
	 * @param entity which the ref belongs to
	 * @param ref Ref which is used for the query
	 * @param context needed to check config values
	 * @param analysisResult if available, use the result of the cql analyzer as source for the IsActiveEntity value
	 * @return the possible IsActiveEntity combinations along the ref, one list per combination
	 */
	public static List<List<Boolean>> getAssociationDirections(CdsEntity entity, CqnStructuredTypeRef ref, EventContext context, AnalysisResult analysisResult){
		// When present, this iterator is advanced once per segment by determineIsActiveEntity,
		// keeping resolved segments in step with ref segments.
		Iterator<ResolvedSegment> iterRes = null;
		if(analysisResult != null){
			iterRes = analysisResult.iterator();
		}
		List<List<Boolean>> result = new ArrayList<>();
		// Whether associations may lead to inactive (draft) entities; this decides whether lists
		// fork into a false variant.
		boolean assocToDraft = context.getCdsRuntime().getEnvironment().getCdsProperties().getDrafts().getAssociationsToInactiveEntities().isEnabled();
		boolean isRootEntity = true;
		for (CqnReference.Segment segment : ref.segments()) {
			String id = segment.id();

			isRootEntity = isRootEntity && id.equals(entity.getQualifiedName());
			Boolean isActiveEntity = determineIsActiveEntity(iterRes, analysisResult, context);

			boolean assocToDifferentDraftDocument =  entity.findAssociation(id + "_drafts").isPresent();
			// A non-root draft twin association whose key pins IsActiveEntity to false, while
			// draft associations are disabled, clears the result and ends the walk, which later
			// yields a single empty list.
			if(!isRootEntity && !assocToDraft && assocToDifferentDraftDocument && isActiveEntity != null && !isActiveEntity){ //only active entity is reachable, recursive within the draft document is still possible
				result.clear();
				break;
			} else if (assocToDifferentDraftDocument || (isRootEntity && DraftUtils.isDraftEnabled(entity))) {
				// The first draft-relevant segment seeds the lists. For a root with IsActiveEntity
				// unspecified, the result is [[true], [false]].
				if (result.isEmpty()) {
					if (isActiveEntity == null || isActiveEntity) { //either is active entity obviously true or it was not specified in the CQL
						result.add(new ArrayList<>(Arrays.asList(true)));
					}
					if ((assocToDraft || isRootEntity) && (isActiveEntity == null || !isActiveEntity)) {//either is draft entity obviously false or it was not specified in the CQL
						result.add(new ArrayList<>(Arrays.asList(false)));
					}
				} else {
					// Later segments extend every list. If the value is unknown and draft
					// associations are allowed, each list forks. ListIterator.add inserts after
					// the current element and next() skips it, so [[true], [false]] becomes
					// [[true, true], [true, false], [false, true], [false, false]].
					ListIterator<List<Boolean>> iterResult = result.listIterator();
					while (iterResult.hasNext()) {
						List<Boolean> tmpList = iterResult.next();
						if (isActiveEntity != null) { //there is already an information about the IsActiveEntity from the CQL
							tmpList.add(isActiveEntity);
						} else {
							if (assocToDraft) { //add the sibling association if there are associations to the inactive version allowed
								List<Boolean> newList = new ArrayList<>(tmpList);
								newList.add(false);
								iterResult.add(newList);
							}
							tmpList.add(true); //add the default/already known variant of the IsActiveEntity
						}
					}
				}
			}
			if(!isRootEntity) {
				if(entity.findAssociation(id).isPresent()){
					entity = entity.getTargetOf(id);
				}else{
					break;
				}
			}
		}
		// With no draft-relevant segment, a single empty list is returned, so callers still build
		// exactly one variant.
		if(result.isEmpty()){
			result.add(Collections.emptyList());
		}
		return result;
	}

	/**
	 * Reads IsActiveEntity from the current segment's keys. On the last segment with no value, a
	 * DRAFT_CREATE event yields false; otherwise a Boolean target key value is used. Without an
	 * analysis result, it returns null, meaning unknown.
	 */
	private static Boolean determineIsActiveEntity(Iterator<ResolvedSegment> iter, AnalysisResult analysisResult, EventContext context){
		if(iter != null) {
			Boolean result = (Boolean) iter.next().keyValues().get("IsActiveEntity");
			if (result == null && !iter.hasNext()) {
				if("DRAFT_CREATE".equals(context.getEvent())){
					return false;
				}else{
					Map<String, Object> targetKeys = analysisResult.targetKeyValues();
					if (targetKeys.get("IsActiveEntity") instanceof Boolean) {
						result = (Boolean) targetKeys.get("IsActiveEntity");
					}
				}
			}
			return result;
		}
		return null;
	}
}
