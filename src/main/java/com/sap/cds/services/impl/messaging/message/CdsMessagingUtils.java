package com.sap.cds.services.impl.messaging.message;

import com.sap.cds.reflect.CdsEvent;
import com.sap.cds.services.ServiceCatalog;
import com.sap.cds.services.impl.messaging.composite.MessagingCompositeService;
import com.sap.cds.services.messaging.MessagingService;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.StringUtils;
import com.sap.cds.services.utils.model.CdsAnnotations;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Utils for messaging
 */
public class CdsMessagingUtils {

	/**
	 * Get message service instance
	 * 
	 * @param runtime
	 *            Runtime
	 * @return Message service instance or null if none is defined.
	 */
	public static MessagingService getMessagingService(CdsRuntime runtime) {
		ServiceCatalog catalog = runtime.getServiceCatalog();
		// When the composite service exists it always wins, however many single messaging services
		// are registered.
		MessagingCompositeService compositeService = catalog.getService(MessagingCompositeService.class,
				"MessagingService$Composite");
		if (compositeService != null) {
			return compositeService;
		}
		// there is no composite service -> search for exactly one MessagingService
		List<MessagingService> services = catalog.getServices(MessagingService.class)
				.collect(Collectors.toList());
		// With no composite, zero services gives null and more than one throws as ambiguous. Only
		// exactly one is returned.
		if (services.isEmpty()) {
			return null;
		} else if (services.size() > 1) {
			throw new ErrorStatusException(CdsErrorStatuses.MULTIPLE_MESSAGINGSERVICE);
		}
		return services.get(0);
	}

	/**
	 * @param event
	 *            CdsEvent
	 * @return {@link CdsAnnotations#TOPIC} or if not set the event qualified name
	 */
	public static String getTopic(CdsEvent event) {
		// A missing or empty topic annotation falls back to the qualified name. For example, an
		// event "my.Service.Created" with no topic yields "my.Service.Created".
		String topic = CdsAnnotations.TOPIC.getOrDefault(event);
		return StringUtils.isEmpty(topic) ? event.getQualifiedName() : topic;
	}

}
