/*
 * Checks that request messages are localized and collected as errors, and that custom providers
 * replace the runtime defaults. GermanTexts and TenantUsers each answer what they handle and
 * delegate the rest to the provider passed to setPrevious by the runtime, so that call must come
 * before get. The local start helper hands each given object to the configurer as a CdsProvider
 * between providerConfigurations and complete.
 */
package com.sap.cds.services.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sap.cds.services.ServiceException;
import com.sap.cds.services.environment.PropertiesProvider;
import com.sap.cds.services.impl.environment.SimplePropertiesProvider;
import com.sap.cds.services.messages.LocalizedMessageProvider;
import com.sap.cds.services.messages.Message;
import com.sap.cds.services.request.FeatureTogglesInfo;
import com.sap.cds.services.request.ParameterInfo;
import com.sap.cds.services.request.UserInfo;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;
import com.sap.cds.services.runtime.FeatureTogglesInfoProvider;
import com.sap.cds.services.runtime.ParameterInfoProvider;
import com.sap.cds.services.runtime.UserInfoProvider;

class MessagesAndProvidersTest {

	/**
	 * Only the code "stock.low" in Locale.GERMAN gets a text here; any other code or locale goes
	 * to previous.
	 */
	static class GermanTexts implements LocalizedMessageProvider {

		LocalizedMessageProvider previous;

		@Override
		public String get(String code, Object[] args, Locale locale) {
			return "stock.low".equals(code) && Locale.GERMAN.equals(locale) ? "Nur noch " + args[0] + " Stück"
					: previous.get(code, args, locale);
		}

		@Override
		public void setPrevious(LocalizedMessageProvider previous) {
			this.previous = previous;
		}
	}

	/**
	 * Builds on the user of the previous provider: it copies that user and overrides the name with
	 * "provided" and the tenant with "t2".
	 */
	static class TenantUsers implements UserInfoProvider {

		UserInfoProvider previous;

		@Override
		public UserInfo get() {
			return previous.get().copy().setName("provided").setTenant("t2");
		}

		@Override
		public void setPrevious(UserInfoProvider previous) {
			this.previous = previous;
		}
	}

	private static CdsRuntime start(Object... providers) {
		PropertiesProvider properties = new SimplePropertiesProvider(Map.of());
		CdsRuntimeConfigurer configurer = CdsRuntimeConfigurer.create(properties).cdsModel("model.csn").serviceConfigurations()
				.eventHandlerConfigurations().providerConfigurations();
		for (Object provider : providers) {
			// The cast throws ClassCastException for any argument that is not a CdsProvider.
			configurer.provider((com.sap.cds.services.runtime.CdsProvider) provider);
		}
		return configurer.complete();
	}

	@Test
	void messagesAreLocalizedAndTheFirstErrorIsThrown() {
		CdsRuntime runtime = start(new GermanTexts());
		runtime.requestContext().modifyParameters(p -> p.setLocale(Locale.GERMAN)).run(context -> {
			// The code is translated through GermanTexts with 3 as its argument, since the request
			// locale is German.
			Message warning = context.getMessages().warn("stock.low", 3);
			assertEquals("Nur noch 3 Stück", warning.getMessage());
			assertEquals(Message.Severity.WARNING, warning.getSeverity());
			// No provider knows this text, so the "{}" placeholder is filled from the arguments,
			// giving "Book dune added".
			context.getMessages().info("Book {} added", "dune");
			context.getMessages().error("first {}", 1).code("E1");
			context.getMessages().error("second");
			assertEquals(List.of("Nur noch 3 Stück", "Book dune added", "first 1", "second"),
					context.getMessages().stream().map(Message::getMessage).toList());

			// throwIfError throws for the first error with its code "E1" and HTTP status 400; the
			// next call throws "second" and the last throws nothing, so each call consumes the
			// error it throws.
			ServiceException error = assertThrows(ServiceException.class, () -> context.getMessages().throwIfError());
			assertEquals("first 1", error.getMessage());
			assertEquals("E1", error.getErrorStatus().getCodeString());
			assertEquals(400, error.getErrorStatus().getHttpStatus());
			assertEquals("second", assertThrows(ServiceException.class, () -> context.getMessages().throwIfError()).getMessage());
			context.getMessages().throwIfError();
		});
	}

	@Test
	void providersReplaceTheDefaultsAndReceiveThePreviousOne() {
		TenantUsers users = new TenantUsers();
		ParameterInfoProvider parameters = () -> ParameterInfo.create().setCorrelationId("corr-1");
		// The toggle name is derived from the request user: tenant "t2" from TenantUsers yields
		// "tenant-t2", so this proves the toggles provider receives the provided user.
		FeatureTogglesInfoProvider toggles = (user, params) -> FeatureTogglesInfo.create(Map.of("tenant-" + user.getTenant(), true));
		CdsRuntime runtime = start(users, parameters, toggles);

		runtime.requestContext().run(context -> {
			assertEquals("provided", context.getUserInfo().getName());
			assertEquals("corr-1", context.getParameterInfo().getCorrelationId());
			assertTrue(context.getFeatureTogglesInfo().isEnabled("tenant-t2"));
		});
		// The runtime reports users as the UserInfoProvider in effect, and users.previous holds
		// the provider it replaced.
		assertSame(users, ((com.sap.cds.services.impl.runtime.CdsRuntimeImpl) runtime).getProvider(UserInfoProvider.class));
		assertTrue(users.previous != null);
	}
}
