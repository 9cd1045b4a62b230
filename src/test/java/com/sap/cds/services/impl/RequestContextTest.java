/*
 * Covers nesting of request contexts and the life cycle of change sets on one runtime built by
 * RuntimeStartTest.start. The first test opens an outer request context with a modified user,
 * parameters and feature toggles, then opens inner contexts that each inherit or replace parts of
 * it, checking the tenant in the logging MDC during and after each one. The second registers a
 * member and a listener in each change set and checks the order of their callbacks for completion,
 * cancel and a thrown exception.
 */
package com.sap.cds.services.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.changeset.ChangeSetContext;
import com.sap.cds.services.changeset.ChangeSetListener;
import com.sap.cds.services.changeset.ChangeSetMember;
import com.sap.cds.services.request.FeatureTogglesInfo;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.CdsErrorStatuses;

class RequestContextTest {

	private final CdsRuntime runtime = RuntimeStartTest.start(Map.of());

	@Test
	void usersParametersAndFeatureTogglesNest() {
		assertFalse(RequestContext.isActive());
		// modifyUser, modifyParameters and featureToggles only configure the context; it becomes
		// active only inside run, and isActive is false before and after.
		runtime.requestContext().modifyUser(u -> u.setName("alice").setTenant("t1").addRole("admin").setAdditionalAttribute("email", "a@x"))
				.modifyParameters(p -> p.setLocale(Locale.GERMAN).setHeader("X-Custom", "1"))
				.featureToggles(FeatureTogglesInfo.create(Map.of("beta", true))).run(outer -> {
					assertEquals(outer, RequestContext.getCurrent(runtime));
					assertEquals("alice", outer.getUserInfo().getName());
					assertTrue(outer.getUserInfo().hasRole("admin"));
					// While the context runs, its tenant is put into the MDC under "tenant_id".
					assertEquals("t1", MDC.get("tenant_id"));
					// Header lookup ignores case: set as "X-Custom", read as "x-custom".
					assertEquals("1", outer.getParameterInfo().getHeader("x-custom"));
					assertTrue(outer.getFeatureTogglesInfo().isEnabled("beta"));

					// systemUser swaps only the user; tenant, locale and toggles are inherited
					// from the outer context.
					runtime.requestContext().systemUser().run(inner -> {
						assertTrue(inner.getUserInfo().isSystemUser());
						assertEquals("t1", inner.getUserInfo().getTenant());
						assertEquals(Locale.GERMAN, inner.getParameterInfo().getLocale());
						assertTrue(inner.getFeatureTogglesInfo().isEnabled("beta"));
					});
					// modifyUser receives the inherited user with its "email" attribute; removing
					// it leaves the inner user with no additional attributes at all.
					runtime.requestContext().modifyUser(u -> assertEquals("a@x", u.getAdditionalAttributes().remove("email"))).run(inner -> {
						assertFalse(inner.getUserInfo().getAdditionalAttributes().containsKey("email"));
						assertTrue(inner.getUserInfo().getAdditionalAttributes().isEmpty());
					});
					// systemUserProvider yields a system user without tenant, so the MDC tenant is
					// cleared here and set back to "t1" once the inner context ends.
					runtime.requestContext().systemUserProvider().run(inner -> {
						assertNull(inner.getUserInfo().getTenant());
						assertNull(MDC.get("tenant_id"));
					});
					assertEquals("t1", MDC.get("tenant_id"));
					runtime.requestContext().privilegedUser().run(inner -> {
						assertTrue(inner.getUserInfo().isPrivileged());
						assertEquals("t1", inner.getUserInfo().getTenant());
					});
					// anonymousUser drops authentication and clearParameters drops the inherited
					// locale.
					runtime.requestContext().anonymousUser().clearParameters().run(inner -> {
						assertFalse(inner.getUserInfo().isAuthenticated());
						assertNull(inner.getParameterInfo().getLocale());
					});
					// Toggles already set by the outer context cannot be replaced in a nested one;
					// featureToggles throws FEATURETOGGLESINFO_OVERRIDE at once, before any run.
					ServiceException override = assertThrows(ServiceException.class,
							() -> runtime.requestContext().featureToggles(FeatureTogglesInfo.all()));
					assertEquals(CdsErrorStatuses.FEATURETOGGLESINFO_OVERRIDE, override.getErrorStatus());
				});
		// Closing the outer context deactivates it and removes the tenant from the MDC.
		assertFalse(RequestContext.isActive());
		assertNull(MDC.get("tenant_id"));
	}

	@Test
	void changeSetsCompleteOrCancelTheirMembersAndTellListeners() {
		List<String> events = new ArrayList<>();
		runtime.changeSetContext().run(changeSet -> {
			track(changeSet, "a", events);
			assertTrue(ChangeSetContext.isActive());
		});
		// A normal end calls beforeClose, then completes the member, then afterClose with true.
		assertEquals(List.of("before", "complete a", "after true"), events);

		events.clear();
		runtime.changeSetContext().run(changeSet -> {
			track(changeSet, "b", events);
			// markForCancel makes the close cancel the member instead, and afterClose receives
			// false.
			changeSet.markForCancel();
		});
		assertEquals(List.of("before", "cancel b", "after false"), events);

		events.clear();
		Consumer<ChangeSetContext> failing = changeSet -> {
			track(changeSet, "c", events);
			throw new IllegalStateException("failed");
		};
		// An exception from the body cancels the change set the same way and reaches the caller
		// unchanged.
		assertThrows(IllegalStateException.class, () -> runtime.changeSetContext().run(failing));
		assertEquals(List.of("before", "cancel c", "after false"), events);

		events.clear();
		// Emitted without an explicit change set; after the failure no change set is left active.
		ServiceException failure = assertThrows(ServiceException.class,
				() -> runtime.getServiceCatalog().getService("demo").emit(EventContext.create("unknown", null)));
		assertEquals(CdsErrorStatuses.NO_ON_HANDLER, failure.getErrorStatus());
		assertFalse(ChangeSetContext.isActive());
	}

	/**
	 * Registers a member that records complete or cancel under its name and a listener that
	 * records both close callbacks, all into the shared events list; the cast requires the change
	 * set to implement ChangeSetContextSPI.
	 */
	private static void track(ChangeSetContext changeSet, String name, List<String> events) {
		((com.sap.cds.services.changeset.ChangeSetContextSPI) changeSet).register(new ChangeSetMember() {

			@Override
			public String getName() {
				return name;
			}

			@Override
			public void complete() {
				events.add("complete " + name);
			}

			@Override
			public void cancel() {
				events.add("cancel " + name);
			}

			@Override
			public boolean isMarkedForCancel() {
				// The member never asks for cancellation itself, so the outcome depends only on
				// the change set.
				return false;
			}
		});
		changeSet.register(new ChangeSetListener() {

			@Override
			public void beforeClose() {
				events.add("before");
			}

			@Override
			public void afterClose(boolean completed) {
				events.add("after " + completed);
			}
		});
	}
}
