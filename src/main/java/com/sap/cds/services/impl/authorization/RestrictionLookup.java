/*
 * Caches one Restriction per definition key, built from a service, entity, action or function of
 * the model. The lookup runs through ConcurrentHashMap.computeIfAbsent, so each key's definition
 * is resolved and parsed once, even under concurrent calls. Keys contain only the kind and names,
 * not the model, so the first model passed for a key decides the cached value.
 */
package com.sap.cds.services.impl.authorization;

import com.sap.cds.reflect.CdsAnnotatable;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.impl.utils.CdsModelUtils;
import com.sap.cds.services.utils.model.Restriction;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/** The restrictions (@requires, @restrict) of the model's services, entities, actions and functions, read once. */
class RestrictionLookup {
	/**
	 * A missing definition is cached as Optional.empty, so repeated misses skip the model search;
	 * callers get null for it.
	 */
	private final Map<String, Optional<Restriction>> restrictions = new ConcurrentHashMap<>();

	Restriction retrieveServiceRestriction(CdsModel model, String serviceName) {
		return lookup("service:" + serviceName, () -> model.findService(serviceName));
	}

	Restriction retrieveEntityRestriction(CdsModel model, String entityName) {
		return lookup("entity:" + entityName, () -> model.findEntity(entityName));
	}

	Restriction lookupActionRestriction(CdsModel model, String entityName, String actionName) {
		// The key joins kind, entity and operation, for example "action:my.Books:publish", so
		// equal names of different kinds do not collide.
		return lookup("action:" + entityName + ":" + actionName, () -> CdsModelUtils.getAction(model, entityName, actionName));
	}

	Restriction lookupFunctionRestriction(CdsModel model, String entityName, String functionName) {
		return lookup("function:" + entityName + ":" + functionName, () -> CdsModelUtils.getFunction(model, entityName, functionName));
	}

	private Restriction lookup(String key, Supplier<Optional<? extends CdsAnnotatable>> definition) {
		return restrictions.computeIfAbsent(key, k -> definition.get().map(Restriction::create)).orElse(null);
	}
}
