/*
 * A GraalVM native-image feature that, before static analysis, registers the interfaces the
 * runtime later turns into dynamic proxies and the methods it calls or inspects through
 * reflection. Most registrations come from subtype-reachability handlers for EventContext,
 * CdsData, StructuredType, EventHandler and Service, which fire for each reachable subtype found
 * during analysis. Generated service interfaces are registered eagerly instead: their qualified
 * names are read, one per line, from every classpath copy of
 * META-INF/cds4j-codegen/services.generated. Failing to read that list or to load a listed class
 * aborts the build with a RuntimeException.
 */
package com.sap.cds.services.impl.aot;

import com.sap.cds.CdsData;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.Service;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.After;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.impl.EventContextSPI;
import com.sap.cds.services.outbox.Schedulable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.graalvm.nativeimage.hosted.Feature;
import org.graalvm.nativeimage.hosted.RuntimeProxyCreation;
import org.graalvm.nativeimage.hosted.RuntimeReflection;

public class CdsAotFeature implements Feature {

	/**
	 * Called by GraalVM.
	 *
	 * @param access access to the image
	 */
	@Override
	public void beforeAnalysis(BeforeAnalysisAccess access) {
		// required to be able to register dynamic proxies
		access.registerSubtypeReachabilityHandler((duringAccess, clazz) -> {
			// Context interfaces get two proxy shapes, the interface alone and the interface
			// combined with EventContextSPI; the two base types themselves are excluded.
			if (clazz.isInterface() && !clazz.equals(EventContext.class) && !clazz.equals(EventContextSPI.class)) {
				RuntimeProxyCreation.register(new Class[] { clazz });
				RuntimeProxyCreation.register(new Class[] { clazz, EventContextSPI.class });
			}
		}, EventContext.class);

		// Unlike the other handlers, CdsData itself is not excluded, so it gets a proxy
		// registration too.
		access.registerSubtypeReachabilityHandler((duringAccess, clazz) -> {
			if (clazz.isInterface()) {
				RuntimeProxyCreation.register(new Class[] { clazz });
			}
		}, CdsData.class);

		access.registerSubtypeReachabilityHandler((duringAccess, clazz) -> {
			if (clazz.isInterface() && !clazz.equals(StructuredType.class)) {
				RuntimeProxyCreation.register(new Class[] { clazz });
			}
		}, StructuredType.class);

		// register generated service interfaces for reflection
		try {
			// getSystemResources returns every matching resource on the classpath, so each jar
			// that ships a generated list contributes its own names.
			Iterator<URL> resources = ClassLoader
					.getSystemResources("META-INF/cds4j-codegen/services.generated")
					.asIterator();

			while (resources.hasNext()) {
				try (InputStream generatedInput = resources.next().openStream()) {
					if (generatedInput != null) {
						try (BufferedReader reader = new BufferedReader(
								new InputStreamReader(generatedInput, StandardCharsets.UTF_8))) {
							// Each line is treated as a qualified class name; a line that cannot
							// be loaded ends the build through registerServiceProxyForReflection.
							reader
									.lines()
									.forEach(this::registerServiceProxyForReflection);
						}
					}
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("Could not load generated service interfaces", e);
		}

		// register EventHandler implementations for reflection
		access.registerSubtypeReachabilityHandler((duringAccess, clazz) -> {
			// Fires for classes and interfaces alike; only the subtype's own declared methods are
			// handled here.
			registerEventHandlersForReflection(clazz);
		}, EventHandler.class);

		access.registerSubtypeReachabilityHandler((duringAccess, clazz) -> {
			// Services are also scanned for handler methods, since a service can declare @Before,
			// @On or @After methods itself.
			registerEventHandlersForReflection(clazz);
			if (clazz.isInterface()) {
				// Service interfaces that already extend Schedulable need no extra interface; all
				// others are also registered combined with Schedulable.
				if (Schedulable.class.isAssignableFrom(clazz)) {
					RuntimeProxyCreation.register(new Class[] { clazz });
				} else {
					RuntimeProxyCreation.register(new Class[] { clazz, Schedulable.class });
				}
			}
		}, Service.class);
	}

	/**
	 * Registers all declared methods for reflection. Methods annotated with any of
	 * {@link Before}, {@link On}, {@link After} are registered for invocation,
	 * all others only as queried.
	 *
	 * @param clazz an implementation of {@link EventHandler}
	 */
	private void registerEventHandlersForReflection(Class<?> clazz) {
		// getDeclaredMethods covers only methods declared by this class, so inherited ones are
		// registered only when their own declaring type reaches a handler.
		for (Method m : clazz.getDeclaredMethods()) {
			if (m.isAnnotationPresent(Before.class) || m.isAnnotationPresent(On.class) || m.isAnnotationPresent(After.class)) {
				// Annotated handler methods must be invocable at runtime; the rest only need to be
				// visible to reflective lookups.
				RuntimeReflection.register(new Executable[] { m });
			} else {
				RuntimeReflection.registerAsQueried(new Executable[] { m });
			}
		}
	}

	/**
	 * Registers the classes of a generated service interface as required for
	 * reflection.
	 *
	 * @param className the qualified name of the generated service interface
	 */
	private void registerServiceProxyForReflection(String className) {
		try {
			// Classes are loaded through the thread context class loader, while the name list
			// itself was found through the system class loader.
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			Class<?> clazz = loader.loadClass(className);
			RuntimeReflection.register(new Class[] { clazz });
			for (Method m : clazz.getDeclaredMethods()) {
				RuntimeReflection.register(new Executable[] { m });
			}
			// Nested interfaces of a generated service interface are registered both for
			// reflection and as single-interface proxies.
			for (Class<?> proxyCandidate : clazz.getDeclaredClasses()) {
				if (proxyCandidate.isInterface()) {
					RuntimeReflection.register(new Class[] { proxyCandidate });
					RuntimeProxyCreation.register(new Class[] { proxyCandidate });
				}
			}
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Could not find generated service interface " + className, e);
		}
	}
}
