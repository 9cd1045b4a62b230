// Stand-in for the API this library is written against: reads the service bindings of an environment's VCAP_SERVICES ({"<service>": [{name, label, plan, tags, credentials}]}).
package com.sap.cds.services.utils.environment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.sap.cloud.environment.servicebinding.api.ServiceBinding;

public final class VcapServicesParser {

	private record Binding(String getName, String getServiceName, String getServicePlan, List<String> getTags,
			Map<String, Object> getCredentials) implements ServiceBinding {
	}

	private VcapServicesParser() {
	}

	/** The bindings of the VCAP_SERVICES entry of the environment; none without one. */
	@SuppressWarnings("unchecked")
	public static List<ServiceBinding> getServiceBindings(Map<String, Object> environment) {
		List<ServiceBinding> bindings = new ArrayList<>();
		Object vcapServices = environment == null ? null : environment.get("VCAP_SERVICES");
		if (vcapServices instanceof Map<?, ?> services) {
			services.forEach((service, instances) -> {
				for (Object instance : instances instanceof List<?> list ? list : List.of()) {
					Map<String, Object> i = (Map<String, Object>) instance;
					Object label = i.get("label");
					bindings.add(new Binding((String) i.get("name"), label != null ? (String) label : (String) service, (String) i.get("plan"),
							(List<String>) i.getOrDefault("tags", List.of()), (Map<String, Object>) i.getOrDefault("credentials", Map.of())));
				}
			});
		}
		return bindings;
	}
}
