/*
 * Parses a privilege's CXN where condition into a predicate once per distinct string and caches
 * it. Each call then resolves the cached predicate for the given user, passing the privilege's CQL
 * where text as the resource name used in errors.
 */
package com.sap.cds.services.impl.authorization;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.impl.parser.TokenParser;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.services.request.UserInfo;
import com.sap.cds.services.utils.model.Privilege;

import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The where conditions of privileges, parsed once, resolved for the user of each call. */
class PredicateLookup {
	private static final ObjectMapper MAPPER = new ObjectMapper();
	/**
	 * Keyed by the CXN string itself, so privileges with the same condition share one parsed
	 * predicate; entries are only ever added.
	 */
	private final Map<String, CqnPredicate> predicates = new ConcurrentHashMap<>();

	CqnPredicate resolvePredicate(Privilege privilege, UserInfo user) {
		// If parse throws, computeIfAbsent stores no entry, so the next call tries again. A null
		// CXN string throws NullPointerException, because ConcurrentHashMap accepts no null keys.
		CqnPredicate predicate = predicates.computeIfAbsent(privilege.getCxnWhereCondition(), PredicateLookup::parse);
		return PredicateResolver.resolve(predicate, user, privilege.getWhereCQL());
	}

	private static CqnPredicate parse(String cxn) {
		try {
			Map<?, ?> json = MAPPER.readValue(cxn, Map.class);
			// An object whose xpr is a token list is parsed as a predicate. Any other object is
			// parsed as a single value and cast, which fails if that value is not a predicate.
			return json.get("xpr") instanceof List<?> xpr ? TokenParser.predicate(xpr) : (CqnPredicate) TokenParser.value(json);
		} catch (JsonProcessingException e) {
			// Malformed JSON is rethrown as an unchecked exception.
			throw new UncheckedIOException(e);
		}
	}
}
