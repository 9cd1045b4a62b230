/*
 * Holds the runtime's shared state: the environment built from a properties provider, the service
 * catalog, the current CDS model and a map from each provider interface to its active provider.
 * The constructor fills that map with defaults, and registerProvider replaces an entry after
 * handing the old one to the new provider through setPrevious, so providers of one interface form
 * a chain. The getProvided methods and getFeatureTogglesInfo look up the current provider on every
 * call and replace a null answer with a default where one is defined. Registered services and
 * handlers go into the catalog, and requestContext and changeSetContext create runners bound to
 * this runtime.
 */
package com.sap.cds.services.impl.runtime;

import com.google.common.reflect.TypeToken;
import com.sap.cds.impl.ResultImpl;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.Service;
import com.sap.cds.services.authentication.AuthenticationInfo;
import com.sap.cds.services.environment.ApplicationInfo;
import com.sap.cds.services.environment.ApplicationInfoProvider;
import com.sap.cds.services.environment.CdsEnvironment;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.environment.PropertiesProvider;
import com.sap.cds.services.environment.ServiceBindingProvider;
import com.sap.cds.services.impl.ServiceCatalogImpl;
import com.sap.cds.services.impl.ServiceCatalogSPI;
import com.sap.cds.services.impl.ServiceExceptionUtilsImpl;
import com.sap.cds.services.impl.ServiceSPI;
import com.sap.cds.services.impl.environment.DefaultApplicationInfoProvider;
import com.sap.cds.services.impl.environment.DefaultServiceBindingProvider;
import com.sap.cds.services.impl.environment.SimplePropertiesProvider;
import com.sap.cds.services.impl.handlerregistry.HandlerRegistryTools;
import com.sap.cds.services.impl.messages.SimpleLocalizedMessageProvider;
import com.sap.cds.services.impl.runtime.mockusers.MockedFeatureTogglesProvider;
import com.sap.cds.services.impl.runtime.mockusers.MockedUserInfoProvider;
import com.sap.cds.services.impl.utils.CdsModelUtils;
import com.sap.cds.services.impl.utils.CdsServiceUtils;
import com.sap.cds.services.impl.utils.DefaultTranslationUtils;
import com.sap.cds.services.messages.LocalizedMessageProvider;
import com.sap.cds.services.request.FeatureTogglesInfo;
import com.sap.cds.services.request.ParameterInfo;
import com.sap.cds.services.request.UserInfo;
import com.sap.cds.services.runtime.AuthenticationInfoProvider;
import com.sap.cds.services.runtime.CdsModelProvider;
import com.sap.cds.services.runtime.CdsProvider;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.ChangeSetContextRunner;
import com.sap.cds.services.runtime.FeatureTogglesInfoProvider;
import com.sap.cds.services.runtime.ParameterInfoProvider;
import com.sap.cds.services.runtime.RequestContextRunner;
import com.sap.cds.services.runtime.UserInfoProvider;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cloud.environment.servicebinding.api.ServiceBinding;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CdsRuntimeImpl implements CdsRuntime {

  private static final Logger logger = LoggerFactory.getLogger(CdsRuntimeImpl.class);
  /**
   * Handlers and providers whose package starts with this prefix are logged at debug, all others
   * at info.
   */
  private static final String BASE_PACKAGE = "com.sap.cds.";

  private final CdsEnvironment environment;
  private final ServiceCatalogImpl serviceCatalog = new ServiceCatalogImpl();
  /**
   * Keyed by the provider interface, such as UserInfoProvider.class, not by the implementing
   * class; getProvider casts entries back without any check.
   */
  private final Map<Class<? extends CdsProvider<?>>, CdsProvider<?>> providers = new HashMap<>();

  /**
   * Loaded when the object is created and replaced by either setCdsModel overload; the default
   * model provider reads this field.
   */
  private CdsModel cdsModel = CdsModelUtils.loadCdsModel(null);

  CdsRuntimeImpl(PropertiesProvider propertiesProvider) {
    // Field initializers (catalog, map, model) have already run here, so the default providers
    // below can be given this runtime.
    environment = new CdsEnvironmentImpl(propertiesProvider);
    // register default providers
    providers.put(ServiceBindingProvider.class, new DefaultServiceBindingProvider(this));
    providers.put(ApplicationInfoProvider.class, new DefaultApplicationInfoProvider(this));
    providers.put(CdsModelProvider.class, new DefaultModelProvider());
    providers.put(UserInfoProvider.class, new MockedUserInfoProvider(this));
    // The default authentication and parameter providers return null;
    // getProvidedAuthenticationInfo passes that null on, while getProvidedParameterInfo
    // substitutes ParameterInfo.create().
    providers.put(AuthenticationInfoProvider.class, (AuthenticationInfoProvider) () -> null);
    providers.put(ParameterInfoProvider.class, (ParameterInfoProvider) () -> null);
    providers.put(LocalizedMessageProvider.class, new SimpleLocalizedMessageProvider());
    providers.put(FeatureTogglesInfoProvider.class, new MockedFeatureTogglesProvider(this));
  }

  @Override
  public ServiceCatalogSPI getServiceCatalog() {
    return serviceCatalog;
  }

  @Override
  public CdsModel getCdsModel() {
    return cdsModel;
  }

  @Override
  public CdsModel getCdsModel(UserInfo userInfo, FeatureTogglesInfo featureTogglesInfo) {
    // Uses whichever CdsModelProvider is registered; the default one ignores both arguments and
    // returns the current cdsModel.
    return getProvider(CdsModelProvider.class).get(userInfo, featureTogglesInfo);
  }

  @Override
  public CdsEnvironment getEnvironment() {
    return environment;
  }

  @Override
  public ParameterInfo getProvidedParameterInfo() {
    ParameterInfo parameterInfo = getProvider(ParameterInfoProvider.class).get();
    return parameterInfo != null ? parameterInfo : ParameterInfo.create();
  }

  @Override
  public UserInfo getProvidedUserInfo() {
    UserInfo userInfo = getProvider(UserInfoProvider.class).get();
    // A null from the provider chain becomes a fresh UserInfo.create() rather than null.
    return userInfo != null ? userInfo : UserInfo.create();
  }

  @Override
  public AuthenticationInfo getProvidedAuthenticationInfo() {
    return getProvider(AuthenticationInfoProvider.class).get();
  }

  @Override
  public FeatureTogglesInfo getFeatureTogglesInfo(
      UserInfo userInfo, ParameterInfo parameterInfo) {
    FeatureTogglesInfo featureTogglesInfo =
        getProvider(FeatureTogglesInfoProvider.class).get(userInfo, parameterInfo);
    // Defaults apply only when the provider returns null: a system user then gets
    // FeatureTogglesInfo.all(), anyone else FeatureTogglesInfo.create(). Example: a provider
    // returning null with userInfo.isSystemUser() true yields all toggles; userInfo must not be
    // null on this path.
    return featureTogglesInfo != null
        ? featureTogglesInfo
        : userInfo.isSystemUser()
            ? FeatureTogglesInfo.all()
            : FeatureTogglesInfo.create(); // default for non system-user
  }

  @Override
  public String getLocalizedMessage(String code, Object[] args, Locale locale) {
    // Looked up per call, so a LocalizedMessageProvider registered later changes the result.
    LocalizedMessageProvider provider = getProvider(LocalizedMessageProvider.class);
    return DefaultTranslationUtils.getLocalizedMessage(
        provider, code, args, locale, environment.getCdsProperties().getErrors(), true);
  }

  public <T extends CdsProvider<T>> T getProvider(Class<T> clazz) {
    // Unchecked cast of the map entry; an interface that was never registered yields null.
    return (T) providers.get(clazz);
  }

  @Override
  public RequestContextRunner requestContext() {
    return new RequestContextRunnerImpl(this);
  }

  @Override
  public ChangeSetContextRunner changeSetContext() {
    return new ChangeSetContextRunnerImpl(this);
  }

  void setCdsModel(String csnPath) {
    // Reads the model from csnPath with a reader configuration built from this runtime.
    this.cdsModel = CdsModelUtils.loadCdsModel(CdsModelUtils.buildCdsModelReaderConfig(this), csnPath);
  }

  void setCdsModel(CdsModel model) {
    this.cdsModel = model;
  }

  void registerService(Service service) {
    // The service is put into the catalog first; one without a ServiceSPI is still registered but
    // never receives this runtime.
    serviceCatalog.register(service);

    ServiceSPI serviceSPI = CdsServiceUtils.getServiceSPI(service);
    if (serviceSPI != null) {
      serviceSPI.setCdsRuntime(this);
    }
  }

  <T> void registerEventHandler(Class<T> handlerClass, Supplier<T> handlerFactory) {
    HandlerRegistryTools.registerClass(handlerClass, handlerFactory, serviceCatalog);

    if (handlerClass.getPackage().getName().startsWith(BASE_PACKAGE)) {
      logger.debug("Registered handler class {}", handlerClass.getName());
    } else {
      logger.info("Registered handler class {}", handlerClass.getName());
    }
  }

  @SuppressWarnings("unchecked")
  <T extends CdsProvider<T>> void registerProvider(CdsProvider<T> provider) {
    // Example: registering a custom UserInfoProvider resolves the key UserInfoProvider.class,
    // gives the current entry (by default MockedUserInfoProvider) to setPrevious, then takes its
    // place, so the new provider can delegate to the old one.
    Class<T> clazz = determineProviderClass(provider);
    T current = getProvider(clazz);
    provider.setPrevious(current);
    providers.put(clazz, provider);

    // a registered LocalizedMessageProvider also becomes the default for service exceptions
    if (provider instanceof LocalizedMessageProvider) {
      // The field is static, so this default applies beyond this runtime instance.
      ServiceExceptionUtilsImpl.defaultLocalizedMessageProvider =
          (LocalizedMessageProvider) provider;
    }

    if (provider.getClass().getPackage().getName().startsWith(BASE_PACKAGE)) {
      logger.debug(
          "Registered provider class {} for CdsProvider {}",
          provider.getClass().getName(),
          clazz.getName());
    } else {
      logger.info(
          "Registered provider class {} for CdsProvider {}",
          provider.getClass().getName(),
          clazz.getName());
    }
  }

  Map<Class<? extends CdsProvider<?>>, CdsProvider<?>> getProviders() {
    // Returns the live map, not a copy, so changes to it are seen by getProvider.
    return providers;
  }

  /**
   * Resolves the type argument T of CdsProvider<T> as implemented by the provider's class and
   * returns its raw class, which becomes the key in the providers map.
   */
  private static <T extends CdsProvider<T>> Class<T> determineProviderClass(CdsProvider<T> p) {
    @SuppressWarnings("serial")
    final TypeToken<?> token =
        TypeToken.of(p.getClass()).getSupertype(CdsProvider.class);
    final TypeToken<?> resolved = token.resolveType(CdsProvider.class.getTypeParameters()[0]);
    return (Class<T>) resolved.getRawType();
  }

  /**
   * An inner class, so every call reads the runtime's current cdsModel field and sees later
   * setCdsModel calls.
   */
  private class DefaultModelProvider implements CdsModelProvider {
    @Override
    public CdsModel get(UserInfo userInfo, FeatureTogglesInfo featureTogglesInfo) {
      return cdsModel;
    }
  }

  private class CdsEnvironmentImpl implements CdsEnvironment {

    private final CdsProperties properties;
    private final PropertiesProvider propertiesProvider;

    public CdsEnvironmentImpl(PropertiesProvider propertiesProvider) {
      // A null properties provider is replaced by SimplePropertiesProvider, so getProperty never
      // delegates to null.
      if (propertiesProvider == null) {
        this.propertiesProvider = new SimplePropertiesProvider();
      } else {
        this.propertiesProvider = propertiesProvider;
      }
      // The "cds" properties are bound once here; getCdsProperties always returns this same
      // object.
      properties = this.propertiesProvider.bindPropertyClass("cds", CdsProperties.class);

      // Static assignment, so the environment constructed last sets the error properties used by
      // ServiceExceptionUtilsImpl.
      ServiceExceptionUtilsImpl.errorsProperties = properties.getErrors();
      // empty results raise an ErrorStatusException if service exceptions are preferred
      if (properties.getErrors().isPreferServiceException()) {
        // When no entity is known, "<unknown>" is used as the name in the error.
        ResultImpl.setEmptyExceptionSupplier(entity -> new ErrorStatusException(
            CdsErrorStatuses.ENTITY_NOT_FOUND, entity != null ? entity.getQualifiedName() : "<unknown>"));
      }
    }

    @Override
    public CdsProperties getCdsProperties() {
      return properties;
    }

    @Override
    public <T> T getProperty(String key, Class<T> asClazz, T defaultValue) {
      return propertiesProvider.getProperty(key, asClazz, defaultValue);
    }

    @Override
    public Stream<ServiceBinding> getServiceBindings() {
      // The provider is looked up on each call, so one registered after construction is used.
      return getProvider(ServiceBindingProvider.class).get();
    }

    @Override
    public ApplicationInfo getApplicationInfo() {
      return getProvider(ApplicationInfoProvider.class).get();
    }
  }
}
