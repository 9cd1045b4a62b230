package com.sap.cds.services.impl.cds;

import com.google.common.annotations.VisibleForTesting;
import com.sap.cds.services.Service;
import com.sap.cds.services.cds.CqnService;
import com.sap.cds.services.impl.ServiceSPI;
import com.sap.cds.services.impl.utils.CdsServiceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory that creates proxies that implement generated service interfaces for a given
 * {@link CqnService}.
 */
public class TypedCqnServiceFactory {

	private static final Logger logger = LoggerFactory.getLogger(TypedCqnServiceFactory.class);

	/**
	 * Maps a CDS qualified service name to the class name of its generated interface. It is filled
	 * once, when the class is initialized. If two classes carry the same CDS name, the one read
	 * last wins.
	 */
	private static final Map<String, String> generatedServices;

	static {
		generatedServices = new HashMap<>();
		try {
			// getResources returns the listing file from every classpath entry, so generated
			// services from all modules are collected. A class that can't be loaded is logged and
			// skipped. An IOException ends the whole scan, and files not yet read are ignored.
			Iterator<URL> resources = TypedCqnServiceFactory.class.getClassLoader()
					.getResources("META-INF/cds4j-codegen/services.generated").asIterator();
			while (resources.hasNext()) {
				try (InputStream generatedInput = resources.next().openStream()) {
					if (generatedInput != null) {
						ClassLoader cl = Thread.currentThread().getContextClassLoader();
						for (String className : IOUtils.readLines(generatedInput, StandardCharsets.UTF_8)) {
							try {
								Class<? extends CqnService> clazz = (Class<? extends CqnService>) cl.loadClass(className);
								// Classes without a non-empty CdsName annotation are never
								// registered.
								TypedCqnServiceInvocationHandler.getCdsName(clazz)
										.ifPresent(cdsName -> generatedServices.put(cdsName, className));
							} catch (ClassNotFoundException e) {
								logger.warn("Could not load generated service class '{}'", className, e);
							}
						}
					}
				}
			}
		} catch (IOException e) {
			logger.warn("Could not load list of generated service classes", e);
		}
	}

	private TypedCqnServiceFactory() {
	}

	/**
	 * Tries to create a proxy that implements the generated service interface for the passed
	 * service.<br>
	 * If there is no such generated interface the passed service will be returned.<br>
	 * The returned proxy also must be installed as delegate for the delegator in the underlying
	 * ServiceSPI, to make sure that events emitted on the proxy will be received by registered
	 * handlers.
	 *
	 * @param service the delegate to be used for the created service proxy
	 * @return either a service proxy that wraps the passed service or the passed service if there
	 *         is no generated service interface for that service
	 */
	public static Service createProxyIfAvailable(Service service) {
		if (service instanceof AbstractCdsDefinedService) {
			AbstractCdsDefinedService cdsDefinedService = (AbstractCdsDefinedService) service;
			String serviceName = cdsDefinedService.getDefinition().getQualifiedName();
			if (generatedServices.containsKey(serviceName)) {
				String className = generatedServices.get(serviceName);
				try {
					ClassLoader cl = Thread.currentThread().getContextClassLoader();
					// The class is loaded again by name through the calling thread's context class
					// loader, which need not be the loader that was used during the scan.
					Class<? extends CqnService> clazz = (Class<? extends CqnService>) cl.loadClass(className);

					Service proxy = createProxy(clazz, cdsDefinedService);

					// if we have an implementation of a business service in the classpath we have to
					// assign the proxy as delegator in the ServiceSPI so other handlers can call us
					ServiceSPI serviceSPI = CdsServiceUtils.getServiceSPI(cdsDefinedService);
					// Without a ServiceSPI the proxy is still returned, but it is not installed as
					// the delegator.
					if (serviceSPI != null) {
						serviceSPI.setDelegator(proxy);
					}

					return proxy;
				} catch (ClassNotFoundException e) {
					logger.warn("Could not load generated service class '{}'", className, e);
				}
			}
		}
		return service;
	}

	/**
	 * Creates a proxy instance for the generated service interface of the current service.
	 *
	 * @param <T>       the generated service interface
	 * @param type      the generated service interface
	 * @param delegator the delegator service
	 * @return the proxy instance that implements the actually generated service interface
	 */
	@VisibleForTesting
	static <T extends CqnService> T createProxy(Class<T> type, CqnService delegator) {
		// A nested interface of the generated type matches exactly when its interfaces, minus the
		// generated type, equal the delegator's interfaces. Only then does the proxy implement
		// that single nested interface. Otherwise it implements all of the delegator's interfaces
		// plus the generated type.
		Set<Class<?>> serviceInterfaces = getAllInterfaces(delegator.getClass());
		Class<?> exactlyMatchingProxy = null;
		for (Class<?> proxyCandidate : type.getDeclaredClasses()) {
			if (proxyCandidate.isInterface()) {
				Set<Class<?>> candidateInterfaces = getAllInterfaces(proxyCandidate);
				// remove the service interface itself from the interfaces of the candidate proxy
				candidateInterfaces.remove(type);
				if (candidateInterfaces.containsAll(serviceInterfaces)) {
					if (serviceInterfaces.containsAll(candidateInterfaces)) {
						exactlyMatchingProxy = proxyCandidate;
						break;
					}
				}
			}
		}

		Set<Class<?>> proxyInterfaces = new LinkedHashSet<>();
		String proxyName;
		if (exactlyMatchingProxy != null) {
			proxyInterfaces.add(exactlyMatchingProxy);
			proxyName = exactlyMatchingProxy.getName();
		} else {
			proxyInterfaces.addAll(serviceInterfaces);
			proxyInterfaces.add(type);
			proxyName = type.getName();
		}
		logger.debug("Wrapped service {} with generated interface {}", delegator.getName(), proxyName);
		// The handler is built from the generated type, so only the methods declared there become
		// events.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), proxyInterfaces.toArray(new Class[0]),
				new TypedCqnServiceInvocationHandler(delegator, type));
	}

	/**
	 * Collects the interfaces of the class, its superclasses and all their super-interfaces,
	 * recursively. It keeps first-encounter order and lists each interface once.
	 */
	private static Set<Class<?>> getAllInterfaces(Class<?> clazz) {
		Set<Class<?>> interfaces = new LinkedHashSet<>();
		do {
			for (Class<?> i : clazz.getInterfaces()) {
				interfaces.add(i);
				interfaces.addAll(getAllInterfaces(i));
			}
			clazz = clazz.getSuperclass();
		} while (clazz != null);
		return interfaces;
	}

}
