/*
 * Before-handler on all application services that rejects READ, CREATE, UPSERT, UPDATE and DELETE
 * with an ErrorStatusException when the target lacks the matching capability. getCapabilities
 * derives four flags, applying rules in a fixed precedence. An invalid auto-exposed root allows
 * nothing. An explicitly auto-exposed target reached through auto-exposed entities is read-only.
 * @readonly and @insertonly come next. Otherwise each flag comes from its own annotation and
 * defaults to true. UPSERT passes through both the create and the update check, so it needs both
 * flags.
 */
package com.sap.cds.services.impl.cds;

import static com.sap.cds.services.impl.utils.CdsModelUtils.isGeneratedByCompiler;
import static com.sap.cds.services.utils.CdsErrorStatuses.ENTITY_NOT_DELETABLE;
import static com.sap.cds.services.utils.CdsErrorStatuses.ENTITY_NOT_INSERTABLE;
import static com.sap.cds.services.utils.CdsErrorStatuses.ENTITY_NOT_READABLE;
import static com.sap.cds.services.utils.CdsErrorStatuses.ENTITY_NOT_UPDATABLE;
import static com.sap.cds.services.utils.DraftUtils.isDraftEnabled;
import static com.sap.cds.services.utils.model.CdsAnnotations.AUTOEXPOSE;
import static com.sap.cds.services.utils.model.CdsAnnotations.AUTOEXPOSED;
import static com.sap.cds.services.utils.model.CdsAnnotations.DELETABLE;
import static com.sap.cds.services.utils.model.CdsAnnotations.INSERTABLE;
import static com.sap.cds.services.utils.model.CdsAnnotations.INSERTONLY;
import static com.sap.cds.services.utils.model.CdsAnnotations.READABLE;
import static com.sap.cds.services.utils.model.CdsAnnotations.READONLY;
import static com.sap.cds.services.utils.model.CdsAnnotations.UPDATABLE;

import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.ResolvedSegment;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.model.CdsModelUtils;

import java.util.Iterator;

@ServiceName(value="*",type=ApplicationService.class)
public class CapabilitiesHandler implements EventHandler {

	@Before(event = "READ")
	@HandlerOrder(-10500)
	public void checkCapabilityRead(EventContext context) {
		if(!getCapabilities(context).isReadable()) {
			throw new ErrorStatusException(ENTITY_NOT_READABLE, context.getTarget().getQualifiedName());
		}
	}

	@Before(event = { "CREATE", "UPSERT" })
	@HandlerOrder(-10500)
	public void checkCapabilityCreate(EventContext context) {
		if(!getCapabilities(context).isInsertable()) {
			throw new ErrorStatusException(ENTITY_NOT_INSERTABLE, context.getTarget().getQualifiedName());
		}
	}

	@Before(event = { "UPDATE", "UPSERT" })
	@HandlerOrder(-10500)
	public void checkCapabilityUpdate(EventContext context) {
		if(!getCapabilities(context).isUpdatable()) {
			throw new ErrorStatusException(ENTITY_NOT_UPDATABLE, context.getTarget().getQualifiedName());
		}
	}

	@Before(event = "DELETE")
	@HandlerOrder(-10500)
	public void checkCapabilityDelete(EventContext context) {
		if(!getCapabilities(context).isDeletable()) {
			throw new ErrorStatusException(ENTITY_NOT_DELETABLE, context.getTarget().getQualifiedName());
		}
	}

	public static Capabilities getCapabilities(EventContext context) {
		CdsEntity entity = context.getTarget();
		// The statement comes from the context's "cqn" parameter, the same key the event context
		// implementations use.
		CqnStatement cqn = (CqnStatement)context.get("cqn");

		// The checks run in order of precedence, and the first one that matches decides the
		// result, so later annotations cannot widen it.
		if(isInvalidAutoExposedRootEntity(cqn, context.getModel())) {
			return new Capabilities(false, false, false, false);
		}

		// explicitly auto-exposed targets reached via auto-exposed entities are read-only
		if(isExplicitlyAutoExposedTargetEntity(cqn, context.getModel())) {
			return new Capabilities(true, false, false, false);
		}

		boolean readonly = READONLY.isTrue(entity);
		if(readonly) {
			return new Capabilities(true, false, false, false);
		}

		boolean insertOnly = INSERTONLY.isTrue(entity);
		if(insertOnly) {
			return new Capabilities(false, true, false, false);
		}

		// Annotation values pass through defaultToTrue, which treats anything other than false as
		// true.
		boolean insertable = defaultToTrue(INSERTABLE.getOrDefault(entity));
		boolean updatable = defaultToTrue(UPDATABLE.getOrDefault(entity));
		boolean deletable = defaultToTrue(DELETABLE.getOrDefault(entity));
		boolean readable = defaultToTrue(READABLE.getOrDefault(entity));
		
		
		
		
		return new Capabilities(readable, insertable, updatable, deletable);
	}

	/**
	 * Boolean false gives false and a string equal to "false" in any case gives false. Every other
	 * value, including null, another string, or any other type, gives true.
	 */
	private static boolean defaultToTrue(Object value) {
		if(value instanceof Boolean) {
			return (boolean) value;
		}
		if(value instanceof String) {
			return !((String)value).equalsIgnoreCase(Boolean.FALSE.toString());
		}
		return true;
	}

	private static boolean isInvalidAutoExposedRootEntity(CqnStatement cqn, CdsModel model) {
		// When a select reads from a subquery, recursion descends to the innermost select, and its
		// ref supplies the root entity.
		if(cqn.isSelect() && cqn.asSelect().from().isSelect()) {
			return isInvalidAutoExposedRootEntity(cqn.asSelect().from().asSelect(), model);
		}

		CdsEntity rootEntity = CdsModelUtils.getEntityPath(cqn.ref(), model).rootEntity();
		boolean autoexposed = AUTOEXPOSED.isTrue(rootEntity);
		boolean autoexpose = AUTOEXPOSE.isTrue(rootEntity);
		// A root is invalid when it is auto-exposed or compiler-generated, unless it carries
		// @autoexpose or is draft-enabled.
		return (autoexposed || isGeneratedByCompiler(rootEntity)) && !autoexpose && !isDraftEnabled(rootEntity);
	}

	private static boolean isExplicitlyAutoExposedTargetEntity(CqnStatement cqn, CdsModel model) {
		if(cqn.isSelect() && cqn.asSelect().from().isSelect()) {
			return isExplicitlyAutoExposedTargetEntity(cqn.asSelect().from().asSelect(), model);
		}

		// The path is walked from the target back toward the root. The walk stops at the first
		// entity that is not auto-exposed. For example, with path A/B/C, C is auto-exposed without
		// @autoexpose, so the walk continues. If B is auto-exposed with @autoexpose, the result is
		// true before A is reached.
		Iterator<ResolvedSegment> reverse = CdsModelUtils.getEntityPath(cqn.ref(), model).reverse();
		while(reverse.hasNext()) {
			CdsEntity entity = reverse.next().entity();
			boolean autoexposed = AUTOEXPOSED.isTrue(entity);
			boolean autoexpose = AUTOEXPOSE.isTrue(entity);

			if(!autoexposed) {
				break;
			}

			if(autoexpose) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The constructor is private, so instances come only from getCapabilities, and no setters
	 * change them afterwards.
	 */
	public static class Capabilities {
		private boolean readable;
		private boolean insertable;
		private boolean updatable;
		private boolean deletable;
		private Capabilities(boolean readable,
				boolean insertable, boolean updatable, boolean deletable) {
			this.readable = readable;
			this.insertable = insertable;
			this.updatable = updatable;
			this.deletable = deletable;
		}
		public boolean isReadable() {
			return readable;
		}
		public boolean isInsertable() {
			return insertable;
		}
		public boolean isUpdatable() {
			return updatable;
		}
		public boolean isDeletable() {
			return deletable;
		}
	}
}
