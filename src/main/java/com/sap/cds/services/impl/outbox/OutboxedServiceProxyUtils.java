package com.sap.cds.services.impl.outbox;

import com.sap.cds.services.Service;
import com.sap.cds.services.outbox.OutboxService;
import com.sap.cds.services.outbox.Schedulable;
import com.sap.cds.services.outbox.Schedule;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Utility class for handling outboxed service proxies, i.e. Java proxies of services whose method
 * invocations are submitted to a registered outbox.
 *
 * <p>Every request may be scheduled for later execution, see {@link Schedulable}.
 */
public class OutboxedServiceProxyUtils {

  private OutboxedServiceProxyUtils() {}

  /**
   * If the specified service is an outboxed service proxy, the delegated service is returned. If the
   * specified service is no proxy or not an outboxed service, the service is returned.
   *
   * @param service the service or outboxed proxy.
   * @param <S> the service type which may be a proxy.
   * @return the service implementation of the specified <tt>service</tt>.
   */
  @SuppressWarnings("unchecked")
  public static <S extends Service> S unboxed(S service) {
    // Only proxies whose handler is an OutboxedServiceInvocationHandler are unwrapped. Any other
    // proxy, or a plain service, is returned unchanged.
    if (Proxy.isProxyClass(service.getClass())) {
      final InvocationHandler invocationHandler = Proxy.getInvocationHandler(service);
      if (invocationHandler instanceof OutboxedServiceInvocationHandler) {
        return ((OutboxedServiceInvocationHandler<S>) invocationHandler).getDelegatedService();
      }
    }
    return service;
  }

  /**
   * Creates a proxy for outboxing all service interface method invocations of the specified service.
   *
   * @param outboxService the registered outbox to use by the proxy
   * @param defaultSchedule the outbox service configured schedule to be used if the method does not
   *     use {@link Schedulable#at(Schedule)}
   * @param service a service supported by the outbox
   * @param runtime the CDS runtime instance to use
   * @param <S> the interface of the proxy service
   * @return a proxy for outboxing the specified service.
   * @throws ErrorStatusException with {@link
   *     CdsErrorStatuses#OUTBOX_SERVICE_NOT_OUTBOXABLE OUTBOX_SERVICE_NOT_OUTBOXABLE} if the
   *     specified service is an outbox.
   */
  @SuppressWarnings("unchecked")
  public static <S extends Service> S outboxed(
      OutboxService outboxService, Schedule defaultSchedule, S service, CdsRuntime runtime) {

    // Outbox services cannot be outboxed. The check runs on the given object before any proxy is
    // unwrapped.
    ensureNotOutboxService(service);

    // non-outboxed service is needed for delegation
    S serviceForOutboxing = service;

    // check if already an outboxed service proxy
    if (Proxy.isProxyClass(service.getClass())) {
      final InvocationHandler invocationHandler = Proxy.getInvocationHandler(service);
      if (invocationHandler instanceof OutboxedServiceInvocationHandler) {
        final OutboxedServiceInvocationHandler<S> serviceInvocationHandler =
            (OutboxedServiceInvocationHandler<S>) invocationHandler;
        // If the proxy already uses the same outbox and schedule, it is reused as is. Otherwise
        // its delegate is unwrapped so that outboxing proxies never wrap each other.
        if (serviceInvocationHandler.matches(outboxService, defaultSchedule)) {
          return service;
        }
        serviceForOutboxing = serviceInvocationHandler.getDelegatedService();
      }
    }

    // create proxy for outboxing all interface fields and methods using the outbox
    final OutboxedServiceInvocationHandler<S> invocationHandler =
        new OutboxedServiceInvocationHandler<>(
            outboxService,
            defaultSchedule,
            serviceForOutboxing,
            newSchedule -> outboxed(outboxService, newSchedule, service, runtime),
            runtime);
    // The schedule callback re-enters outboxed with the original service, so a rescheduled proxy
    // again passes through the unwrap above instead of nesting. The interfaces come from the whole
    // class hierarchy, plus Schedulable.
    return (S)
        Proxy.newProxyInstance(
            service.getClass().getClassLoader(), getInterfaces(service), invocationHandler);
  }

  /**
   * Creates a proxy for outboxing all asynchronous service method invocations declared by the
   * specified asynchronous service interface. The service must therefore declare the corresponding
   * synchronous methods.
   *
   * @param outboxService the registered outbox to use by the proxy
   * @param defaultSchedule the outbox service configured schedule to be used if the method does not
   *     use {@link Schedulable#at(Schedule)}
   * @param service a service supported by the outbox
   * @param asyncInterface asynchronous interface to be outboxed
   * @param runtime the CDS runtime instance to use
   * @param <A> the asynchronous service interface
   * @return a proxy for outboxing the specified service.
   * @throws ErrorStatusException with {@link
   *     CdsErrorStatuses#OUTBOX_SERVICE_NOT_OUTBOXABLE OUTBOX_SERVICE_NOT_OUTBOXABLE} if the
   *     specified service is an outbox.
   * @throws ErrorStatusException with {@link
   *     CdsErrorStatuses#ASYNC_INTERFACE_NO_INTERFACE ASYNC_INTERFACE_NO_INTERFACE} if the {@code
   *     asyncInterface} is not an interface class.
   * @throws ErrorStatusException with {@link
   *     CdsErrorStatuses#ASYNC_SERVICE_INTERFACE_DECLARES_UNKNOWN_METHOD
   *     ASYNC_SERVICE_INTERFACE_DECLARES_UNKNOWN_METHOD} if the {@code service} does not define the
   *     mapped synchronous methods for the methods declared by the {@code asyncInterface}.
   */
  @SuppressWarnings("unchecked")
  public static <A extends Service> A outboxed(
      OutboxService outboxService,
      Schedule defaultSchedule,
      Service service,
      Class<A> asyncInterface,
      CdsRuntime runtime) {

    ensureNotOutboxService(service);

    // asyncInterface can be used for outboxing
    final boolean asyncInterfaceFound = asyncInterface.isAssignableFrom(service.getClass());
    // A service that already implements the async interface needs no method mapping. The plain
    // interface proxy covers it.
    if (asyncInterfaceFound) {
      return (A) outboxed(outboxService, defaultSchedule, service, runtime);
    }

    // non-async interface of the service is needed for delegation
    Service serviceForOutboxing = unboxed(service);

    // Fails before the proxy is built if any async method has no synchronous counterpart. A
    // partial mapping is never used.
    final Map<Method, Method> methodMapping =
        getAsyncInterfaceMethodMapping(serviceForOutboxing, asyncInterface);

    // create proxy for outboxing all asynchronous interface methods using the outbox
    final OutboxedAsyncServiceInvocationHandler<Service> invocationHandler =
        new OutboxedAsyncServiceInvocationHandler<>(
            outboxService,
            defaultSchedule,
            serviceForOutboxing,
            newSchedule ->
                outboxed(outboxService, newSchedule, service, asyncInterface, runtime),
            methodMapping,
            runtime);
    // Schedulable is listed only when asyncInterface does not already extend it.
    // Proxy.newProxyInstance rejects an interface that is listed twice.
    return (A)
        Proxy.newProxyInstance(
            service.getClass().getClassLoader(),
            Schedulable.class.isAssignableFrom(asyncInterface)
                ? new Class[] {asyncInterface}
                : new Class[] {asyncInterface, Schedulable.class},
            invocationHandler);
  }

  /**
   * Checks if the method corresponds to the schedulable behavior.
   *
   * @param method the method to be checked
   * @return true if the method is defined inside the {@link Schedulable} interface.
   */
  static boolean isSchedulableMethod(Method method) {
    // Method.equals also compares the declaring class. Only the methods as Schedulable declares
    // them match, as returned by getMethods of an interface that inherits them; a redeclared copy
    // in another interface does not.
    return Stream.of(Schedulable.class.getMethods()).anyMatch(method::equals);
  }

  private static <S extends Service> void ensureNotOutboxService(S service) {
    if (service instanceof OutboxService) {
      throw new ErrorStatusException(
          CdsErrorStatuses.OUTBOX_SERVICE_NOT_OUTBOXABLE, service.getName());
    }
  }

  private static Map<Method, Method> getAsyncInterfaceMethodMapping(
      Service service, Class<? extends Service> asyncInterface) {
    // asyncInterface must be an interface
    if (!asyncInterface.isInterface()) {
      throw new ErrorStatusException(
          CdsErrorStatuses.ASYNC_INTERFACE_NO_INTERFACE, asyncInterface.getName());
    }

    final Map<Method, Method> methodMapping = new HashMap<>();
    final List<String> missingMethodReferences = new ArrayList<>();

    Class<? extends Service> serviceClass = service.getClass();
    // getMethods includes methods inherited from superinterfaces, and default methods, so those
    // need a counterpart too.
    for (Method asyncMethod : asyncInterface.getMethods()) {
      try {
        // ignore static methods and inherited schedulable methods
        if (Modifier.isStatic(asyncMethod.getModifiers()) || isSchedulableMethod(asyncMethod)) {
          continue;
        }
        // The lookup matches by name and exact parameter types only. The return type is not
        // compared.
        Method serviceMethod =
            serviceClass.getMethod(asyncMethod.getName(), asyncMethod.getParameterTypes());
        methodMapping.put(asyncMethod, serviceMethod);
      } catch (NoSuchMethodException e) {
        // Every missing name is collected so that a single error lists all of them.
        missingMethodReferences.add(asyncMethod.getName());
      }
    }

    // ensure that all methods are present
    if (!missingMethodReferences.isEmpty()) {
      throw new ErrorStatusException(
          CdsErrorStatuses.ASYNC_SERVICE_INTERFACE_DECLARES_UNKNOWN_METHOD,
          asyncInterface.getName(),
          String.join(", ", missingMethodReferences),
          service.getName());
    }
    return methodMapping;
  }

  /**
   * Walks the class and all its superclasses and collects their interfaces in declaration order.
   * The LinkedHashSet drops duplicates, which the proxy factory would reject.
   */
  private static Class<?>[] getInterfaces(Service service) {
    final Set<Class<?>> interfaces = new LinkedHashSet<>();
    Class<?> clazz = service.getClass();
    do {
      Set<Class<?>> nextInterfaces = new LinkedHashSet<>(Arrays.asList(clazz.getInterfaces()));
      // When exactly one interface has been collected, a superclass's interfaces are skipped if
      // all of them are supertypes of it, since the proxy already implements them through it.
      // Example: the class implements MyService and its superclass implements Service, which
      // MyService extends; the result is [MyService, Schedulable].
      if (interfaces.size() == 1) {
        boolean allAssignable = true;
        Class<?> current = interfaces.iterator().next();
        for (Class<?> nextInterface : nextInterfaces) {
          if (!nextInterface.isAssignableFrom(current)) {
            allAssignable = false;
            break;
          }
        }
        if (!allAssignable) {
          interfaces.addAll(nextInterfaces);
        }
      } else {
        interfaces.addAll(nextInterfaces);
      }
      clazz = clazz.getSuperclass();
    } while (clazz != null);

    // Schedulable is appended last so that every outboxed proxy can be rescheduled, unless the
    // service class already implements it.
    if (!Schedulable.class.isAssignableFrom(service.getClass())) {
      interfaces.add(Schedulable.class);
    }
    return interfaces.toArray(new Class<?>[] {});
  }
}
