// Stand-in for the API this library is written against: base of CQN services; run(statement) emits the statement's typed CRUD event.
package com.sap.cds.services.utils.services;

import java.util.Map;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnAnalyzer;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnUpsert;
import com.sap.cds.services.ServiceDelegator;
import com.sap.cds.services.cds.CdsCreateEventContext;
import com.sap.cds.services.cds.CdsDeleteEventContext;
import com.sap.cds.services.cds.CdsReadEventContext;
import com.sap.cds.services.cds.CdsUpdateEventContext;
import com.sap.cds.services.cds.CdsUpsertEventContext;
import com.sap.cds.services.cds.CqnService;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.runtime.CdsRuntime;

/**
 * Each run overload wraps the statement, with its named values or value sets where given, in the
 * matching typed CRUD event context, emits it and returns the result that handlers set; the entity
 * name comes from a one-segment ref directly, else from the current request's model.
 */
public abstract class AbstractCqnService extends ServiceDelegator implements CqnService {

	protected final CdsRuntime runtime;

	protected AbstractCqnService(String name, CdsRuntime runtime) {
		super(name);
		this.runtime = runtime;
	}

	@Override
	public Result run(CqnSelect select, Map<String, Object> namedValues) {
		CdsReadEventContext context = CdsReadEventContext.create(entityName(select));
		context.setCqn(select);
		context.setCqnNamedValues(namedValues);
		emit(context);
		return context.getResult();
	}

	@Override
	public Result run(CqnInsert insert) {
		CdsCreateEventContext context = CdsCreateEventContext.create(entityName(insert));
		context.setCqn(insert);
		emit(context);
		return context.getResult();
	}

	@Override
	public Result run(CqnUpsert upsert) {
		CdsUpsertEventContext context = CdsUpsertEventContext.create(entityName(upsert));
		context.setCqn(upsert);
		emit(context);
		return context.getResult();
	}

	@Override
	public Result run(CqnUpdate update, Iterable<Map<String, Object>> valueSets) {
		CdsUpdateEventContext context = CdsUpdateEventContext.create(entityName(update));
		context.setCqn(update);
		context.setCqnValueSets(valueSets);
		emit(context);
		return context.getResult();
	}

	@Override
	public Result run(CqnDelete delete, Iterable<Map<String, Object>> valueSets) {
		CdsDeleteEventContext context = CdsDeleteEventContext.create(entityName(delete));
		context.setCqn(delete);
		context.setCqnValueSets(valueSets);
		emit(context);
		return context.getResult();
	}

	/** The entity the statement targets: its ref's entity, or the end of its path. */
	private String entityName(CqnStatement statement) {
		if (statement.ref().size() == 1) {
			return statement.ref().firstSegment();
		}
		return CqnAnalyzer.create(RequestContext.getCurrent(runtime).getModel()).analyze(statement.ref()).targetEntity().getQualifiedName();
	}
}
