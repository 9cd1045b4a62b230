// Stand-in for the database: the PersistenceService whose ON handler runs the CRUD events' statements on in-memory rows.
package com.sap.cds.stub.persistence;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Consumer;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.cds.CdsCreateEventContext;
import com.sap.cds.services.cds.CdsDeleteEventContext;
import com.sap.cds.services.cds.CdsReadEventContext;
import com.sap.cds.services.cds.CdsUpdateEventContext;
import com.sap.cds.services.cds.CdsUpsertEventContext;
import com.sap.cds.services.changeset.ChangeSetContext;
import com.sap.cds.services.changeset.ChangeSetContextSPI;
import com.sap.cds.services.persistence.PersistenceService;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.services.AbstractCqnService;

public class InMemoryPersistenceService extends AbstractCqnService implements PersistenceService {

	/** After the ON handlers of the application (default order), like the library's default ON handlers. */
	static final int ORDER = 11000;

	/**
	 * Unlike the library's default persistence service, which works on a database through JDBC,
	 * this one holds its rows only in this object's memory. They are gone when the runtime stops.
	 */
	private final InMemoryStore store = new InMemoryStore();
	private final Map<ChangeSetContext, UndoMember> members = new IdentityHashMap<>();

	public InMemoryPersistenceService(String name, CdsRuntime runtime) {
		super(name, runtime);
		on(new String[] { EVENT_READ, EVENT_CREATE, EVENT_UPDATE, EVENT_UPSERT, EVENT_DELETE }, new String[] { "*" }, ORDER, this::execute);
	}

	@SuppressWarnings("unchecked")
	private void execute(EventContext context) {
		StatementExecutor executor = new StatementExecutor(store, context.getModel(), undoLog());
		executor.user = context.getUserInfo().getName();
		Result result = executor.execute((CqnStatement) context.get("cqn"), (Map<String, Object>) context.get("cqnNamedValues"),
				(Iterable<Map<String, Object>>) context.get("cqnValueSets"));
		switch (context.getEvent()) {
		case EVENT_READ -> context.as(CdsReadEventContext.class).setResult(result);
		case EVENT_CREATE -> context.as(CdsCreateEventContext.class).setResult(result);
		case EVENT_UPDATE -> context.as(CdsUpdateEventContext.class).setResult(result);
		case EVENT_UPSERT -> context.as(CdsUpsertEventContext.class).setResult(result);
		default -> context.as(CdsDeleteEventContext.class).setResult(result);
		}
	}

	/** Records the undo of each write in the member of the current change set. */
	private Consumer<Runnable> undoLog() {
		if (!ChangeSetContext.isActive() || !(ChangeSetContext.getCurrent() instanceof ChangeSetContextSPI changeSet)) {
			return undo -> {
			};
		}
		synchronized (members) {
			UndoMember member = members.get(changeSet);
			if (member == null && !changeSet.hasChangeSetMember(getName())) {
				member = new UndoMember(getName(), store, () -> {
					synchronized (members) {
						members.remove(changeSet);
					}
				});
				changeSet.register(member);
				members.put(changeSet, member);
			}
			return member != null ? member::add : undo -> {
			};
		}
	}
}
