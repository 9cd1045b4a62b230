/*
 * Supplies the CDS model per request. It returns the runtime's static model when the feature
 * toggles are the all-toggles marker instance, or when the utilities decide that the static model
 * applies. Otherwise it builds a model id from tenant and feature toggles and fetches that model
 * through a metadata accessor. The accessor parses fetched content with the runtime's reader
 * config and uses the runtime model as its base model. The fetch runs with the current request
 * context suppressed.
 */
package com.sap.cds.services.impl.model;

import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.impl.CdsModelReader;
import com.sap.cds.services.impl.utils.CdsModelUtils;
import com.sap.cds.services.request.FeatureTogglesInfo;
import com.sap.cds.services.request.UserInfo;
import com.sap.cds.services.runtime.CdsModelProvider;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.RequestContextSuppressor;
import com.sap.cds.services.utils.lib.mtx.MetaDataAccessor;
import com.sap.cds.services.utils.lib.mtx.ModelId;
import com.sap.cds.services.utils.lib.mtx.impl.MetaDataAccessorImpl;
import com.sap.cds.services.utils.model.DynamicModelUtils;

import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link CdsModelProvider} that fetches the tenant/feature-specific model.
 *
 */
public class DynamicModelProvider implements CdsModelProvider {
    private static final Logger logger = LoggerFactory.getLogger(DynamicModelProvider.class);

    /**
     * The check in get() compares by reference, so only this exact instance takes the static
     * shortcut, not any other all-toggles object.
     */
    public static final FeatureTogglesInfo STATIC_MODEL_ACCESS_FEATURE = FeatureTogglesInfo.all();

    private final CdsRuntime runtime;
    private final DynamicModelUtils utils;
    private final MetaDataAccessor<String> accessor;

    public DynamicModelProvider(CdsRuntime runtime) {
        this.runtime = runtime;
        this.utils = new DynamicModelUtils(runtime);
        // Parser hooks for the accessor: model content strings are read into CdsModel objects, and
        // the runtime's static model serves as the base.
        this.accessor = utils.createMetadataAccessor(null, new MetaDataAccessorImpl.CdsModelCreator(){
            @Override
            public CdsModel parse(String content) {
                return CdsModelReader.read(CdsModelUtils.buildCdsModelReaderConfig(runtime), content, true);
            }
            @Override
            public CdsModel getBaseModel() {
                return runtime.getCdsModel();
            }
        }, null);
    }

    @Override
    public CdsModel get(UserInfo userInfo, FeatureTogglesInfo featureTogglesInfo) {
        if(featureTogglesInfo == STATIC_MODEL_ACCESS_FEATURE || utils.useStaticModel(userInfo, featureTogglesInfo)) {
            return runtime.getCdsModel();
        }
        final ModelId modelId = utils.prepareModelId(userInfo, featureTogglesInfo).build();

        // The guard skips joining the feature names when debug logging is off.
        if(logger.isDebugEnabled()) {
            String featureToggles = modelId.getFeatures().stream().collect(Collectors.joining(","));
            logger.debug("Fetching the model for tenant '{}' and feature toggles '{}'", modelId.getTenantId(), featureToggles);
        }

        // The try-with-resources closes the suppressor even when the fetch throws, so the
        // suppression is limited to this lookup.
        try(RequestContextSuppressor suppressor = new RequestContextSuppressor()){
            return accessor.getCdsModel(modelId, Integer.MAX_VALUE);
        }
    }
}
