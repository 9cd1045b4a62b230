// Stand-in for the API this library is written against: the client of the model server, which here holds the CSN of a tenant's model as <tenant>.json at the location cds.model.provider.url (a directory, else a class path location).
package com.sap.cds.services.utils.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sap.cds.services.request.FeatureToggle;
import com.sap.cds.services.request.FeatureTogglesInfo;
import com.sap.cds.services.request.UserInfo;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.lib.mtx.MetaDataAccessor;
import com.sap.cds.services.utils.lib.mtx.ModelId;
import com.sap.cds.services.utils.lib.mtx.impl.MetaDataAccessorImpl;

public class DynamicModelUtils {

	private final CdsRuntime runtime;

	public DynamicModelUtils(CdsRuntime runtime) {
		this.runtime = runtime;
	}

	/** A request without tenant and without enabled feature toggles uses the runtime's own model. */
	public boolean useStaticModel(UserInfo userInfo, FeatureTogglesInfo featureTogglesInfo) {
		return (userInfo == null || userInfo.getTenant() == null)
				&& (featureTogglesInfo == null || featureTogglesInfo.getEnabledFeatureToggles().findAny().isEmpty());
	}

	public ModelId.Builder prepareModelId(UserInfo userInfo, FeatureTogglesInfo featureTogglesInfo) {
		ModelId.Builder builder = ModelId.create(userInfo == null ? null : userInfo.getTenant());
		return featureTogglesInfo == null ? builder
				: builder.features(featureTogglesInfo.getEnabledFeatureToggles().map(FeatureToggle::getName).toList());
	}

	/** Only CDS models are served here: the EDMX and i18n creators are not used. */
	public MetaDataAccessor<String> createMetadataAccessor(Object edmxModelCreator, MetaDataAccessorImpl.CdsModelCreator cdsModelCreator,
			Object i18nResourceCreator) {
		return new MetaDataAccessorImpl<>(cdsModelCreator, this::fetchCsn);
	}

	/** The CSN the server holds for the tenant (features share the tenant's model), or null. */
	private String fetchCsn(ModelId modelId) {
		String location = runtime.getEnvironment().getProperty("cds.model.provider.url", String.class, null);
		if (location == null || modelId.getTenantId() == null) {
			return null;
		}
		String name = location + "/" + modelId.getTenantId() + ".json";
		try {
			Path file = Path.of(name);
			if (Files.isRegularFile(file)) {
				return Files.readString(file);
			}
			try (InputStream in = DynamicModelUtils.class.getClassLoader().getResourceAsStream(name.replaceFirst("^/+", ""))) {
				return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
