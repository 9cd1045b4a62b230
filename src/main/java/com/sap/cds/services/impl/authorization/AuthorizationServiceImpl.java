/*
 * Each access question is put into its own event context, emitted on this service, and answered by
 * the result the handlers leave on the context. Only a result of exactly TRUE grants access, so a
 * null result, meaning no handler answered, denies. hasEntityAccess adds a second step when deep
 * authorization is enabled and a query is given: it walks the query and checks READ access on
 * every entity the checker reports, by calling itself. calcWhereCondition passes its result on
 * unchanged.
 */
package com.sap.cds.services.impl.authorization;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.services.ServiceDelegator;
import com.sap.cds.services.authorization.ActionAccessEventContext;
import com.sap.cds.services.authorization.AuthorizationService;
import com.sap.cds.services.authorization.CalcWhereConditionEventContext;
import com.sap.cds.services.authorization.EntityAccessEventContext;
import com.sap.cds.services.authorization.FunctionAccessEventContext;
import com.sap.cds.services.authorization.ServiceAccessEventContext;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Answers each question by an event, handled by AuthorizationDefaultOnHandler unless a handler of the application answers first. */
public class AuthorizationServiceImpl extends ServiceDelegator implements AuthorizationService {

	public AuthorizationServiceImpl(String name) {
		super(name);
	}

	@Override
	public boolean hasServiceAccess(String serviceName, String eventName) {
		ServiceAccessEventContext context = ServiceAccessEventContext.create();
		context.setAccessServiceName(serviceName);
		context.setAccessEventName(eventName);
		emit(context);
		return Boolean.TRUE.equals(context.getResult());
	}

	/** With deep authorization, the entities the query reaches through associations must be readable, too. */
	@Override
	public boolean hasEntityAccess(String entityName, String eventName, CqnStatement query) {
		EntityAccessEventContext context = EntityAccessEventContext.create();
		context.setAccessEntityName(entityName);
		context.setAccessEventName(eventName);
		context.setAccessQuery(query);
		emit(context);
		// The deep check is skipped in three cases: the first answer already denies, there is no
		// query, or the property is off. The recursive READ calls below pass a null query, so they
		// never recurse further.
		if (!Boolean.TRUE.equals(context.getResult()) || query == null
				|| !context.getCdsRuntime().getEnvironment().getCdsProperties().getSecurity().getAuthorization().getDeep().isEnabled()) {
			return Boolean.TRUE.equals(context.getResult());
		}
		// Every denied entity is collected rather than stopping at the first one, and access is
		// granted only if the set stays empty. Example: a query whose checker reports an entity
		// with READ denied yields a set with that name, so the result is false.
		Set<String> denied = new HashSet<>();
		query.accept(new StaticAuthorizationsDeepChecker(context, query, List.of(entityName), entity -> {
			if (!hasEntityAccess(entity.getQualifiedName(), "READ", null)) {
				denied.add(entity.getQualifiedName());
			}
		}));
		return denied.isEmpty();
	}

	@Override
	public boolean hasActionAccess(String entityName, String actionName) {
		ActionAccessEventContext context = ActionAccessEventContext.create();
		context.setEntityName(entityName);
		context.setActionName(actionName);
		emit(context);
		return Boolean.TRUE.equals(context.getResult());
	}

	@Override
	public boolean hasFunctionAccess(String entityName, String functionName) {
		FunctionAccessEventContext context = FunctionAccessEventContext.create();
		context.setEntityName(entityName);
		context.setFunctionName(functionName);
		emit(context);
		return Boolean.TRUE.equals(context.getResult());
	}

	@Override
	public CqnPredicate calcWhereCondition(String entityName, String eventName) {
		CalcWhereConditionEventContext context = CalcWhereConditionEventContext.create();
		context.setEntityName(entityName);
		context.setEventName(eventName);
		emit(context);
		// No conversion here; a null result reaches the caller as null.
		return context.getResult();
	}
}
