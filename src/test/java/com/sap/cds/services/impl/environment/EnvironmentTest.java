/*
 * Builds a runtime on model.csn with one extra service, "demo", and checks two things: service
 * bindings loaded from a default-env file, and the info that CdsInfo assembles about services and
 * the build. The file path lives in a static field, which the first test sets and reset clears
 * after every test so later runtimes do not pick it up.
 */
package com.sap.cds.services.impl.environment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sap.cds.services.Service;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;
import com.sap.cds.services.utils.info.CdsInfo;
import com.sap.cloud.environment.servicebinding.api.ServiceBinding;

class EnvironmentTest {

	private static CdsRuntime start() {
		// Empty properties; the only added service is "demo", which the info test looks for.
		CdsRuntimeConfigurer configurer = CdsRuntimeConfigurer.create(new SimplePropertiesProvider(Map.of())).cdsModel("model.csn")
				.serviceConfigurations();
		configurer.service(Service.create("demo"));
		return configurer.eventHandlerConfigurations().providerConfigurations().complete();
	}

	@AfterEach
	void reset() {
		// configuredPath is static and shared by every runtime in the JVM, so it is reset after
		// each test.
		DefaultEnvFileServiceBindingLoader.configuredPath = null;
	}

	@Test
	void serviceBindingsComeFromTheDefaultEnvFile() {
		DefaultEnvFileServiceBindingLoader.configuredPath = "src/test/resources/default-env-test.json";
		List<ServiceBinding> bindings = start().getEnvironment().getServiceBindings().collect(Collectors.toList());
		// The test file holds two bindings, named db and auth, looked up below by name.
		assertEquals(2, bindings.size());
		ServiceBinding db = bindings.stream().filter(b -> "db".equals(b.getName())).findFirst().orElseThrow();
		assertEquals("postgresql", db.getServiceName());
		assertEquals("small", db.getServicePlan());
		assertEquals("jdbc:test", db.getCredentials().get("url"));
		assertEquals("identity", bindings.stream().filter(b -> "auth".equals(b.getName())).findFirst().orElseThrow().getServiceName());
	}

	@Test
	void infoDescribesTheServicesAndTheBuild() {
		// Maps each info section by its name, at HIGH detail.
		Map<String, Map<String, Object>> infos = CdsInfo.load(start()).stream()
				.collect(Collectors.toMap(CdsInfo::name, i -> i.info(CdsInfo.Details.HIGH)));
		assertTrue(infos.get("services").containsKey("demo"), infos.get("services").toString());
		// The version is the one written by the build.
		assertEquals("1.0.0-SNAPSHOT", infos.get("maven").get("version"));
		// both files are written by the build: the version from the pom, the commit from the checkout
		assertTrue(String.valueOf(infos.get("git").get("commit.id")).matches("[0-9a-f]{40}"), infos.get("git").toString());
	}
}
