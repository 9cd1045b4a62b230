package com.sap.cds.services.impl.cds;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnUpsert;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsService;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.Service;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.model.CdsModelUtils;
import com.sap.cds.services.utils.services.AbstractCqnService;
import com.sap.cds.util.ProjectionResolver;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for services that are bound to a service definition of the CDS model.
 * 
 * <p>
 * The service definition is referenced by name and resolved through the {@link #getDefinition()} method.
 * Statements run on the service are resolved along the projections of entities belonging to this
 * service definition before they are executed.
 */
public class AbstractCdsDefinedService extends AbstractCqnService
{
	private static final Logger logger = LoggerFactory.getLogger(AbstractCdsDefinedService.class);

	private final String definitionName;

	/**
	 * The model argument is optional: with a null model the service binds to the definition of its
	 * own name, so service "S" with no model uses definition "S".
	 */
	protected AbstractCdsDefinedService(String name, String model, CdsRuntime runtime)
	{
		super(name, runtime);
		this.definitionName = model != null ? model : name;
		runtime.getCdsModel().getService(definitionName);
	}

	/**
	 * Returns the service definition applicable for the current request.
	 * 
	 * <p>
	 * Note: The service definition is looked up in the model of the current request context.
	 * 
	 * @return the current service definition
	 */
	public CdsService getDefinition()
	{
		// Looked up on every call in the current request's model rather than cached, so the result
		// follows whichever model the request context carries.
		return RequestContext.getCurrent(runtime).getModel().getService(definitionName);
	}

	@Override
	public Result run(CqnSelect select, Map<String, Object> namedParameters)
	{
		// Only selects whose source is an entity reference are projection-resolved; selects from
		// other sources, such as subqueries, run unchanged.
		return select.from().isRef()
				? runProjected(select, q -> super.run(q, namedParameters))
				: super.run(select, namedParameters);
	}

	@Override
	public Result run(CqnInsert insert)
	{
		return runProjected(insert, q -> super.run(q));
	}

	@Override
	public Result run(CqnUpsert upsert)
	{
		return runProjected(upsert, q -> super.run(q));
	}

	@Override
	public Result run(CqnUpdate update, Iterable<Map<String, Object>> data)
	{
		return runProjected(update, q -> super.run(q, data));
	}

	@Override
	public Result run(CqnDelete delete, Iterable<Map<String, Object>> keys)
	{
		return runProjected(delete, q -> super.run(q, keys));
	}

	/**
	 * Resolves the projections of the statement for all entities whose qualifier is this service's
	 * definition, runs the resolved statement and transforms a non-null result back.
	 */
	@SuppressWarnings("unchecked")

	private <T extends CqnStatement> Result runProjected(T query, Function<T, Result> runFn)
	{
		logger.debug("CQN >>{}<<", query);

		CdsModel model = RequestContext.getCurrent(runtime).getModel();
		CdsModelUtils.getEntityPath(query.ref(), model);

		ProjectionResolver<T> resolver = ProjectionResolver.create(model, query)
				.condition((parent, node) -> {
					CdsEntity target = CdsModelUtils.getEntityPath(node.ref(), model).rootEntity();
					return target.getQualifier().equals(definitionName);
				})
				.resolveAll();

		logger.debug("CQN (projected) >>{}<<", resolver.getResolvedStatement());
		Result result = runFn.apply((T) resolver.getResolvedStatement());
		// A null result is passed back as null, since there is nothing to transform.
		return result == null ? result : resolver.transform(result);
	}

	/**
	 * Events without a target entity are not checked. An entity qualified "DRAFT" passes for any
	 * service. -11000 is below the -10900 of AuthorizationHandler and the -10800 of
	 * CapabilitiesHandler.
	 */
	@Before
	@HandlerOrder(-11000)
	private void checkEntityFitsService(EventContext context)
	{
		if (context.getTarget() != null) {
			String entityQualifier = context.getTarget().getQualifier();
			// Uses the definition of the service that received the event, unwrapped through
			// downcast, not of this instance.
			String serviceName = downcast(context.getService()).getDefinition().getQualifiedName();

			if (!entityQualifier.equals(serviceName) && !entityQualifier.equals("DRAFT")) {
				throw new ErrorStatusException(CdsErrorStatuses.MISDIRECTED_ENTITY, serviceName, context.getTarget().getQualifiedName());
			}
		}
	}

	/**
	 * The order is Integer.MAX_VALUE - 1. Only events declared in the current definition are
	 * marked completed; other events are left untouched.
	 */
	@On
	@HandlerOrder(Integer.MAX_VALUE - 1)
	private void autoCompleteDeclaredEvents(EventContext context)
	{
		if (getDefinition().events().anyMatch(e -> context.getEvent().equals(e.getName()))) {
			context.setCompleted();
		}
	}

	/**
	 * Proxies whose handler is a TypedCqnServiceInvocationHandler are unwrapped recursively, so
	 * nested wrappers are handled. Anything else, including other proxies, is cast directly and
	 * throws ClassCastException if it is not an AbstractCdsDefinedService.
	 */
	public static AbstractCdsDefinedService downcast(Service service)
	{
		if (Proxy.isProxyClass(service.getClass())) {
			if (Proxy.getInvocationHandler(service) instanceof TypedCqnServiceInvocationHandler) {
				return downcast(TypedCqnServiceInvocationHandler.class.cast(Proxy.getInvocationHandler(service)).getDelegatedService());
			}
		}

		return (AbstractCdsDefinedService) service;
	}
}
