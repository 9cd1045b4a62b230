// Stand-in for the database: the part a change set plays in the in-memory database; cancel undoes the change set's writes.
package com.sap.cds.stub.persistence;

import java.util.ArrayList;
import java.util.List;

import com.sap.cds.services.changeset.ChangeSetMember;

public class UndoMember implements ChangeSetMember {

	private final String name;
	private final InMemoryStore store;
	private final Runnable onClose;
	private final List<Runnable> undos = new ArrayList<>();

	UndoMember(String name, InMemoryStore store, Runnable onClose) {
		this.name = name;
		this.store = store;
		this.onClose = onClose;
	}

	synchronized void add(Runnable undo) {
		undos.add(undo);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public synchronized void complete() {
		undos.clear();
		onClose.run();
	}

	/** Undoes the writes, last first; locks the store before this member, as writes do. */
	@Override
	public void cancel() {
		synchronized (store) {
			synchronized (this) {
				for (int i = undos.size() - 1; i >= 0; i--) {
					undos.get(i).run();
				}
				undos.clear();
			}
		}
		onClose.run();
	}

	@Override
	public boolean isMarkedForCancel() {
		return false;
	}
}
