/*
 * Holds per-tenant caches of PersonalDataMeta and PersonalDataUtils, keyed by the qualified name
 * of a structured type and built lazily on first request. PersonalDataUtils instances receive this
 * container so they can look up metadata themselves.
 */
package com.sap.cds.services.impl.auditlog;

import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.TenantAwareCache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Container class for all required caches used during audit logging of
 * personal related data.
 */
class PersonalDataCaches {

	private final TenantAwareCache<Map<String, PersonalDataMeta>, CdsModel> metaCache;
	private final TenantAwareCache<Map<String, PersonalDataUtils>, CdsModel> utilsCache;

	PersonalDataCaches(CdsRuntime runtime) {
		this.metaCache = TenantAwareCache.create(ConcurrentHashMap::new, runtime);
		this.utilsCache = TenantAwareCache.create(ConcurrentHashMap::new, runtime);
	}

	/**
	 * A type with a null or empty qualified name gets null and nothing is cached. Otherwise
	 * computeIfAbsent on the tenant's ConcurrentHashMap builds a single instance per name and
	 * returns the same one on later calls.
	 */
	PersonalDataMeta getMeta(CdsStructuredType type) {
		if (StringUtils.isNotEmpty(type.getQualifiedName())) {
			return metaCache.findOrCreate().computeIfAbsent(type.getQualifiedName(),
					(String key) -> new PersonalDataMeta(type));
		}
		return null;
	}

	PersonalDataUtils getUtils(CdsStructuredType type) {
		if (StringUtils.isNotEmpty(type.getQualifiedName())) {
			return utilsCache.findOrCreate().computeIfAbsent(type.getQualifiedName(),
					(String key) -> new PersonalDataUtils(type, this));
		}
		return null;
	}
}
