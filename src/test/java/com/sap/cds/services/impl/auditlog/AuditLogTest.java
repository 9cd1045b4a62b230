/*
 * Tests the audit log service on the model auditlog-test.csn: direct logging calls, an outboxed
 * replay, the logs written when the Crm service reads or writes personal data, and the logs for
 * forbidden responses and tenant events. Logs is registered for the default audit log service and
 * records every event context and its user. accesses and modifications flatten the recorded logs
 * into one-line strings and clear the record, so each assertion sees only what was logged since
 * the previous call. start builds a fresh runtime and Logs each time, so a test can restart with
 * other properties.
 */
package com.sap.cds.services.impl.auditlog;

import static java.util.stream.Collectors.joining;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import com.sap.cds.Result;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Update;
import com.sap.cds.services.ErrorStatuses;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.application.ApplicationLifecycleService;
import com.sap.cds.services.auditlog.Access;
import com.sap.cds.services.auditlog.Action;
import com.sap.cds.services.auditlog.Attribute;
import com.sap.cds.services.auditlog.AuditLogService;
import com.sap.cds.services.auditlog.ConfigChange;
import com.sap.cds.services.auditlog.ConfigChangeLog;
import com.sap.cds.services.auditlog.DataAccessLog;
import com.sap.cds.services.auditlog.DataModification;
import com.sap.cds.services.auditlog.DataModificationLog;
import com.sap.cds.services.auditlog.KeyValuePair;
import com.sap.cds.services.auditlog.SecurityLog;
import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.After;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.auditlog.events.TenantOffboardedEvent;
import com.sap.cds.services.impl.auditlog.events.TenantOnboardedEvent;
import com.sap.cds.services.impl.auditlog.events.security.UnauthorizedRequestEvent;
import com.sap.cds.services.impl.environment.SimplePropertiesProvider;
import com.sap.cds.services.impl.outbox.InMemoryOutbox;
import com.sap.cds.services.outbox.OutboxService;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;
import com.sap.cds.services.utils.ErrorStatusException;

class AuditLogTest {

	/**
	 * An After handler on "*" sees every audit log event once its On phase is done; the lists are
	 * CopyOnWriteArrayLists because outboxed events arrive on another thread.
	 */
	@ServiceName("AuditLogService$Default")
	public static class Logs implements EventHandler {

		final List<EventContext> received = new CopyOnWriteArrayList<>();
		final List<String> users = new CopyOnWriteArrayList<>();

		@After(event = "*")
		public void receive(EventContext context) {
			received.add(context);
			// Records the user name with its "logonName" attribute, to show which user an event
			// was processed as.
			users.add(context.getUserInfo().getName() + " " + context.getUserInfo().getAdditionalAttribute("logonName"));
		}

		/**
		 * The "data" values of the received events with the given name, in arrival order.
		 */
		List<Object> data(String event) {
			return received.stream().filter(c -> c.getEvent().equals(event)).map(c -> c.get("data")).toList();
		}
	}

	private Logs logs;
	private CdsRuntime runtime;
	private ApplicationService crm;
	private AuditLogService auditLog;

	/**
	 * Replaces logs, runtime, crm and auditLog, so a second call in the same test starts from
	 * nothing recorded.
	 */
	private void start(Map<String, Object> properties) {
		logs = new Logs();
		runtime = CdsRuntimeConfigurer.create(new SimplePropertiesProvider(properties)).cdsModel("auditlog-test.csn")
				.serviceConfigurations().eventHandlerConfigurations().eventHandler(logs).providerConfigurations().complete();
		crm = runtime.getServiceCatalog().getService(ApplicationService.class, "Crm");
		auditLog = runtime.getServiceCatalog().getService(AuditLogService.class, "AuditLogService$Default");
	}

	/**
	 * Inserts customer ID 1 with one address ID 10, a deep insert whose modification logs later
	 * assertions expect.
	 */
	private void insertAnn() {
		crm.run(Insert.into("Crm.Customers").entry(Map.of("ID", 1, "name", "Ann", "card", "1234", "note", "x",
				"addresses", List.of(Map.of("ID", 10, "street", "Main", "secret", "s1")))));
	}

	@Test
	void theServiceHandsTheTypedLogsToHandlers() {
		start(Map.of());
		Access access = Access.create();
		Attribute card = Attribute.create();
		card.setName("card");
		access.setAttributes(List.of(card));
		// Each call emits one event named after its log kind; the order of events matches the
		// order of calls.
		auditLog.logDataAccess(List.of(access));
		DataModification modification = DataModification.create();
		modification.setAction(Action.DELETE);
		auditLog.logDataModification(List.of(modification));
		auditLog.logConfigChange(Action.UPDATE, List.of(ConfigChange.create()));
		auditLog.logSecurityEvent("login", "wrong password");

		assertEquals(List.of("dataAccessLog", "dataModificationLog", "configChangeLog", "securityLog"),
				logs.received.stream().map(EventContext::getEvent).toList());
		DataAccessLog read = assertInstanceOf(DataAccessLog.class, logs.data("dataAccessLog").get(0));
		assertEquals("card", read.getAccesses().get(0).getAttributes().get(0).getName());
		DataModificationLog modified = assertInstanceOf(DataModificationLog.class, logs.data("dataModificationLog").get(0));
		assertEquals(Action.DELETE, modified.getModifications().get(0).getAction());
		ConfigChangeLog changed = assertInstanceOf(ConfigChangeLog.class, logs.data("configChangeLog").get(0));
		assertEquals(Action.UPDATE, changed.getAction());
		assertEquals(1, changed.getConfigurations().size());
		SecurityLog security = assertInstanceOf(SecurityLog.class, logs.data("securityLog").get(0));
		// The two arguments of logSecurityEvent end up as action and data, joined here to "login:
		// wrong password".
		assertEquals("login: wrong password", security.getAction() + ": " + security.getData());
	}

	@Test
	void anOutboxedCallIsReplayedWithTypedDataAsItsUser() throws InterruptedException {
		start(Map.of());
		OutboxService outbox = runtime.getServiceCatalog().getService(OutboxService.class, InMemoryOutbox.DEFAULT_NAME);
		AuditLogService outboxed = outbox.outboxed(auditLog);
		DataModification modification = DataModification.create();
		modification.setAction(Action.UPDATE);
		runtime.requestContext().modifyUser(u -> u.setName("alice").setAdditionalAttribute("logonName", "alice@crm")).run(req -> {
			// Nothing is received inside the change set; delivery waits until it ends.
			runtime.changeSetContext().run(changeSet -> {
				outboxed.logDataModification(List.of(modification));
				assertEquals(List.of(), logs.received);
			});
		});
		// Polls up to 100 times at 50 ms, about five seconds, for the asynchronous delivery.
		for (int i = 0; i < 100 && logs.received.isEmpty(); i++) {
			Thread.sleep(50);
		}
		assertEquals(List.of("dataModificationLog"), logs.received.stream().map(EventContext::getEvent).toList());
		DataModificationLog log = assertInstanceOf(DataModificationLog.class, logs.data("dataModificationLog").get(0));
		assertEquals(Action.UPDATE, log.getModifications().get(0).getAction());
		// The replayed event runs as the user of the request that emitted it, including its
		// logonName attribute.
		assertEquals(List.of("alice alice@crm"), logs.users);
	}

	@Test
	void readingSensitiveDataLogsTheAccess() {
		start(Map.of());
		insertAnn();
		logs.received.clear();
		// Reads name, card and an expand of addresses; access logs are expected only for card and
		// for the address's secret, both with the customer as data subject, while name and street
		// are not logged.
		Result result = crm.run(Select.from("Crm.Customers")
				.columns(c -> c.get("name"), c -> c.get("card"), c -> c.to("addresses").expand(CQL.star())));
		assertEquals(List.of(Map.of("name", "Ann", "card", "1234",
				"addresses", List.of(Map.of("ID", 10, "customer_ID", 1, "street", "Main", "secret", "s1")))), result.list());
		assertEquals(List.of("Crm.Customers(ID=1) Customer Crm.Customers(ID=1) [card]",
				"Crm.Addresses(ID=10) Customer Crm.Customers(ID=1) [secret]"), accesses());

		// personal but not sensitive elements are not logged when read
		crm.run(Select.from("Crm.Customers").columns("name"));
		crm.run(Select.from("Crm.Addresses").columns("street"));
		assertEquals(List.of(), accesses());

		// Restarted with logRead disabled, card is still returned but no dataAccessLog is written.
		start(Map.of("cds.auditLog.personalData.logRead.enabled", false));
		insertAnn();
		assertEquals(Set.of("name", "card"), crm.run(Select.from("Crm.Customers").columns("name", "card")).single().keySet());
		assertEquals(List.of(), logs.data("dataAccessLog"));
	}

	@Test
	void writingPersonalDataLogsTheModifications() {
		start(Map.of());
		insertAnn();
		// A create logs one line per entity with every personal attribute going from null to its
		// value; note is not listed, and sorting puts the address line first.
		assertEquals(List.of("CREATE Crm.Addresses(ID=10) Customer Crm.Customers(ID=1) [secret:null>s1, street:null>Main]",
				"CREATE Crm.Customers(ID=1) Customer Crm.Customers(ID=1) [card:null>1234, name:null>Ann]"), modifications());

		// Only the name change is logged, with the old value read before the update; changing only
		// note, as next, logs nothing.
		crm.run(Update.entity("Crm.Customers").data(Map.of("ID", 1, "name", "Bob", "note", "y")));
		assertEquals(List.of("UPDATE Crm.Customers(ID=1) Customer Crm.Customers(ID=1) [name:Ann>Bob]"), modifications());
		crm.run(Update.entity("Crm.Customers").data(Map.of("ID", 1, "note", "z")));
		assertEquals(List.of(), modifications());

		// Deleting the customer also logs its address, each personal value going to null, with the
		// name as last updated.
		crm.run(Delete.from("Crm.Customers").where(c -> c.get("ID").eq(1)));
		assertEquals(List.of("DELETE Crm.Addresses(ID=10) Customer Crm.Customers(ID=1) [secret:s1>null, street:Main>null]",
				"DELETE Crm.Customers(ID=1) Customer Crm.Customers(ID=1) [card:1234>null, name:Bob>null]"), modifications());
	}

	@Test
	void forbiddenResponsesAndTenantEventsGetTheirStandardData() {
		start(Map.of());
		ApplicationLifecycleService lifecycle = runtime.getServiceCatalog()
				.getService(ApplicationLifecycleService.class, ApplicationLifecycleService.DEFAULT_NAME);
		runtime.requestContext().modifyUser(u -> {
			u.setName("bob");
			u.setTenant("t1");
		}).run(ctx -> {
			// NOT_FOUND yields no log; only FORBIDDEN produces unauthorizedRequest, carrying
			// "Forbidden" and the request's user and tenant.
			lifecycle.errorResponse(new ErrorStatusException(ErrorStatuses.NOT_FOUND));
			lifecycle.errorResponse(new ErrorStatusException(ErrorStatuses.FORBIDDEN));
			// The emitted tenant goes into the typed event, while its user comes from the request
			// context, giving "t2" and the request user.
			EventContext onboarded = EventContext.create("tenantOnboarded", null);
			onboarded.put("tenant", "t2");
			auditLog.emit(onboarded);
			EventContext offboarded = EventContext.create("tenantOffboarded", null);
			offboarded.put("tenant", "t3");
			auditLog.emit(offboarded);
		});

		assertEquals(List.of("unauthorizedRequest", "tenantOnboarded", "tenantOffboarded"),
				logs.received.stream().map(EventContext::getEvent).toList());
		UnauthorizedRequestEvent forbidden = assertInstanceOf(UnauthorizedRequestEvent.class, logs.data("unauthorizedRequest").get(0));
		assertEquals("Forbidden bob t1", forbidden.getRejectReason() + " " + forbidden.getUser() + " " + forbidden.getTenant());
		TenantOnboardedEvent onboarded = assertInstanceOf(TenantOnboardedEvent.class, logs.data("tenantOnboarded").get(0));
		assertEquals("t2 bob", onboarded.getTenant() + " " + onboarded.getUser());
		TenantOffboardedEvent offboarded = assertInstanceOf(TenantOffboardedEvent.class, logs.data("tenantOffboarded").get(0));
		assertEquals("t3 bob", offboarded.getTenant() + " " + offboarded.getUser());
		// Every received event carries a createdAt value, including those emitted directly.
		assertTrue(logs.received.stream().allMatch(c -> c.get("createdAt") != null));
	}

	/** The accesses logged since the last call, one line each: data object, data subject, attributes. */
	private List<String> accesses() {
		// Attribute names are sorted within each line so the line does not depend on their logged
		// order.
		List<String> lines = logs.data("dataAccessLog").stream().flatMap(d -> ((DataAccessLog) d).getAccesses().stream())
				.map(a -> a.getDataObject().getType() + "(" + ids(a.getDataObject().getId()) + ") " + a.getDataSubject().getRole()
						+ " " + a.getDataSubject().getType() + "(" + ids(a.getDataSubject().getId()) + ") "
						+ a.getAttributes().stream().map(Attribute::getName).sorted().toList())
				.toList();
		logs.received.clear();
		return lines;
	}

	/** The modifications logged since the last call, sorted, one line each with the attributes' old and new values. */
	private List<String> modifications() {
		// Attributes are sorted per line and the lines themselves are sorted, so the result does
		// not depend on the order of logs.
		List<String> lines = logs.data("dataModificationLog").stream()
				.flatMap(d -> ((DataModificationLog) d).getModifications().stream())
				.map(m -> m.getAction() + " " + m.getDataObject().getType() + "(" + ids(m.getDataObject().getId()) + ") "
						+ m.getDataSubject().getRole() + " " + m.getDataSubject().getType() + "(" + ids(m.getDataSubject().getId()) + ") "
						+ m.getAttributes().stream().map(a -> a.getName() + ":" + a.getOldValue() + ">" + a.getNewValue()).sorted().toList())
				.sorted().toList();
		logs.received.clear();
		return lines;
	}

	/**
	 * Joins the key pairs as name=value with commas between them, so the single key ID 1 gives
	 * "ID=1".
	 */
	private static String ids(List<KeyValuePair> id) {
		return id.stream().map(p -> p.getKeyName() + "=" + p.getValue()).collect(joining(","));
	}
}
