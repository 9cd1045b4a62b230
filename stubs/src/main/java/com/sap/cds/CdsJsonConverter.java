// Stand-in for the API this library is written against: reads JSON text into data, with values converted to the Java types of the model's elements.
package com.sap.cds;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.util.CdsTypeUtils;

public final class CdsJsonConverter {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private CdsJsonConverter() {
	}

	public static Builder builder(CdsModel model) {
		return new Builder();
	}

	public static final class Builder {
		public CdsJsonConverter build() {
			return new CdsJsonConverter();
		}
	}

	public CdsData fromJsonObject(String json, CdsStructuredType type) {
		return data(read(json, Map.class), type);
	}

	public List<CdsData> fromJsonArray(String json, CdsStructuredType type) {
		List<CdsData> result = new ArrayList<>();
		read(json, List.class).forEach(o -> result.add(data((Map<?, ?>) o, type)));
		return result;
	}

	public List<Object> fromJsonArray(String json, CdsSimpleType type) {
		List<Object> result = new ArrayList<>();
		read(json, List.class).forEach(o -> result.add(value(o, type)));
		return result;
	}

	private static <T> T read(String json, Class<T> type) {
		try {
			return MAPPER.readValue(json, type);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static CdsData data(Map<?, ?> json, CdsStructuredType type) {
		CdsData data = CdsData.create();
		json.forEach((k, v) -> data.put(String.valueOf(k), type.findElement(String.valueOf(k)).map(e -> value(v, e.getType())).orElse(v)));
		return data;
	}

	private static Object value(Object v, CdsType type) {
		if (v instanceof Map<?, ?> m && (type.isStructured() || type.isAssociation())) {
			return data(m, type.isAssociation() ? type.as(CdsAssociationType.class).getTarget() : type.as(CdsStructuredType.class));
		}
		if (v instanceof List<?> l && type.isAssociation()) {
			return l.stream().map(o -> value(o, type)).toList();
		}
		if (v != null && !(v instanceof Map) && !(v instanceof List) && type.isSimple()) {
			return CdsTypeUtils.parse(type.as(CdsSimpleType.class).getType(), String.valueOf(v));
		}
		return v;
	}
}
