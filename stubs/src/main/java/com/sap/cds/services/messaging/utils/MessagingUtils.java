// Stand-in for the API this library is written against: a message as one JSON text {"data": ..., "headers": ...} and back.
package com.sap.cds.services.messaging.utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.impl.util.Pair;
import com.sap.cds.services.messaging.TopicMessageEventContext;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

public class MessagingUtils {

	private static final ObjectMapper mapper = new ObjectMapper();

	private MessagingUtils() {
	}

	public static String toStringMessage(TopicMessageEventContext context) {
		Map<String, Object> message = new LinkedHashMap<>();
		message.put("data", context.getDataMap() != null ? context.getDataMap() : Map.of());
		message.put("headers", context.getHeadersMap() != null ? context.getHeadersMap() : Map.of());
		try {
			return mapper.writeValueAsString(message);
		} catch (JsonProcessingException e) {
			throw new ErrorStatusException(CdsErrorStatuses.EVENT_EMITTING_FAILED, context.getEvent(), e);
		}
	}

	/** Data (left) and headers (right) of a message text; each is an empty map when missing. */
	@SuppressWarnings("unchecked")
	public static Pair<Map<String, Object>, Map<String, Object>> toStructuredMessage(String message) {
		try {
			Map<String, Object> map = mapper.readValue(message, new TypeReference<Map<String, Object>>() {});
			Object data = map.get("data");
			Object headers = map.get("headers");
			return Pair.of(data instanceof Map ? (Map<String, Object>) data : new HashMap<>(),
					headers instanceof Map ? (Map<String, Object>) headers : new HashMap<>());
		} catch (IOException e) {
			throw new ErrorStatusException(CdsErrorStatuses.INVALID_CDS_MESSAGE, e);
		}
	}
}
