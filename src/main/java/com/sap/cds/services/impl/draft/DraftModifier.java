/*
 * Rewrites a CQN statement through the Modifier callbacks so that it addresses either the active
 * entity or its drafts entity, and replaces InProcessByUser, DraftIsCreatedByMe and
 * DraftIsProcessedByMe with CASE expressions. ref(CqnStructuredTypeRef) renames the root segment,
 * walks the associations to the target entity and stores it in the mutable target field. items,
 * element refs, expand and inline then rely on that field, so the ref must be visited first.
 * Segment filters, expands and inlines are processed by new instances rooted at the entity they
 * apply to.
 */
package com.sap.cds.services.impl.draft;

import com.sap.cds.impl.builder.model.ExpandBuilder;
import com.sap.cds.impl.parser.builder.ExpressionBuilder;
import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Expand;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.RefBuilder;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnInline;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.impl.ExpressionVisitor;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.DraftUtils;
import com.sap.cds.services.utils.ErrorStatusException;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Modifier that redirects a query to the active or draft entity and resolves
 * the calculated draft administrative data elements.
 */
public class DraftModifier implements Modifier {

    public static final String DRAFT_SUFFIX = "_drafts";

    private static final String SIBLING = "SiblingEntity";

    private final CdsEntity root;
    /**
     * Boolean rather than boolean: null leaves the root name unchanged, true forces the active
     * name and false the drafts name.
     */
    private final Boolean isActiveExecution;
    private final boolean addSecurityConstraints;
    private final boolean stripIsActiveEntity;
    private final EventContext context;
    /**
     * Set by ref(CqnStructuredTypeRef) or by the private copy constructor; null until then.
     */
    private CdsEntity target;

    public DraftModifier(CdsEntity root, Boolean isActiveExecution, boolean addSecurityConstraints, boolean stripIsActiveEntity, EventContext context) {
        this.root = root;
        this.isActiveExecution = isActiveExecution;
        this.addSecurityConstraints = addSecurityConstraints;
        this.stripIsActiveEntity = stripIsActiveEntity;
        this.context = context;
    }

    /**
     * Used for segment filters, so element refs inside a filter resolve against the entity of that
     * segment.
     */
    private DraftModifier(DraftModifier copy, CdsEntity target) {
        this(copy.root, copy.isActiveExecution, copy.addSecurityConstraints, copy.stripIsActiveEntity, copy.context);

        this.target = target;
    }

    @Override
    public CqnStructuredTypeRef ref(CqnStructuredTypeRef original) {

        CdsEntity entity = root;

        RefBuilder<StructuredTypeRef> ref = CQL.copy(original);

        RefBuilder.RefSegment rootSegment = ref.rootSegment();
        boolean startsWithEntity = entity.getQualifiedName().equals(rootSegment.id());
        // A root segment is renamed only when it names the root entity, that entity is
        // draft-enabled and isActiveExecution is set. Example: with false, segment X becomes
        // X_drafts and entity moves to the SiblingEntity target.
        if (isActiveExecution != null && startsWithEntity && DraftUtils.isDraftEnabled(entity)) {
            String id = rootSegment.id();
            if (isActiveExecution && id.endsWith(DRAFT_SUFFIX)) {
                rootSegment.id(id.substring(0, id.length() - DRAFT_SUFFIX.length()));
                entity = entity.getTargetOf(SIBLING);
            } else if (!isActiveExecution && !id.endsWith(DRAFT_SUFFIX)) {
                rootSegment.id(id + DRAFT_SUFFIX);
                entity = entity.getTargetOf(SIBLING);

                if (addSecurityConstraints) {
                    Predicate securityConstraints = getSecurityConstraints(context);
                    // The constraint is ANDed into an existing root filter, or becomes the filter
                    // when there is none.
                    rootSegment.filter(rootSegment.filter().map(f -> CQL.and(f, securityConstraints)).orElse(securityConstraints));
                }
            }
        }

        for (RefBuilder.RefSegment segment : ref.segments()) {
            // The root segment was resolved above; later segments follow associations from the
            // current entity, and the walk stops at the first segment that is not an association.
            if (!startsWithEntity) {
                if (entity.findAssociation(segment.id()).isPresent()) {
                    entity = entity.getTargetOf(segment.id());
                } else {
                    // A '*' segment is rejected while the current entity is draft-enabled.
                    if (DraftUtils.isDraftEnabled(entity) && segment.id().equals("*")) {
                        throw new ErrorStatusException(CdsErrorStatuses.UNSUPPORTED_EXPAND_ALL_IN_DRAFT);
                    }
                    break;
                }
            }

            startsWithEntity = false;

            if (segment.filter().isPresent()) {
                segment.filter(CQL.copy(segment.filter().get(), new DraftModifier(this, entity)));
            }
        }
        // target is the entity reached by the last followed association and is read by the other
        // callbacks.
        target = entity;
        return ref.build();
    }

    @Override
    public List<CqnSelectListItem> items(List<CqnSelectListItem> items) {
        // Matches the simple name. The list is changed in place: an empty list becomes a star, and
        // a star gets the three calculated columns appended under their element names.
        if ("DraftAdministrativeData".equals(target.getName())) {
            if (items.isEmpty()) {
                items.add(CQL.star());
            }
            if (items.stream().anyMatch(CqnSelectListItem::isStar)) {

                items.add(buildInProcessByUserExpression(CQL.get("InProcessByUser")).as("InProcessByUser"));
                items.add(buildDraftIsCreatedByMeExpression(CQL.get("DraftIsCreatedByMe")).as("DraftIsCreatedByMe"));
                items.add(buildDraftIsProcessedByMeExpression(CQL.get("DraftIsProcessedByMe")).as("DraftIsProcessedByMe"));
            }
        }
        return items;
    }

    @Override
    public CqnValue ref(CqnElementRef ref) {
        // IsActiveEntity on an active target becomes the constant true when stripping is on; the
        // calculated elements match by last segment, whatever path precedes it.
        if (stripIsActiveEntity && isIsActiveEntityOnActiveTarget(ref, target)) {
            return CQL.constant(true);
        } else if ("InProcessByUser".equals(ref.lastSegment())) {
            return buildInProcessByUserExpression(ref);
        } else if ("DraftIsCreatedByMe".equals(ref.lastSegment())) {
            return buildDraftIsCreatedByMeExpression(ref);
        } else if ("DraftIsProcessedByMe".equals(ref.lastSegment())) {
            return buildDraftIsProcessedByMeExpression(ref);
        }
        return ref;
    }

    private Value<?> buildInProcessByUserExpression(CqnElementRef ref) {

        // Yields null without a draft, the processing user while the last change is newer than the
        // threshold, and an empty string after that. The sibling refs keep the path prefix, so
        // a.InProcessByUser reads a.LastChangeDateTime and a.DraftUUID; the string type lets
        // selectListValue recognize it.
        Instant timeoutThreshold = getCancellationThreshold(context);

        CqnElementRef refLastChangeDateTime = changeLastSegment(ref, "LastChangeDateTime");
        CqnElementRef refDraftUuid = changeLastSegment(ref, "DraftUUID");

        return ExpressionBuilder.create()
                .plain("CASE WHEN").ref(refDraftUuid).plain("IS NULL THEN null WHEN")
                .ref(refLastChangeDateTime).plain(">").add(CQL.constant(timeoutThreshold)).plain("THEN").ref(ref).plain("ELSE '' END")
                .value().type(CdsBaseType.STRING.cdsName());
    }

    private Value<?> buildDraftIsCreatedByMeExpression(CqnElementRef ref) {

        // Yields true when the creator is the current user, null when no creator is set, otherwise
        // false; it is a boolean without an AND token, which selectListValue uses to choose its
        // alias.
        String user = context.getUserInfo().getName();
        CqnElementRef refCreatedByUser = changeLastSegment(ref, "CreatedByUser");

        return ExpressionBuilder.create().plain("CASE WHEN")
                .ref(refCreatedByUser).plain("=").add(CQL.val(user)).plain("THEN true")
                .plain("WHEN").ref(refCreatedByUser).plain("IS NULL").plain("THEN null ELSE false END")
                .value().type(CdsBaseType.BOOLEAN.cdsName());
    }

    private Value<?> buildDraftIsProcessedByMeExpression(CqnElementRef ref) {

        // Like DraftIsCreatedByMe, but on the user processing the draft, and true only while the
        // last change is also newer than the cancellation threshold.
        String user = context.getUserInfo().getName();
        Instant timeoutThreshold = getCancellationThreshold(context);
        CqnElementRef refInProcessByUser = changeLastSegment(ref, "InProcessByUser");
        CqnElementRef refLastChangeDateTime = changeLastSegment(ref, "LastChangeDateTime");

        return ExpressionBuilder.create()
                .plain("CASE WHEN").ref(refInProcessByUser).plain("=").add(CQL.val(user)).plain("AND")
                .ref(refLastChangeDateTime).plain(">").add(CQL.constant(timeoutThreshold)).plain("THEN true")
                .plain("WHEN").ref(refInProcessByUser).plain("IS NULL").plain("THEN null ELSE false END")
                .value().type(CdsBaseType.BOOLEAN.cdsName());
    }

    @Override
    public CqnSelectListItem selectListValue(Value<?> value, String alias) {

        // unaliased draft expressions are recognized by their type and tokens
        if (value.isExpression() && alias == null) {
            // Any unaliased expression is named by type: a string becomes InProcessByUser, and a
            // boolean becomes DraftIsProcessedByMe if it has an AND token, otherwise
            // DraftIsCreatedByMe. Other types keep a null alias.
            String type = value.type().orElse(null);
            if (CdsBaseType.STRING.cdsName().equals(type)) {
                alias = "InProcessByUser";
            } else if (CdsBaseType.BOOLEAN.cdsName().equals(type)) {
                if (value.tokens().anyMatch(t -> t.toString().equals("\"AND\""))) {
                    alias = "DraftIsProcessedByMe";
                } else {
                    alias = "DraftIsCreatedByMe";
                }
            }
        }
        return value.as(alias);
    }

    @Override
    public CqnSelectListItem expand(CqnExpand expand) {
        // A null isActiveExecution keeps the expand's root name, and the modifier is rooted at the
        // current target. The ref is copied first, so the modifier's target is set before the
        // items and order are rewritten.
        Modifier modifier = new DraftModifier(target, null, addSecurityConstraints, stripIsActiveEntity, context);
        StructuredTypeRef ref = ExpressionVisitor.copy(expand.ref(), modifier);
        List<CqnSelectListItem> items = modifier.items(expand.items().stream().map(i -> ExpressionVisitor.copy(i, modifier)).collect(Collectors.toList()));
        List<CqnSortSpecification> orderBy = modifier.orderBy(expand.orderBy().stream().map(o -> ExpressionVisitor.copy(o, modifier)).collect(Collectors.toList()));

        Expand<?> copy = CQL.to(ref.segments())
                .as(ref.alias().orElse(null))
                .expand(items)
                .orderBy(orderBy)
                .limit(expand.top(), expand.skip())
                .inlineCount(expand.hasInlineCount());

        // The lazy flag is not set by the builder chain above, so it is carried over separately.
        if (((ExpandBuilder) expand).lazy()) {
            ((ExpandBuilder) copy).lazy(true);
        }

        return copy;
    }

    @Override
    public CqnSelectListItem inline(CqnInline inline) {
        // Same steps as expand, without order or paging; copying the ref first sets the modifier's
        // target for the items.
        Modifier modifier = new DraftModifier(target, null, addSecurityConstraints, stripIsActiveEntity, context);
        StructuredTypeRef refCopy = ExpressionVisitor.copy(inline.ref(), modifier);
        List<CqnSelectListItem> itemsCopy = modifier.items(inline.items().stream().map(i -> ExpressionVisitor.copy(i, modifier)).collect(Collectors.toList()));

        return CQL.to(refCopy.segments())
                .inline(itemsCopy);
    }

    /**
     * Follows each association segment from entity and skips the others, such as the element
     * itself; true for IsActiveEntity when the reached entity's name lacks _drafts.
     */
    private boolean isIsActiveEntityOnActiveTarget(CqnElementRef ref, CdsEntity entity) {
        if ("IsActiveEntity".equals(ref.lastSegment())) {
            for (CqnReference.Segment segment : ref.segments()) {
                String id = segment.id();
                if (entity.findAssociation(id).isPresent()) {
                    entity = entity.getTargetOf(id);
                }
            }

            return !entity.getQualifiedName().endsWith(DRAFT_SUFFIX);
        }
        return false;
    }

    /**
     * Example: a.b.InProcessByUser with id LastChangeDateTime gives a.b.LastChangeDateTime; the
     * ref needs at least one segment.
     */
    private static CqnElementRef changeLastSegment(CqnElementRef ref, String id) {
        List<CqnReference.Segment> segments = new ArrayList<>(ref.segments());
        segments.set(segments.size() - 1, CQL.refSegment(id));
        return CQL.get(segments);
    }

    static Instant getCancellationThreshold(EventContext context) {
        // Drafts changed after this instant count as still in process; truncation drops clock
        // digits finer than a millisecond.
        return Instant.now()
                .minus(context.getCdsRuntime().getEnvironment().getCdsProperties().getDrafts().getCancellationTimeout())
                .truncatedTo(ChronoUnit.MILLIS);
    }

    static Predicate getSecurityConstraints(EventContext context) {
        return getSecurityConstraints(context, false);
    }

    /** With onAdministrativeData the statement targets DraftAdministrativeData itself. */
    public static Predicate getSecurityConstraints(EventContext context, boolean onAdministrativeData) {
        // With draft protection off, or for a privileged user, the TRUE literal is returned and
        // nothing is restricted.
        if (context.getCdsRuntime().getEnvironment().getCdsProperties().getSecurity().getAuthorization().getDraftProtection().isEnabled()
                && !context.getUserInfo().isPrivileged()) {
            if (onAdministrativeData) {
                // On DraftAdministrativeData itself the creator condition applies directly;
                // otherwise it is applied through anyMatch on the DraftAdministrativeData
                // association.
                return CQL.get("CreatedByUser").isNull().or(CQL.get("CreatedByUser").eq(context.getUserInfo().getName()));
            }
            return CQL.to("DraftAdministrativeData").anyMatch(d -> CQL.or(d.get("CreatedByUser").isNull(),
                    d.get("CreatedByUser").eq(context.getUserInfo().getName())));

        }
        return CqnBoolLiteral.TRUE;
    }

    static CdsEntity getDraftsEntity(CdsEntity entity, CdsModel model) {
        // The check uses the simple name, but the lookup uses the qualified name plus _drafts.
        if (entity.getName().endsWith(DRAFT_SUFFIX)) {
            return entity;
        } else {
            return model.getEntity(entity.getQualifiedName() + DRAFT_SUFFIX);
        }
    }
}
