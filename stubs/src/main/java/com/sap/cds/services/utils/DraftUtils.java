// Stand-in for the API this library is written against: tells draft-enabled entities and draft roots apart.
package com.sap.cds.services.utils;

import java.util.Collections;
import java.util.List;

import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.services.draft.DraftService;
import com.sap.cds.services.mt.TenantProviderService;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.model.CdsAnnotations;

public final class DraftUtils {

	private DraftUtils() {
	}

	/** True for an entity the compiler made draft-enabled (active and shadow "_drafts" entity): it has IsActiveEntity. */
	public static boolean isDraftEnabled(CdsStructuredType type) {
		return type != null && type.findElement("IsActiveEntity").isPresent();
	}

	/** True for a draft-enabled entity annotated as the root of a draft document. */
	public static boolean isDraftRoot(CdsStructuredType entity) {
		return isDraftEnabled(entity) && CdsAnnotations.DRAFT_ENABLED.isTrue(entity);
	}

	/** Runs the draft garbage collection of every draft service, for each tenant (or without one). */
	public static void gcDraftsOfAllServicesAndTenants(CdsRuntime runtime) {
		TenantProviderService provider = runtime.getServiceCatalog().getService(TenantProviderService.class, "TenantProviderService$Default");
		List<String> tenants = provider == null ? Collections.singletonList(null)
				: runtime.requestContext().systemUserProvider().run((RequestContext r) -> provider.readTenants());
		tenants.forEach(tenant -> (tenant == null ? runtime.requestContext().systemUser() : runtime.requestContext().systemUser(tenant))
				.privilegedUser().run((RequestContext r) -> {
					runtime.getServiceCatalog().getServices(DraftService.class).forEach(DraftService::gcDrafts);
				}));
	}
}
