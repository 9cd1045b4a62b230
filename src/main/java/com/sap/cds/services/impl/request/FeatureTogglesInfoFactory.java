/*
 * Named toggles from a list or a map are turned into a FeatureTogglesInfo backed by a private
 * LinkedHashMap copy, so later changes to the input map do not show. A lookup falls back to the
 * "*" entry and then to false.
 */
package com.sap.cds.services.impl.request;

import com.sap.cds.services.request.FeatureToggle;
import com.sap.cds.services.request.FeatureTogglesInfo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Feature toggles by name. The name "*" stands for every feature that is not named.
 */
public class FeatureTogglesInfoFactory {

	private static final String ALL = "*";

	private FeatureTogglesInfoFactory() {
	}

	public static FeatureTogglesInfo create(List<FeatureToggle> featureToggles) {
		Map<String, Boolean> toggles = new LinkedHashMap<>();
		// If a name appears twice, the later toggle in the list wins, because put overwrites the
		// earlier value.
		featureToggles.forEach(t -> toggles.put(t.getName(), t.isEnabled()));
		return create(toggles);
	}

	public static FeatureTogglesInfo create(Map<String, Boolean> featureToggles) {
		Map<String, Boolean> toggles = new LinkedHashMap<>(featureToggles);
		return new FeatureTogglesInfo() {

			@Override
			public boolean isEnabled(String feature) {
				// Example: with {a=false, *=true}, isEnabled("a") is false and isEnabled("b") is
				// true. Without the "*" entry, "b" would be false.
				return toggles.getOrDefault(feature, toggles.getOrDefault(ALL, false));
			}

			@Override
			public FeatureToggle getFeatureToggle(String feature) {
				return toggle(feature, isEnabled(feature));
			}

			@Override
			public Stream<FeatureToggle> getFeatureToggles() {
				// The "*" entry is filtered out, so the stream lists only explicitly named
				// toggles, in input order.
				return toggles.entrySet().stream().filter(e -> !ALL.equals(e.getKey())).map(e -> toggle(e.getKey(), e.getValue()));
			}
		};
	}

	private static FeatureToggle toggle(String name, boolean enabled) {
		return new FeatureToggle() {

			@Override
			public String getName() {
				return name;
			}

			@Override
			public boolean isEnabled() {
				return enabled;
			}
		};
	}
}
