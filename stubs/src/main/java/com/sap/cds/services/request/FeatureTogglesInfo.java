// Stand-in for the API this library is written against: the feature toggles of a request.
package com.sap.cds.services.request;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.sap.cds.services.CoreFactory;

public interface FeatureTogglesInfo {

	static FeatureTogglesInfo create() {
		return create(List.of());
	}

	static FeatureTogglesInfo create(List<FeatureToggle> featureToggles) {
		return CoreFactory.INSTANCE.createFeatureTogglesInfo(featureToggles);
	}

	static FeatureTogglesInfo create(Map<String, Boolean> featureToggles) {
		return CoreFactory.INSTANCE.createFeatureTogglesInfo(featureToggles);
	}

	/** All features: every toggle asked for is on. */
	static FeatureTogglesInfo all() {
		return create(Map.of("*", true));
	}

	boolean isEnabled(String feature);

	FeatureToggle getFeatureToggle(String feature);

	Stream<FeatureToggle> getFeatureToggles();

	default Stream<FeatureToggle> getEnabledFeatureToggles() {
		return getFeatureToggles().filter(FeatureToggle::isEnabled);
	}
}
