/*
 * Builds a diagnostic map, registered under the name "services", with one entry per service in the
 * runtime's catalog. For each service, every Info entry whose minFlavor is at or below the
 * requested Details level contributes a value: the service type, the service's configured
 * properties, or its handlers grouped by phase. Null values are left out. info returns an empty
 * map until setCdsRuntime has supplied a runtime.
 */
package com.sap.cds.services.impl;

import com.sap.cds.services.Service;
import com.sap.cds.services.ServiceCatalog;
import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.cds.RemoteService;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.handler.Handler;
import com.sap.cds.services.handler.annotations.After;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.impl.outbox.persistence.PersistentOutbox;
import com.sap.cds.services.impl.utils.CdsServiceUtils;
import com.sap.cds.services.messaging.MessagingService;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.CdsRuntimeAware;
import com.sap.cds.services.utils.info.CdsInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Stream;

public class ServiceCatalogInfo implements CdsInfo, CdsRuntimeAware {

    private CdsRuntime runtime;

    /**
     * Each constant pairs an output key with the function that computes its value and the lowest
     * Details level at which it is reported. Levels are compared with enum compareTo, that is, by
     * declaration order in Details.
     */
    public enum Info {

        TYPE("type", ServiceCatalogInfo::type, Details.LOW),

        PROPERTIES("properties", ServiceCatalogInfo::properties, Details.MEDIUM),

        HANDLERS("handlers", ServiceCatalogInfo::handlers, Details.HIGH);

        String name;

        BiFunction<Service, CdsRuntime, ?> valueFunc;

        Details minFlavor;

        Info(String name, BiFunction<Service, CdsRuntime, ?> valueFunc, Details minFlavor) {
            this.name = name;
            this.valueFunc = valueFunc;
            this.minFlavor = minFlavor;
        }

        public String getName() {
            return name;
        }

    }

    @Override
    public String name() {
        return "services";
    }

    @Override
    public void setCdsRuntime(CdsRuntime runtime) {
        this.runtime = runtime;
    }

    @Override
    public Map<String, Object> info(Details flavor) {

        Map<String, Object> result = new HashMap<>();

        // Without a runtime the result is an empty map, not null.
        if (runtime != null) {
            ServiceCatalog catalog = runtime.getServiceCatalog();
            catalog.getServices().forEach(service -> {
                Map<String, Object> serviceMap = new HashMap<>();
                Stream.of(Info.values()).filter(i -> flavor.compareTo(i.minFlavor) >= 0).forEach(info -> {
                    Object value = info.valueFunc.apply(service, runtime);
                    if (value != null)
                        serviceMap.put(info.name, value);
                });
                // Entries are keyed by service name; a later service with the same name replaces
                // an earlier one.
                result.put(service.getName(), serviceMap);
            });
        }

        return result;
    }

    private static String type(Service service, CdsRuntime runtime) {
        return CdsServiceUtils.getServiceType(service).getName();
    }

    private static Object properties(Service service, CdsRuntime runtime) {
        CdsProperties properties = runtime.getEnvironment().getCdsProperties();

        if (service instanceof ApplicationService) {
            // A configured entry is matched by comparing its getName to the service name, and null
            // is returned when none matches. The instanceof checks run in the order shown, so a
            // service of several kinds uses the first branch it matches.
            return properties.getApplication().getServices().values().stream().filter(srv -> service.getName().equals(srv.getName())).findAny()
                    .orElse(null);
        }

        if (service instanceof RemoteService) {
            return properties.getRemote().getServices().values().stream().filter(srv -> service.getName().equals(srv.getName())).findAny()
                    .orElse(null);
        }

        if (service instanceof MessagingService) {
            return properties.getMessaging().getServices().values().stream().filter(srv -> service.getName().equals(srv.getName())).findAny()
                    .orElse(null);
        }

        if (service instanceof PersistentOutbox) {
            return properties.getOutbox().getServices().values().stream().filter(srv -> service.getName().equals(srv.getName())).findAny()
                    .orElse(null);
        }

        // Services of any other kind report no properties, so their map has no "properties" key.
        return null;
    }

    private static Map<String, Object> handlers(Service service, CdsRuntime runtime) {

        // Services not available as a ServiceSPI yield null, so no "handlers" key is added for
        // them.
        ServiceSPI serviceSPI = CdsServiceUtils.getServiceSPI(service);

        if (serviceSPI != null) {

            // Insertion order keeps the phases as Before, On, After. Empty phases are skipped, so
            // a service with no registrations gets an empty map rather than null.
            Map<String, Object> handlers = new LinkedHashMap<>();

            List<HandlerDescription> beforeHandlers = createHandlerDescriptions(serviceSPI, Phase.BEFORE);
            if (!beforeHandlers.isEmpty()) {
                handlers.put(Before.class.getSimpleName(), beforeHandlers);
            }
            List<HandlerDescription> onHandlers = createHandlerDescriptions(serviceSPI, Phase.ON);
            if (!onHandlers.isEmpty()) {
                handlers.put(On.class.getSimpleName(), onHandlers);
            }
            List<HandlerDescription> afterHandlers = createHandlerDescriptions(serviceSPI, Phase.AFTER);
            if (!afterHandlers.isEmpty()) {
                handlers.put(After.class.getSimpleName(), afterHandlers);
            }

            return handlers;
        }

        return null;
    }

    /**
     * A per-registration pair holding the handler's toString text and a text form of its event
     * predicate.
     */
    static class HandlerDescription {
        public String handler;
        public String predicate;
    }

    private static List<HandlerDescription> createHandlerDescriptions(ServiceSPI serviceSPI, Phase phase) {
        List<HandlerDescription> handlers = new ArrayList<>();
        serviceSPI.registrations(phase).forEach(r -> {
            HandlerDescription description = new HandlerDescription();
            Handler handler = r.getHandler();
            description.handler = handler.toString();
            EventPredicate predicate = r.getEventPredicate();
            // Compared by identity with the shared ALL predicate, which is shown as wildcard text
            // instead of its toString.
            if (predicate == EventPredicate.ALL) {
                description.predicate = "event '*' on entity '*'";
            } else {
                description.predicate = r.getEventPredicate().toString();
            }
            handlers.add(description);
        });
        return handlers;
    }

}
