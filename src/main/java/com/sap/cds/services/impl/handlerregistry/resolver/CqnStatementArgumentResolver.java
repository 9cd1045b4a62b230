package com.sap.cds.services.impl.handlerregistry.resolver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnUpsert;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.cds.CqnService;
import com.sap.cds.services.impl.handlerregistry.HandlerDescriptor;

/**
 * Resolves a CQN statement argument (e.g. {@link CqnSelect}) to the statement under the key "cqn" of the
 * event context.
 * <pre>
 * &#64;Before
 * public void doSomething(CqnUpdate update) {
 *     // registered for UPDATE, if the annotation names no event
 * }
 * </pre>
 * A statement of another type than the parameter's resolves to {@code null}.
 */
public class CqnStatementArgumentResolver implements ArgumentResolver {

	/** Statement type and the CRUD event whose "cqn" it is, in the order the events are indicated. */
	private static final Map<Class<? extends CqnStatement>, String> statementEvents = new LinkedHashMap<>();

	static {
		statementEvents.put(CqnSelect.class, CqnService.EVENT_READ);
		statementEvents.put(CqnInsert.class, CqnService.EVENT_CREATE);
		statementEvents.put(CqnUpdate.class, CqnService.EVENT_UPDATE);
		statementEvents.put(CqnUpsert.class, CqnService.EVENT_UPSERT);
		statementEvents.put(CqnDelete.class, CqnService.EVENT_DELETE);
	}

	private final Class<?> statementType;

	private final String[] events;

	/**
	 * @param type the parameter type
	 * @return the resolver or {@code null} if the type is no {@link CqnStatement}
	 */
	public static CqnStatementArgumentResolver createIfApplicable(Class<?> type) {
		return CqnStatement.class.isAssignableFrom(type) ? new CqnStatementArgumentResolver(type) : null;
	}

	private CqnStatementArgumentResolver(Class<?> type) {
		this.statementType = type;
		// A statement type implies its event (Select -> READ); a common supertype implies the events of
		// all statement types below it (CqnStatement -> all CRUD events).
		List<String> implied = new ArrayList<>();
		statementEvents.forEach((stmt, event) -> {
			if (stmt.isAssignableFrom(type) || type.isAssignableFrom(stmt)) {
				implied.add(event);
			}
		});
		this.events = implied.toArray(new String[0]);
	}

	@Override
	public Object resolve(EventContext context) {
		Object cqn = context.get("cqn");
		return statementType.isInstance(cqn) ? cqn : null;
	}

	@Override
	public void verifyOrThrow(HandlerDescriptor descriptor) {
		// any event may carry a statement (CRUD, draft events, bound actions and functions)
	}

	@Override
	public String[] indicateEvents() {
		return events.clone();
	}

}
