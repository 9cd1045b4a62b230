/*
 * Exercises the draft lifecycle of DraftService on the drafts model: creating and patching drafts,
 * preparing, activating, editing, cancelling, reading by scenario, garbage collection and draft
 * messages. Before each test a fresh runtime is built, and the two services are taken from its
 * catalog. Most calls go through as, which runs the draft API in a request context for a named
 * user. Test data comes from newOrder, activate, edit and patch. Assertions then read through the
 * draft service or look at the draft tables directly through the persistence service, which does
 * not apply draft handling.
 */
package com.sap.cds.services.impl.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sap.cds.Result;
import com.sap.cds.ResultBuilder;
import com.sap.cds.Row;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.draft.DraftEditEventContext;
import com.sap.cds.services.draft.DraftGcEventContext;
import com.sap.cds.services.draft.DraftPrepareEventContext;
import com.sap.cds.services.draft.DraftService;
import com.sap.cds.services.impl.environment.SimplePropertiesProvider;
import com.sap.cds.services.impl.mt.MultitenancyTest;
import com.sap.cds.services.messages.MessageTarget;
import com.sap.cds.services.persistence.PersistenceService;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;

class DraftTest {

	/**
	 * Qualified name of the draft-enabled entity; prepareAndActivate appends "_drafts" to it to
	 * read the draft table directly.
	 */
	private static final String ORDERS = "DraftService.Orders";

	private CdsRuntime runtime;
	private DraftService service;
	private PersistenceService db;

	@BeforeEach
	void start() {
		// A deletion timeout of one day (P1D) is what garbageCollection exceeds by backdating a
		// draft by two days. The Tenants handler supplies the tenants t1 and provider that the
		// periodic collection visits.
		runtime = CdsRuntimeConfigurer.create(new SimplePropertiesProvider(Map.of("cds.drafts.deletionTimeout", "P1D", "cds.drafts.gc.maxPause", "PT0.01S")))
				.cdsModel("drafts.csn").serviceConfigurations().eventHandlerConfigurations().eventHandler(new MultitenancyTest.Tenants())
				.providerConfigurations().complete();
		service = runtime.getServiceCatalog().getService(DraftService.class, "DraftService");
		// db bypasses draft handling, so tests can count rows in the draft tables and backdate
		// administrative data.
		db = runtime.getServiceCatalog().getService(PersistenceService.class, PersistenceService.DEFAULT_NAME);
	}

	/**
	 * Only the user name is replaced, so a tenant set by an enclosing request context carries
	 * through, as garbageCollectionRunsOncePerTenantAndInterval relies on.
	 */
	private <T> T as(String user, Function<RequestContext, T> action) {
		return runtime.requestContext().modifyUser(u -> u.setName(user)).run(action);
	}

	private Result run(String user, CqnSelect select) {
		return as(user, ctx -> {
			return service.run(select);
		});
	}

	/**
	 * Filters on both keys, so IsActiveEntity picks the row: order(1, false) addresses the draft
	 * of order 1, order(1, true) its active version.
	 */
	private static CqnStructuredTypeRef order(int id, boolean active) {
		return CQL.entity(ORDERS).filter(CQL.matching(Map.of("ID", id, "IsActiveEntity", active))).asRef();
	}

	/**
	 * Always reads as alice, with the items and the draft administrative data expanded, and
	 * expects a single row.
	 */
	private Row read(int id, boolean active) {
		return run("alice", Select.from(order(id, active))
				.columns(CQL.star(), CQL.to("items").expand(CQL.star()), CQL.to("DraftAdministrativeData").expand(CQL.star()))).single();
	}

	private static Map<?, ?> admin(Row row) {
		// The expanded to-one association comes back as a map, hence the cast.
		return (Map<?, ?>) row.get("DraftAdministrativeData");
	}

	private static List<Object> ids(Result result) {
		return result.stream().map(r -> r.get("ID")).toList();
	}

	/** A new draft of an order with one item, the item created as a draft of its own. */
	private void newOrder(String user, int id) {
		as(user, ctx -> {
			// buyer "a" is the value the active row is later checked against.
			service.newDraft(Insert.into(ORDERS).entry(Map.of("ID", id, "buyer", "a")));
			// The item gets ID id * 10, so order 1 owns item 10, which the message tests address.
			// The lambda returns this result only because as needs a value.
			return service.newDraft(Insert.into("DraftService.OrderItems").entry(Map.of("ID", id * 10, "parent_ID", id, "amount", 2)));
		});
	}

	private Result activate(int id) {
		return as("alice", ctx -> {
			return service.saveDraft(Select.from(order(id, false)));
		});
	}

	/**
	 * Edit is emitted as a raw event context, and its result is read from that context after emit
	 * returns.
	 */
	private Result edit(String user, int id) {
		DraftEditEventContext edit = DraftEditEventContext.create(ORDERS);
		edit.setCqn(Select.from(order(id, true)));
		as(user, ctx -> {
			service.emit(edit);
			return null;
		});
		return edit.getResult();
	}

	private Result patch(int id, Map<String, Object> data) {
		return as("alice", ctx -> {
			return service.patchDraft(Update.entity(order(id, false)).data(data));
		});
	}

	@Test
	void newDraftAndPatch() throws InterruptedException {
		newOrder("alice", 1);
		Row draft = read(1, false);
		assertEquals(false, draft.get("IsActiveEntity"));
		assertEquals("alice", admin(draft).get("CreatedByUser"));
		assertEquals("alice", admin(draft).get("InProcessByUser"));
		// the item draft belongs to the order's draft
		assertEquals(draft.get("DraftAdministrativeData_DraftUUID"),
				((List<Map<?, ?>>) draft.get("items")).get(0).get("DraftAdministrativeData_DraftUUID"));
		// The creation time is kept so the patch can be shown to move it forward.
		Instant created = (Instant) admin(draft).get("LastChangeDateTime");

		// The short sleep lets the patched timestamp be strictly later than the one just recorded.
		Thread.sleep(5);
		patch(1, Map.of("buyer", "b"));
		draft = read(1, false);
		assertEquals("b", draft.get("buyer"));
		assertTrue(((Instant) admin(draft).get("LastChangeDateTime")).isAfter(created));
	}

	@Test
	void prepareAndActivate() {
		newOrder("alice", 1);
		DraftPrepareEventContext prepare = DraftPrepareEventContext.create(ORDERS);
		prepare.setCqn(Select.from(order(1, false)));
		as("alice", ctx -> {
			service.emit(prepare);
			return null;
		});
		// Prepare returns the draft it worked on and creates no active row, as the next line
		// checks.
		assertEquals(List.of(1), ids(prepare.getResult()));
		assertEquals(0, run("alice", Select.from(ORDERS).where(o -> o.get("IsActiveEntity").eq(true))).rowCount());

		assertEquals(true, activate(1).single().get("IsActiveEntity"));
		Row active = read(1, true);
		assertEquals("a", active.get("buyer"));
		assertEquals(2, ((List<Map<?, ?>>) active.get("items")).get(0).get("amount"));
		// Activation removes the draft rows of both entities and the administrative record,
		// leaving only the active data.
		assertEquals(0, db.run(Select.from(ORDERS + "_drafts")).rowCount());
		assertEquals(0, db.run(Select.from("DraftService.OrderItems_drafts")).rowCount());
		assertEquals(0, db.run(Select.from("DRAFT.DraftAdministrativeData")).rowCount());
	}

	@Test
	void editLocksOtherUsersAndCancelKeepsTheActive() {
		newOrder("alice", 1);
		activate(1);
		// Editing copies the active order into a draft marked HasActiveEntity, together with its
		// one item.
		assertEquals(true, edit("alice", 1).single().get("HasActiveEntity"));
		assertEquals(1, ((List<?>) read(1, false).get("items")).size());
		// bob is refused because alice holds the draft of order 1.
		assertThrows(ServiceException.class, () -> edit("bob", 1));

		// Cancelling deletes exactly the one draft and leaves the active order with buyer "a".
		assertEquals(1, as("alice", ctx -> {
			return service.cancelDraft(Delete.from(order(1, false)));
		}).rowCount());
		assertEquals(0, run("alice", Select.from(ORDERS).where(o -> o.get("IsActiveEntity").eq(false))).rowCount());
		assertEquals("a", read(1, true).get("buyer"));
	}

	@Test
	void readsByScenario() {
		newOrder("alice", 1);
		activate(1);
		newOrder("alice", 2);
		activate(2);
		edit("alice", 1);
		// The data now holds: order 1 active with alice's draft, order 2 active only, order 3 a
		// new draft of alice, and order 4 a new draft of bob.
		newOrder("alice", 3);
		newOrder("bob", 4);

		Result actives = run("alice", Select.from(ORDERS).columns("ID", "HasDraftEntity").where(o -> o.get("IsActiveEntity").eq(true)));
		assertEquals(List.of(Map.of("ID", 1, "HasDraftEntity", true), Map.of("ID", 2, "HasDraftEntity", false)), actives.list());
		assertEquals(List.of(2), ids(run("alice", Select.from(ORDERS).where(o -> o.get("ID").eq(2).and(o.get("IsActiveEntity").eq(true))))));
		// alice sees only her own drafts, 1 and 3; bob's draft 4 is left out.
		Result drafts = run("alice", Select.from(ORDERS).columns("ID", "HasActiveEntity").where(o -> o.get("IsActiveEntity").eq(false)));
		assertEquals(List.of(Map.of("ID", 1, "HasActiveEntity", true), Map.of("ID", 3, "HasActiveEntity", false)), drafts.list());

		// the list: actives without an own draft, then the own drafts
		Result list = run("alice", Select.from(ORDERS).columns(CQL.get("ID"), CQL.get("IsActiveEntity"))
				.where(o -> o.get("IsActiveEntity").eq(false).or(o.get("SiblingEntity.IsActiveEntity").isNull())));
		assertEquals(List.of(Map.of("ID", 2, "IsActiveEntity", true), Map.of("ID", 1, "IsActiveEntity", false),
				Map.of("ID", 3, "IsActiveEntity", false)), list.list());

		// Navigating from active order 1 to its sibling lands on the draft.
		assertEquals(false, run("alice", Select.from(CQL.to(List.of(order(1, true).rootSegment(), CQL.refSegment("SiblingEntity")))))
				.single().get("IsActiveEntity"));
		// The reverse path, from the draft to its sibling, reaches the active row, which reports
		// HasDraftEntity.
		assertEquals(true, run("alice", Select.from(CQL.to(List.of(order(1, false).rootSegment(), CQL.refSegment("SiblingEntity")))))
				.single().get("HasDraftEntity"));
		List<Row> siblings = run("alice", Select.from(ORDERS).columns(CQL.get("ID"), CQL.to("SiblingEntity").expand(CQL.get("IsActiveEntity")))
				.where(o -> o.get("IsActiveEntity").eq(true))).list();
		// Order 1's expanded sibling is its draft; order 2 has none, so the expand gives null.
		assertEquals(Map.of("IsActiveEntity", false), siblings.get(0).get("SiblingEntity"));
		assertNull(siblings.get(1).get("SiblingEntity"));
		// The administrative data is also reachable from the active row and names alice as the one
		// working on it.
		assertEquals("alice", run("alice", Select.from(CQL.to(List.of(order(1, true).rootSegment(), CQL.refSegment("DraftAdministrativeData")))))
				.single().get("InProcessByUser"));
	}

	@Test
	void garbageCollection() {
		newOrder("alice", 1);
		newOrder("alice", 2);
		// Only order 1's administrative record is backdated, identified by its draft UUID.
		Object uuid = read(1, false).get("DraftAdministrativeData_DraftUUID");
		// Two days (172800 seconds) lies past the one-day deletion timeout.
		db.run(Update.entity("DRAFT.DraftAdministrativeData").data("LastChangeDateTime", Instant.now().minusSeconds(2 * 86400))
				.where(a -> a.get("DraftUUID").eq(uuid)));
		assertEquals(1, as("alice", ctx -> {
			// Exactly the backdated draft is collected.
			return service.gcDrafts();
		}).rowCount());
		assertEquals(List.of(2), ids(run("alice", Select.from(ORDERS).where(o -> o.get("IsActiveEntity").eq(false)))));
		// One administrative record remains, the one of order 2.
		assertEquals(1, db.run(Select.from("DRAFT.DraftAdministrativeData")).rowCount());
	}

	@Test
	void garbageCollectionRunsOncePerTenantAndInterval() throws InterruptedException {
		List<String> gcs = new CopyOnWriteArrayList<>();
		// counts the runs and leaves the drafts
		service.on("DRAFT_GC", null, context -> {
			gcs.add(context.getUserInfo().getTenant());
			context.as(DraftGcEventContext.class).setResult(ResultBuilder.deletedRows(0).result());
		});
		// after each save, in the background
		List<String> tenants = List.of("t1", "t1", "provider");
		for (int i = 0; i < tenants.size(); i++) {
			int id = i + 1;
			runtime.requestContext().modifyUser(u -> u.setTenant(tenants.get(id - 1))).run(ctx -> {
				newOrder("alice", id);
				activate(id);
			});
		}
		// Polls every 10 ms for at most five seconds until two runs have arrived.
		for (long end = System.currentTimeMillis() + 5000; gcs.size() < 2 && System.currentTimeMillis() < end;) {
			Thread.sleep(10);
		}
		assertEquals(List.of("t1", "provider"), gcs);

		// the periodic run visits every tenant
		gcs.clear();
		newOrder("alice", 9);
		// Without a where clause, this backdates every administrative record.
		db.run(Update.entity("DRAFT.DraftAdministrativeData").data("LastChangeDateTime", Instant.now().minusSeconds(2 * 86400)));
		new DraftGCHandler(runtime).gcAll();
		// Compared as a set because the order in which tenants are visited is not asserted.
		assertEquals(Set.of("t1", "provider"), Set.copyOf(gcs));
	}

	@Test
	void validationErrorsAreStoredAsDraftMessages() {
		newOrder("alice", 1);
		// 20 lies outside the range [1, 10], yet the patch is accepted and the value is stored in
		// the draft.
		patch(1, Map.of("quantity", 20));
		CqnSelect messages = Select.from(order(1, false)).columns("quantity", "DraftMessages");
		// Reading twice returns the same stored message each time.
		for (int i = 0; i < 2; i++) {
			Row row = run("alice", messages).single();
			assertEquals(20, row.get("quantity"));
			Map<?, ?> message = ((List<Map<?, ?>>) row.get("DraftMessages")).get(0);
			assertEquals("VALUE_OUT_OF_RANGE", message.get("code"));
			assertEquals("Value of element 'quantity' is not in the range [1, 10]", message.get("message"));
			assertEquals("quantity", message.get("target"));
		}
		// the activation is rejected and leaves the draft
		assertThrows(ServiceException.class, () -> activate(1));
		assertEquals(20, read(1, false).get("quantity"));

		patch(1, Map.of("quantity", 5));
		// A valid patch clears the stored messages.
		assertEquals(List.of(), run("alice", messages).single().get("DraftMessages"));
	}

	@Test
	void messagesOfACancelledChildDraftAreRemoved() {
		newOrder("alice", 1);
		// Both entity segments match on both keys, so the ref addresses draft item 10 under draft
		// order 1.
		CqnStructuredTypeRef item = CQL.entity(ORDERS).matching(Map.of("ID", 1, "IsActiveEntity", false)).to("items")
				.matching(Map.of("ID", 10, "IsActiveEntity", false)).asRef();
		CqnSelect messages = Select.from(order(1, false)).columns("DraftMessages");
		as("alice", ctx -> {
			return service.patchDraft(Update.entity(item).data("amount", 20));
		});
		List<Map<?, ?>> stored = (List<Map<?, ?>>) run("alice", messages).single().get("DraftMessages");
		// The target is checked by pattern, because the key part inside the parentheses may list
		// more than ID=10.
		assertTrue(((String) stored.get(0).get("target")).matches("items\\(.*ID=10.*\\)/amount"), stored::toString);

		as("alice", ctx -> {
			return service.cancelDraft(Delete.from(item));
		});
		// Cancelling the child draft also drops the messages that point into it.
		assertEquals(List.of(), run("alice", messages).single().get("DraftMessages"));
	}

	@Test
	void messageTargetsAreReadRelativeToTheRequest() {
		newOrder("alice", 1);
		// The warning targets buyer on the order and adds a second target on amount of item 10.
		service.after("DRAFT_PATCH", ORDERS, context -> context.getMessages().warn("check").target(MessageTarget.create("cqn", o -> o.get("buyer")))
				.additionalTargets(List.of(MessageTarget.create("cqn", o -> o.to("items").filter(i -> i.get("ID").eq(10)).get("amount")))));
		patch(1, Map.of("buyer", "b"));
		CqnStructuredTypeRef item = CQL.entity(ORDERS).matching(Map.of("ID", 1, "IsActiveEntity", false)).to("items")
				.filter(i -> i.get("ID").eq(10).and(i.get("IsActiveEntity").eq(false))).asRef();
		// read through the item, its additional target takes the place of the target outside of it
		Map<?, ?> message = ((List<Map<?, ?>>) run("alice", Select.from(item).columns("DraftMessages")).single().get("DraftMessages")).get(0);
		// Read through the item, the target is given relative to it, so the additional item path
		// becomes the plain "amount".
		assertEquals("amount", message.get("target"));
		assertEquals(List.of(), message.get("additionalTargets"));
	}
}
