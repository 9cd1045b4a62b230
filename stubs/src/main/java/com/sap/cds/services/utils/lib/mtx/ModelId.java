// Stand-in for the API this library is written against: names one model of the model server: a tenant and a set of features.
package com.sap.cds.services.utils.lib.mtx;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

public final class ModelId {

	private final String tenantId;
	private final Set<String> features;

	private ModelId(String tenantId, Set<String> features) {
		this.tenantId = tenantId;
		this.features = Collections.unmodifiableSet(features);
	}

	public static Builder create(String tenantId) {
		return new Builder(tenantId);
	}

	public String getTenantId() {
		return tenantId;
	}

	public Set<String> getFeatures() {
		return features;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ModelId id && Objects.equals(tenantId, id.tenantId) && features.equals(id.features);
	}

	@Override
	public int hashCode() {
		return Objects.hash(tenantId, features);
	}

	public static final class Builder {
		private final String tenantId;
		private final Set<String> features = new TreeSet<>();

		private Builder(String tenantId) {
			this.tenantId = tenantId;
		}

		public Builder features(Collection<String> features) {
			this.features.addAll(features);
			return this;
		}

		public ModelId build() {
			return new ModelId(tenantId, new TreeSet<>(features));
		}
	}
}
