// Stand-in for the API this library is written against: the "cds" configuration tree with its defaults, bound by a PropertiesProvider.
package com.sap.cds.services.environment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Only some sections of the "cds" tree are modelled in this stub, and each keeps only some of its
 * properties; the public CdsProperties has many more, for example its multitenancy and OData
 * sections, so settings under those keys have no field here.
 */
public class CdsProperties {

	private Errors errors = new Errors();
	private Persistence persistence = new Persistence();
	private Application application = new Application();
	private Remote remote = new Remote();
	private Messaging messaging = new Messaging();
	private Composite composite = new Composite();
	private Outbox outbox = new Outbox();
	private TaskScheduler taskScheduler = new TaskScheduler();
	private AuditLog auditLog = new AuditLog();
	private DataSource dataSource = new DataSource();
	private Drafts drafts = new Drafts();
	private Environment environment = new Environment();
	private Query query = new Query();
	private Security security = new Security();
	private Sql sql = new Sql();

	public Errors getErrors() { return errors; }
	public void setErrors(Errors errors) { this.errors = errors; }
	public Persistence getPersistence() { return persistence; }
	public void setPersistence(Persistence persistence) { this.persistence = persistence; }
	public Application getApplication() { return application; }
	public void setApplication(Application application) { this.application = application; }
	public Remote getRemote() { return remote; }
	public void setRemote(Remote remote) { this.remote = remote; }
	public Messaging getMessaging() { return messaging; }
	public void setMessaging(Messaging messaging) { this.messaging = messaging; }
	public Composite getComposite() { return composite; }
	public void setComposite(Composite composite) { this.composite = composite; }
	public Outbox getOutbox() { return outbox; }
	public void setOutbox(Outbox outbox) { this.outbox = outbox; }
	public TaskScheduler getTaskScheduler() { return taskScheduler; }
	public void setTaskScheduler(TaskScheduler taskScheduler) { this.taskScheduler = taskScheduler; }
	public AuditLog getAuditLog() { return auditLog; }
	public void setAuditLog(AuditLog auditLog) { this.auditLog = auditLog; }
	public DataSource getDataSource() { return dataSource; }
	public void setDataSource(DataSource dataSource) { this.dataSource = dataSource; }
	public Drafts getDrafts() { return drafts; }
	public void setDrafts(Drafts drafts) { this.drafts = drafts; }
	public Environment getEnvironment() { return environment; }
	public void setEnvironment(Environment environment) { this.environment = environment; }
	public Query getQuery() { return query; }
	public void setQuery(Query query) { this.query = query; }
	public Security getSecurity() { return security; }
	public void setSecurity(Security security) { this.security = security; }
	public Sql getSql() { return sql; }
	public void setSql(Sql sql) { this.sql = sql; }

	/** Fills a missing service name from its map key; the map keeps its order. */
	static <T extends NamedConfig> Map<String, T> named(Map<String, T> services) {
		Map<String, T> result = new LinkedHashMap<>();
		if (services != null) {
			services.forEach((key, config) -> {
				if (config != null && config.getName() == null) {
					config.setName(key);
				}
				result.put(key, config);
			});
		}
		return result;
	}

	/** A switch: the shape of every "enabled" leaf. */
	public static class Enabled {
		private boolean enabled;

		public Enabled() {
		}

		public Enabled(boolean enabled) {
			this.enabled = enabled;
		}

		public boolean isEnabled() { return enabled; }
		public void setEnabled(boolean enabled) { this.enabled = enabled; }
	}

	/** Base of the configurations of a named service. */
	public static class NamedConfig {
		private String name;

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
	}

	public static class Errors {
		private boolean combined = true;
		private boolean extended = false;
		private boolean preferServiceException = true;
		private Enabled stackMessages = new Enabled(false);

		public boolean isCombined() { return combined; }
		public void setCombined(boolean combined) { this.combined = combined; }
		public boolean isExtended() { return extended; }
		public void setExtended(boolean extended) { this.extended = extended; }
		public boolean isPreferServiceException() { return preferServiceException; }
		public void setPreferServiceException(boolean preferServiceException) { this.preferServiceException = preferServiceException; }
		public Enabled getStackMessages() { return stackMessages; }
		public void setStackMessages(Enabled stackMessages) { this.stackMessages = stackMessages; }
	}

	public static class Persistence {
		private ChangeSet changeSet = new ChangeSet();

		public ChangeSet getChangeSet() { return changeSet; }
		public void setChangeSet(ChangeSet changeSet) { this.changeSet = changeSet; }

		public static class ChangeSet {
			private boolean enforceTransactional = true;

			public boolean isEnforceTransactional() { return enforceTransactional; }
			public void setEnforceTransactional(boolean enforceTransactional) { this.enforceTransactional = enforceTransactional; }
		}
	}

	public static class Application {
		private Map<String, ApplicationServiceConfig> services = new LinkedHashMap<>();

		public Map<String, ApplicationServiceConfig> getServices() { return services; }
		public void setServices(Map<String, ApplicationServiceConfig> services) { this.services = named(services); }

		/** The configured service of that name, or a fresh unlisted configuration carrying the name. */
		public ApplicationServiceConfig getService(String name) {
			return services.values().stream().filter(c -> name.equals(c.getName())).findFirst()
					.orElseGet(() -> new ApplicationServiceConfig(name));
		}

		/** The configured services that serve the model service of that name. */
		public List<ApplicationServiceConfig> getServicesByModel(String model) {
			return services.values().stream().filter(c -> model.equals(c.getModel())).collect(Collectors.toList());
		}

		public static class ApplicationServiceConfig extends NamedConfig {
			private String model;
			private String source;

			public ApplicationServiceConfig() {
			}

			public ApplicationServiceConfig(String name) {
				setName(name);
			}

			public String getModel() { return model; }
			public void setModel(String model) { this.model = model; }
			public String getSource() { return source; }
			public void setSource(String source) { this.source = source; }
		}
	}

	public static class Remote {
		private Map<String, RemoteServiceConfig> services = new LinkedHashMap<>();

		public Map<String, RemoteServiceConfig> getServices() { return services; }
		public void setServices(Map<String, RemoteServiceConfig> services) { this.services = named(services); }

		public static class RemoteServiceConfig extends NamedConfig {
		}
	}

	public static class Messaging {
		private Map<String, MessagingServiceConfig> services = new LinkedHashMap<>();

		public Map<String, MessagingServiceConfig> getServices() { return services; }
		public void setServices(Map<String, MessagingServiceConfig> services) { this.services = named(services); }

		public static class MessagingServiceConfig extends NamedConfig {
			private String kind;
			/** Where the service connects to; for kind "file-based-messaging" the exchange file. */
			private String binding;

			public String getKind() { return kind; }
			public void setKind(String kind) { this.kind = kind; }
			public String getBinding() { return binding; }
			public void setBinding(String binding) { this.binding = binding; }
		}
	}

	public static class Composite {
		private Map<String, CompositeServiceConfig> services = new LinkedHashMap<>();

		public Map<String, CompositeServiceConfig> getServices() { return services; }
		public void setServices(Map<String, CompositeServiceConfig> services) { this.services = named(services); }

		public static class CompositeServiceConfig extends NamedConfig {
			private List<Route> routes = new ArrayList<>();

			public List<Route> getRoutes() { return routes; }
			public void setRoutes(List<Route> routes) { this.routes = routes; }

			/** Events (patterns) routed to one service. */
			public static class Route {
				private List<String> events = new ArrayList<>();
				private String service;

				public List<String> getEvents() { return events; }
				public void setEvents(List<String> events) { this.events = events; }
				public String getService() { return service; }
				public void setService(String service) { this.service = service; }
			}
		}
	}

	public static class Outbox {
		private Map<String, OutboxServiceConfig> services = new LinkedHashMap<>();
		private Persistent persistent = new Persistent();
		private Enabled providerTenant = new Enabled(false);

		public Map<String, OutboxServiceConfig> getServices() { return services; }
		public void setServices(Map<String, OutboxServiceConfig> services) { this.services = named(services); }
		public Persistent getPersistent() { return persistent; }
		public void setPersistent(Persistent persistent) { this.persistent = persistent; }
		public Enabled getProviderTenant() { return providerTenant; }
		public void setProviderTenant(Enabled providerTenant) { this.providerTenant = providerTenant; }

		public static class OutboxServiceConfig extends NamedConfig {
			private int maxAttempts = 10;
			private boolean observable = false;
			private boolean startCollector = true;
			private Enabled triggerSchedule = new Enabled(true);
			private String persistenceService = "PersistenceService$Default";

			public int getMaxAttempts() { return maxAttempts; }
			public void setMaxAttempts(int maxAttempts) { this.maxAttempts = maxAttempts; }
			public boolean isObservable() { return observable; }
			public void setObservable(boolean observable) { this.observable = observable; }
			public boolean isStartCollector() { return startCollector; }
			public void setStartCollector(boolean startCollector) { this.startCollector = startCollector; }
			public Enabled getTriggerSchedule() { return triggerSchedule; }
			public void setTriggerSchedule(Enabled triggerSchedule) { this.triggerSchedule = triggerSchedule; }
			public String getPersistenceService() { return persistenceService; }
			public void setPersistenceService(String persistenceService) { this.persistenceService = persistenceService; }
		}

		public static class Persistent {
			private Scheduler scheduler = new Scheduler();
			private Duration tenantsInfoRefreshInterval = Duration.ofMinutes(1);

			public Scheduler getScheduler() { return scheduler; }
			public void setScheduler(Scheduler scheduler) { this.scheduler = scheduler; }
			public Duration getTenantsInfoRefreshInterval() { return tenantsInfoRefreshInterval; }
			public void setTenantsInfoRefreshInterval(Duration tenantsInfoRefreshInterval) { this.tenantsInfoRefreshInterval = tenantsInfoRefreshInterval; }

			/** Collection by tasks of a task scheduler; when disabled, each outbox collects on its own thread. */
			public static class Scheduler {
				private boolean enabled = true;
				private HotTenantTask hotTenantTask = new HotTenantTask();

				public boolean isEnabled() { return enabled; }
				public void setEnabled(boolean enabled) { this.enabled = enabled; }
				public HotTenantTask getHotTenantTask() { return hotTenantTask; }
				public void setHotTenantTask(HotTenantTask hotTenantTask) { this.hotTenantTask = hotTenantTask; }

				/** Backup tasks of all outboxes go through the shared outbox, at most this late. */
				public static class HotTenantTask {
					private boolean enabled = false;
					private String sharedOutbox;
					private Duration maxTaskDelay = Duration.ofSeconds(10);

					public boolean isEnabled() { return enabled; }
					public void setEnabled(boolean enabled) { this.enabled = enabled; }
					public String getSharedOutbox() { return sharedOutbox; }
					public void setSharedOutbox(String sharedOutbox) { this.sharedOutbox = sharedOutbox; }
					public Duration getMaxTaskDelay() { return maxTaskDelay; }
					public void setMaxTaskDelay(Duration maxTaskDelay) { this.maxTaskDelay = maxTaskDelay; }
				}
			}
		}
	}

	public static class TaskScheduler {
		private int threadPoolSize = 4;
		private Duration lookupInterval = Duration.ofSeconds(1);

		public int getThreadPoolSize() { return threadPoolSize; }
		public void setThreadPoolSize(int threadPoolSize) { this.threadPoolSize = threadPoolSize; }
		public Duration getLookupInterval() { return lookupInterval; }
		public void setLookupInterval(Duration lookupInterval) { this.lookupInterval = lookupInterval; }
	}

	public static class AuditLog {
		private PersonalData personalData = new PersonalData();
		private StandardEvents standardEvents = new StandardEvents();

		public PersonalData getPersonalData() { return personalData; }
		public void setPersonalData(PersonalData personalData) { this.personalData = personalData; }
		public StandardEvents getStandardEvents() { return standardEvents; }
		public void setStandardEvents(StandardEvents standardEvents) { this.standardEvents = standardEvents; }

		public static class PersonalData {
			private boolean throwOnMissingDataSubject = false;
			private Enabled logRead = new Enabled(true);
			private Enabled logInsert = new Enabled(true);
			private Enabled logUpdate = new Enabled(true);
			private Enabled logDelete = new Enabled(true);

			public boolean isThrowOnMissingDataSubject() { return throwOnMissingDataSubject; }
			public void setThrowOnMissingDataSubject(boolean throwOnMissingDataSubject) { this.throwOnMissingDataSubject = throwOnMissingDataSubject; }
			public Enabled getLogRead() { return logRead; }
			public void setLogRead(Enabled logRead) { this.logRead = logRead; }
			public Enabled getLogInsert() { return logInsert; }
			public void setLogInsert(Enabled logInsert) { this.logInsert = logInsert; }
			public Enabled getLogUpdate() { return logUpdate; }
			public void setLogUpdate(Enabled logUpdate) { this.logUpdate = logUpdate; }
			public Enabled getLogDelete() { return logDelete; }
			public void setLogDelete(Enabled logDelete) { this.logDelete = logDelete; }
		}

		public static class StandardEvents {
			private boolean enabled = true;
			private Enabled tenantLifecycleEvents = new Enabled(true);
			private Enabled unauthorizedRequestEvent = new Enabled(true);

			public boolean isEnabled() { return enabled; }
			public void setEnabled(boolean enabled) { this.enabled = enabled; }
			public Enabled getTenantLifecycleEvents() { return tenantLifecycleEvents; }
			public void setTenantLifecycleEvents(Enabled tenantLifecycleEvents) { this.tenantLifecycleEvents = tenantLifecycleEvents; }
			public Enabled getUnauthorizedRequestEvent() { return unauthorizedRequestEvent; }
			public void setUnauthorizedRequestEvent(Enabled unauthorizedRequestEvent) { this.unauthorizedRequestEvent = unauthorizedRequestEvent; }
		}
	}

	public static class DataSource {
		private Csv csv = new Csv();

		public Csv getCsv() { return csv; }
		public void setCsv(Csv csv) { this.csv = csv; }

		/** Initial data: folders ("**" = with subfolders), file suffix, "always" to upsert over existing rows. */
		public static class Csv {
			private List<String> paths = new ArrayList<>(List.of("db/data/**", "db/csv/**", "../db/data/**", "../db/csv/**"));
			private String fileSuffix = ".csv";
			private String initializationMode = "embedded";
			private boolean singleChangeset = false;

			public List<String> getPaths() { return paths; }
			public void setPaths(List<String> paths) { this.paths = paths; }
			public String getFileSuffix() { return fileSuffix; }
			public void setFileSuffix(String fileSuffix) { this.fileSuffix = fileSuffix; }
			public String getInitializationMode() { return initializationMode; }
			public void setInitializationMode(String initializationMode) { this.initializationMode = initializationMode; }
			public boolean isSingleChangeset() { return singleChangeset; }
			public void setSingleChangeset(boolean singleChangeset) { this.singleChangeset = singleChangeset; }
		}
	}

	public static class Drafts {
		private Duration cancellationTimeout = Duration.ofMinutes(15);
		private Duration deletionTimeout = Duration.ofDays(30);
		private boolean enforceReadonly = true;
		private Enabled associationsToInactiveEntities = new Enabled(false);
		private GC gc = new GC();
		private String persistence = "joint";

		public String getPersistence() { return persistence; }
		public void setPersistence(String persistence) { this.persistence = persistence; }
		public Duration getCancellationTimeout() { return cancellationTimeout; }
		public void setCancellationTimeout(Duration cancellationTimeout) { this.cancellationTimeout = cancellationTimeout; }
		public Duration getDeletionTimeout() { return deletionTimeout; }
		public void setDeletionTimeout(Duration deletionTimeout) { this.deletionTimeout = deletionTimeout; }
		public boolean isEnforceReadonly() { return enforceReadonly; }
		public void setEnforceReadonly(boolean enforceReadonly) { this.enforceReadonly = enforceReadonly; }
		public Enabled getAssociationsToInactiveEntities() { return associationsToInactiveEntities; }
		public void setAssociationsToInactiveEntities(Enabled associationsToInactiveEntities) { this.associationsToInactiveEntities = associationsToInactiveEntities; }
		public GC getGc() { return gc; }
		public void setGc(GC gc) { this.gc = gc; }

		/** Garbage collection of drafts older than the deletion timeout. */
		public static class GC {
			private boolean enabled = true;
			private Duration interval = Duration.ofHours(6);
			private Duration maxPause = Duration.ofSeconds(1);

			public boolean isEnabled() { return enabled; }
			public void setEnabled(boolean enabled) { this.enabled = enabled; }
			public Duration getInterval() { return interval; }
			public void setInterval(Duration interval) { this.interval = interval; }
			public Duration getMaxPause() { return maxPause; }
			public void setMaxPause(Duration maxPause) { this.maxPause = maxPause; }
		}
	}

	public static class Environment {
		private Enabled command = new Enabled(false);
		private Deployment deployment = new Deployment();

		public Enabled getCommand() { return command; }
		public void setCommand(Enabled command) { this.command = command; }
		public Deployment getDeployment() { return deployment; }
		public void setDeployment(Deployment deployment) { this.deployment = deployment; }

		public static class Deployment {
			private String version;
			private String appid;

			public String getVersion() { return version; }
			public void setVersion(String version) { this.version = version; }
			public String getAppid() { return appid; }
			public void setAppid(String appid) { this.appid = appid; }
		}
	}

	public static class Query {
		private Enabled implicitSorting = new Enabled(true);
		private Enabled deepEntityReadonly = new Enabled(false);
		private Validation validation = new Validation();

		public Enabled getImplicitSorting() { return implicitSorting; }
		public void setImplicitSorting(Enabled implicitSorting) { this.implicitSorting = implicitSorting; }
		public Enabled getDeepEntityReadonly() { return deepEntityReadonly; }
		public void setDeepEntityReadonly(Enabled deepEntityReadonly) { this.deepEntityReadonly = deepEntityReadonly; }
		public Validation getValidation() { return validation; }
		public void setValidation(Validation validation) { this.validation = validation; }

		public static class Validation {
			private Enabled parameters = new Enabled(true);

			public Enabled getParameters() { return parameters; }
			public void setParameters(Enabled parameters) { this.parameters = parameters; }
		}
	}

	public static class Security {
		private Authentication authentication = new Authentication();
		private Authorization authorization = new Authorization();

		public Authentication getAuthentication() { return authentication; }
		public void setAuthentication(Authentication authentication) { this.authentication = authentication; }
		public Authorization getAuthorization() { return authorization; }
		public void setAuthorization(Authorization authorization) { this.authorization = authorization; }

		public static class Authentication {
			private boolean normalizeProviderTenant = false;

			public boolean isNormalizeProviderTenant() { return normalizeProviderTenant; }
			public void setNormalizeProviderTenant(boolean normalizeProviderTenant) { this.normalizeProviderTenant = normalizeProviderTenant; }
		}

		public static class Authorization {
			private boolean enabled = true;
			private Enabled draftProtection = new Enabled(true);
			private Enabled deep = new Enabled(true);
			private InstanceBased instanceBased = new InstanceBased();

			public boolean isEnabled() { return enabled; }
			public void setEnabled(boolean enabled) { this.enabled = enabled; }
			public Enabled getDraftProtection() { return draftProtection; }
			public void setDraftProtection(Enabled draftProtection) { this.draftProtection = draftProtection; }
			public Enabled getDeep() { return deep; }
			public void setDeep(Enabled deep) { this.deep = deep; }
			public InstanceBased getInstanceBased() { return instanceBased; }
			public void setInstanceBased(InstanceBased instanceBased) { this.instanceBased = instanceBased; }

			public static class InstanceBased {
				private Enabled customEvents = new Enabled(true);
				private Enabled checkInputData = new Enabled(true);

				public Enabled getCustomEvents() { return customEvents; }
				public void setCustomEvents(Enabled customEvents) { this.customEvents = customEvents; }
				public Enabled getCheckInputData() { return checkInputData; }
				public void setCheckInputData(Enabled checkInputData) { this.checkInputData = checkInputData; }
			}
		}
	}

	public static class Sql {
		private String collate;

		public String getCollate() { return collate; }
		public void setCollate(String collate) { this.collate = collate; }
	}

}
