// Stand-in for the API this library is written against: parses JSON text into a tree and plain maps.
package com.sap.cds.impl.parser;

import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class JsonParser {

	static final ObjectMapper MAPPER = new ObjectMapper();

	private JsonParser() {
	}

	public static JsonNode parseJson(String json) {
		try {
			return MAPPER.readTree(json);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException("Invalid JSON: " + e.getOriginalMessage(), e);
		}
	}

	public static Map<String, Object> map(JsonNode node) {
		return MAPPER.convertValue(node, new TypeReference<Map<String, Object>>() {
		});
	}
}
