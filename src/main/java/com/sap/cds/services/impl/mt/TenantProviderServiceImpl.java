/*
 * Turns each read into an emitted event context and returns whatever the handlers stored as its
 * result. readTenants builds on readTenantsInfo and keeps only the tenant IDs.
 */
package com.sap.cds.services.impl.mt;

import com.sap.cds.services.ServiceDelegator;
import com.sap.cds.services.mt.ReadProviderTenantEventContext;
import com.sap.cds.services.mt.ReadTenantsEventContext;
import com.sap.cds.services.mt.TenantInfo;
import com.sap.cds.services.mt.TenantProviderService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Emits the tenant reads as events; the answers come from the ON handlers, with
 * TenantProviderDefaultOnHandler as the fallback.
 */
public class TenantProviderServiceImpl extends ServiceDelegator implements TenantProviderService {

	public TenantProviderServiceImpl(String name) {
		super(name);
	}

	@Override
	public List<String> readTenants() {
		// Keeps the order of the info list and returns a new mutable ArrayList.
		return readTenantsInfo().stream().map(TenantInfo::getTenant).collect(Collectors.toCollection(ArrayList::new));
	}

	@Override
	public List<TenantInfo> readTenantsInfo() {
		ReadTenantsEventContext context = ReadTenantsEventContext.create();
		emit(context);
		// A null result becomes an empty list. Otherwise the result is copied, so callers can
		// change the returned list without touching the context.
		return context.getResult() == null ? new ArrayList<>() : new ArrayList<>(context.getResult());
	}

	@Override
	public String readProviderTenant() {
		ReadProviderTenantEventContext context = ReadProviderTenantEventContext.create();
		emit(context);
		// Returns null when no handler set a result.
		return context.getResult();
	}
}
