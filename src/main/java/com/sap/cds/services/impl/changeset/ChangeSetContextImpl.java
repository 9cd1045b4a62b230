/*
 * Manages nested change sets per thread on a stack: open and attach push a new context and close
 * pops the top one. Members registered on a context are all completed or all cancelled when it
 * closes, and listeners hear beforeClose and then afterClose with whether the change set
 * completed. Contexts created by attach are shadows that accept at most one member and skip the
 * before-close and complete-or-cancel phase. Errors from listeners or members are collected and
 * rethrown only after every afterClose has run.
 */
package com.sap.cds.services.impl.changeset;

import com.sap.cds.services.ServiceException;
import com.sap.cds.services.changeset.ChangeSetContextSPI;
import com.sap.cds.services.changeset.ChangeSetListener;
import com.sap.cds.services.changeset.ChangeSetMember;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeSetContextImpl implements ChangeSetContextSPI {

	private static final Logger logger = LoggerFactory.getLogger(ChangeSetContextImpl.class);

	/**
	 * Shared by all threads, so ids are unique per JVM and start at 1.
	 */
	private static final AtomicInteger idProvider = new AtomicInteger();

	private boolean isTransactional;
	private boolean markedForCancel;
	private boolean isClosed;

	private final int id;
	private final boolean shadow;

	private List<ChangeSetListener> listeners = new ArrayList<>();
	private LinkedList<ChangeSetMember> members = new LinkedList<>();

	private ChangeSetContextImpl(boolean shadow, boolean isTransactional) {
		this.id = idProvider.incrementAndGet();
		this.shadow = shadow;
		// Read before initChangeSetContext pushes this context, so a change set opened inside a
		// transactional one is transactional too.
		this.isTransactional = isTransactional || isOuterTransactional();
	}

	/**
	 * Checks whether the parent (outer) change set is transactional.
	 *
	 * @return true if the parent (outer) change set is transactional
	 */
	private static boolean isOuterTransactional() {
		Stack<ChangeSetContextImpl> parents = changeSetContexts.get();
		return (!parents.isEmpty() && parents.peek().isMarkedTransactional());
	}

	public static ChangeSetContextImpl open(boolean isTransactional) {
		return initChangeSetContext(false, isTransactional);
	}

	public static ChangeSetContextImpl attach() {
		return initChangeSetContext(true, true);
	}

	private static ChangeSetContextImpl initChangeSetContext(boolean shadow, boolean isTransactional) {
		ChangeSetContextImpl changeSetContext = new ChangeSetContextImpl(shadow, isTransactional);
		changeSetContexts.get().push(changeSetContext);
		logger.debug("Opened {}ChangeSet {}", shadow ? "shadow " : "", changeSetContext.getId());
		return changeSetContext;
	}

	public static ChangeSetContextSPI getCurrent() {
		Stack<ChangeSetContextImpl> stack = changeSetContexts.get();
		return stack.isEmpty() ? null : stack.peek();
	}

	public int getId() {
		return id;
	}

	/**
	 * close pops whatever is on top of this thread's stack, so contexts must be closed on the
	 * opening thread in reverse order of opening.
	 */
	private static final ThreadLocal<Stack<ChangeSetContextImpl>> changeSetContexts = ThreadLocal
			.withInitial(() -> new Stack<>());

	public boolean isMarkedTransactional() {
		return isTransactional;
	}

	public void markTransactional() {
		this.isTransactional = true;
	}

	@Override
	public void register(ChangeSetListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void register(ChangeSetMember member) {
		// A shadow context accepts only its first member.
		if (shadow && !members.isEmpty()) {
			throw new ErrorStatusException(CdsErrorStatuses.MULTIPLE_CHANGE_SET_MEMBERS, id);
		}
		// A member is rejected if its name or the member itself is already present.
		if (members.stream().anyMatch(m -> Objects.equals(m.getName(), member.getName()))
				|| members.contains(member)) {
			throw new ErrorStatusException(CdsErrorStatuses.DUPLICATE_CHANGE_SET_MEMBERS, member.getName(), id);
		}
		// Adding at the front makes close process members in reverse registration order:
		// registering A then B completes B before A.
		members.addFirst(member);
	}

	@Override
	public boolean hasChangeSetMember(String name) {
		return members.stream().anyMatch(member -> member.getName().equals(name));
	}

	public void triggerBeforeClose() {
		try {
			// The size is re-read on each pass, so listeners registered while beforeClose runs are
			// called as well.
			for (int i = 0; i < listeners.size(); i++) {
				listeners.get(i).beforeClose();
			}
		} catch (Exception e) {
			// A failing listener forces cancellation of every member before the exception reaches
			// close as the rejection.
			markForCancel();
			logger.info("Exception in listener marked the ChangeSet {} as cancelled: {}", getId(), e.getMessage());
			throw e;
		}
	}

	public void close() {
		if (isClosed) {
			return;
		}
		// Set first, so a repeated or re-entrant close returns immediately.
		isClosed = true;

		ServiceException rejectException = null;
		ServiceException closeException = null;

		try {
			if (!shadow) {
				try {
					triggerBeforeClose();
				} catch (ServiceException e) {
					rejectException = e;
				} catch (Exception e) {
					rejectException = new ServiceException(e);
				}
				// A single member marked for cancel cancels the whole change set.
				ChangeSetMember[] membersCopy = members.toArray(new ChangeSetMember[0]);
				for (ChangeSetMember member : membersCopy) {
					if (member.isMarkedForCancel()) {
						markForCancel();
						logger.info("Rollback only status in member {} marked the ChangeSet {} as cancelled",
								member.getName(), getId());
					}
				}
				// The outcome is fixed once here, so every member is either cancelled or
				// completed, never a mix.
				boolean markedForCancel = isMarkedForCancel();
				logger.debug("{} ChangeSet {}", markedForCancel ? "Cancelling" : "Completing", getId());
				for (ChangeSetMember member : membersCopy) {
					try {
						if (markedForCancel) {
							member.cancel();
						} else {
							member.complete();
						}
					} catch (Exception e) {
						logger.error("Unexpected exception during {} of member {} in ChangeSet {}: {}",
								(markedForCancel ? "cancelation" : "completion"), member.getName(), getId(),
								e.getMessage(), e);
						// Only the first member failure is kept; later ones are just logged, and
						// every remaining member is still processed.
						if (closeException == null) {
							if (markedForCancel) {
								closeException = new ErrorStatusException(CdsErrorStatuses.CHANGESET_CANCELATION_FAILED,
										member.getName(), getId(), e);
							} else {
								closeException = new ErrorStatusException(CdsErrorStatuses.CHANGESET_COMPLETION_FAILED,
										member.getName(), getId(), e);
							}
						}
					}
				}
			}
		} finally {
			// Popping in finally keeps the thread's stack balanced even when an unchecked
			// exception escapes the phase above.
			changeSetContexts.get().pop();
			logger.debug("Closed {}ChangeSet {}", shadow ? "shadow " : "", getId());
		}

		ChangeSetListener[] listenersCopy = listeners.toArray(new ChangeSetListener[0]);
		for (ChangeSetListener listener : listenersCopy) {
			// Listeners get false when the change set was cancelled or any member failed; their
			// own exceptions are only logged.
			boolean completed = !markedForCancel && closeException == null;
			try {
				listener.afterClose(completed);
			} catch (Exception e) {
				logger.error("Unexpected exception during afterClose of ChangeSet {}: {}", getId(), e.getMessage(), e);
			}
		}

		// A member failure takes precedence over a rejection from beforeClose; either is thrown
		// only after all listeners ran.
		if (closeException != null) {
			throw closeException;
		}
		if (rejectException != null) {
			throw rejectException;
		}
	}

	boolean isClosed() {
		return isClosed;
	}

	@Override
	public void markForCancel() {
		markedForCancel = true;
	}

	@Override
	public boolean isMarkedForCancel() {
		return markedForCancel;
	}

}
