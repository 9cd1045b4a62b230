package com.sap.cds.services.impl.draft;

import com.sap.cds.ql.Insert;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.draft.DraftService;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.utils.model.CdsAnnotations;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for starting a new draft of a draft enabled entity through a bound action.
 *
 * <p>The action is handled if the entity's new-action annotation names
 * [ServiceName].[eventName]. The action parameters are used as the data of the new draft.
 */
@ServiceName(value = "*", type = DraftService.class)
public class DraftNewActionHandler implements EventHandler {
	private static final Logger logger = LoggerFactory.getLogger(DraftNewActionHandler.class);

	@On
	@HandlerOrder(11000)
	public void draftNewAction(EventContext context) {

		CdsEntity targetEntity = context.getTarget();

		if (targetEntity == null) {
			return;
		}

		// Only entities that carry the new-action annotation are considered. The whole annotation
		// value must equal the qualified service name plus "." plus the event name.
		Object newAction = CdsAnnotations.DRAFT_ROOT_NEW_ACTION.getOrDefault(targetEntity);
		if (newAction == null) {
			return;
		}

		DraftService service = (DraftService) context.getService();
		String serviceName = service.getDefinition().getQualifiedName();
		String eventName = context.getEvent();
		// For example, service "S" with event "e" is handled only if the annotation value is
		// exactly "S.e". Otherwise the event is left to other handlers.
		if (!(serviceName + "." + eventName).equals(newAction)) {
			return;
		}

		targetEntity.actions().filter(a -> a.getName().equals(eventName)).findFirst().ifPresent(action -> {

			logger.debug("Creating new draft for entity '{}' through action '{}'", targetEntity.getQualifiedName(),
					eventName);
			Map<String, Object> params = new HashMap<>();
			action.parameters().forEach(p -> {
				// A declared parameter that is absent from the context is still put, with a null
				// value, into the new draft data.
				params.put(p.getName(), context.get(p.getName()));
			});

			// new draft
			context.put("result", service.newDraft(Insert.into(targetEntity).entry(params)).single());
			// Completion happens only when the target entity declares a bound action of this name.
			// Otherwise the event continues unhandled here.
			context.setCompleted();

		});
	}
}
