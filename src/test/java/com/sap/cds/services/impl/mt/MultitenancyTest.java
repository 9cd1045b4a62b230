/*
 * Tests the tenant provider service, the normalization of provider-tenant users, and per-tenant
 * models from a model provider. Tenants is a handler that answers the tenant provider events with
 * two tenants, t1 and provider, and names provider as the provider tenant. DraftTest and
 * PersistentOutboxTest register it as well. The start helper registers a handler or user provider
 * only when one is given.
 */
package com.sap.cds.services.impl.mt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.environment.SimplePropertiesProvider;
import com.sap.cds.services.impl.model.DynamicModelProvider;
import com.sap.cds.services.mt.ReadProviderTenantEventContext;
import com.sap.cds.services.mt.ReadTenantsEventContext;
import com.sap.cds.services.mt.TenantInfo;
import com.sap.cds.services.mt.TenantProviderService;
import com.sap.cds.services.request.UserInfo;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;
import com.sap.cds.services.runtime.UserInfoProvider;

public class MultitenancyTest {

	static final String DEFAULT_NAME = "TenantProviderService$Default";

	@ServiceName("TenantProviderService$Default")
	public static class Tenants implements EventHandler {

		@On
		public void tenants(ReadTenantsEventContext context) {
			TenantInfo t1 = TenantInfo.create();
			t1.setTenant("t1");
			TenantInfo provider = TenantInfo.create();
			provider.setTenant("provider");
			context.setResult(new ArrayList<>(List.of(t1, provider)));
		}

		@On
		public void provider(ReadProviderTenantEventContext context) {
			context.setResult("provider");
		}
	}

	private static CdsRuntime start(Map<String, Object> properties, Object handler, UserInfoProvider users) {
		CdsRuntimeConfigurer configurer = CdsRuntimeConfigurer.create(new SimplePropertiesProvider(properties)).cdsModel("model.csn")
				.serviceConfigurations().eventHandlerConfigurations();
		// A null handler leaves the runtime with the default handling only.
		if (handler != null) {
			configurer.eventHandler(handler);
		}
		if (users != null) {
			configurer.provider(users);
		}
		return configurer.providerConfigurations().complete();
	}

	@Test
	void theDefaultHandlerAnswersUnlessTheCallerHandles() {
		TenantProviderService byDefault = start(Map.of(), null, null).getServiceCatalog()
				.getService(TenantProviderService.class, DEFAULT_NAME);
		// Without the Tenants handler, the default gives no provider tenant and a single tenant
		// info.
		assertNull(byDefault.readProviderTenant());
		assertEquals(1, byDefault.readTenantsInfo().size());

		TenantProviderService own = start(Map.of(), new Tenants(), null).getServiceCatalog()
				.getService(TenantProviderService.class, DEFAULT_NAME);
		assertEquals(List.of("t1", "provider"), own.readTenants());
		assertEquals("provider", own.readProviderTenant());
	}

	@Test
	void usersOfTheProviderTenantAreSeenWithoutTenant() {
		// Every request gets alice in the tenant provider, which the Tenants handler names as the
		// provider tenant.
		UserInfoProvider users = () -> UserInfo.create().setName("alice").setTenant("provider");
		CdsRuntime runtime = start(Map.of("cds.security.authentication.normalizeProviderTenant", true), new Tenants(), users);
		runtime.requestContext().run(context -> {
			assertEquals("alice", context.getUserInfo().getName());
			// With normalizeProviderTenant on, the provider tenant is dropped from the user.
			assertNull(context.getUserInfo().getTenant());
		});
		// Any other tenant, here t1, is kept as set.
		runtime.requestContext().modifyUser(u -> u.setTenant("t1")).run(context -> {
			assertEquals("t1", context.getUserInfo().getTenant());
		});
	}

	@Test
	void tenantsGetTheModelOfTheModelProvider() {
		// The model provider reads tenant models from src/test/resources/models.
		CdsRuntimeConfigurer configurer = CdsRuntimeConfigurer
				.create(new SimplePropertiesProvider(Map.of("cds.model.provider.url", "src/test/resources/models"))).cdsModel("model.csn")
				.serviceConfigurations().eventHandlerConfigurations().providerConfigurations();
		// DynamicModelProvider needs the runtime under construction, so it is added after
		// providerConfigurations and before complete.
		configurer.provider(new DynamicModelProvider(configurer.getCdsRuntime()));
		CdsRuntime runtime = configurer.complete();

		runtime.requestContext().modifyUser(u -> u.setTenant("t1")).run(context -> {
			assertTrue(context.getModel().findEntity("TenantService.Extras").isPresent());
			// Tenant t1 gets its own model, which has TenantService.Extras but not
			// CatalogService.Books.
			assertFalse(context.getModel().findEntity("CatalogService.Books").isPresent());
		});
		// This feature toggle switches the request to the static model, which has Books.
		runtime.requestContext().modifyUser(u -> u.setTenant("t1")).featureToggles(DynamicModelProvider.STATIC_MODEL_ACCESS_FEATURE)
				.run(context -> {
					assertTrue(context.getModel().findEntity("CatalogService.Books").isPresent());
				});
		// The runtime's own model stays the static one.
		assertTrue(runtime.getCdsModel().findEntity("CatalogService.Books").isPresent());
	}
}
