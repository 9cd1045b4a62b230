/*
 * Runs only when provider-tenant normalization is enabled in the authentication settings. It then
 * reads the provider tenant once as system user. If a tenant comes back, it installs a user-info
 * provider that wraps the previously registered one. That wrapper clears the tenant only when it
 * equals the provider tenant. With normalization off or no provider tenant, nothing is registered.
 */
package com.sap.cds.services.impl.mt;

import com.sap.cds.services.mt.TenantProviderService;
import com.sap.cds.services.request.UserInfo;
import com.sap.cds.services.runtime.CdsRuntimeConfiguration;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;
import com.sap.cds.services.runtime.UserInfoProvider;

import java.util.Objects;

public class ProviderTenantNormalizationConfiguration implements CdsRuntimeConfiguration {
    @Override
    public int order() {
        return 100;
    }

    @Override
    public void providers(CdsRuntimeConfigurer configurer) {
        if (configurer.getCdsRuntime().getEnvironment().getCdsProperties().getSecurity().getAuthentication().isNormalizeProviderTenant()) {
            String providerTenant = configurer.getCdsRuntime().requestContext().systemUserProvider().run(requestContext -> {
                TenantProviderService tenantProviderService = configurer.getCdsRuntime().getServiceCatalog().getService(TenantProviderService.class, "TenantProviderService$Default");
                // The default on-handler for this event answers null, and a null result means no
                // normalizer is added.
                return tenantProviderService.readProviderTenant();
            });
            if (providerTenant != null) {
                configurer.provider(new ProviderTenantNormalizer(providerTenant));
            }
        }
    }

    private static class ProviderTenantNormalizer implements UserInfoProvider {
        private final String providerTenant;
        private UserInfoProvider previous;

        public ProviderTenantNormalizer(String providerTenant) {
            this.providerTenant = providerTenant;
        }

        @Override
        public UserInfo get() {
            // Without a previous provider there is no user info to normalize, so null is returned.
            UserInfo userInfo = previous != null ? previous.get() : null;
            if (userInfo != null && Objects.equals(userInfo.getTenant(), this.providerTenant)) {
                // Works on a copy so the previous provider's object stays unchanged; for example,
                // with provider tenant "t1", tenant "t1" becomes null while "t2" passes through as
                // is.
                userInfo = userInfo.copy().setTenant(null);
            }
            return userInfo;
        }

        @Override
        public void setPrevious(UserInfoProvider previous) {
            this.previous = previous;
        }
    }
}
