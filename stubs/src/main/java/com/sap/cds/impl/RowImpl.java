// Stand-in for the API this library is written against: a row over a map (the map itself, not a copy), also the data that CdsData.create() gives.
package com.sap.cds.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.google.common.collect.ForwardingMap;
import com.sap.cds.Row;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsStructuredType;

import java.io.UncheckedIOException;
import java.time.temporal.Temporal;
import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class RowImpl extends ForwardingMap<String, Object> implements Row {

	private static final ObjectMapper JSON = new ObjectMapper()
			.registerModule(new SimpleModule().addSerializer(Temporal.class, ToStringSerializer.instance));

	private final Map<String, Object> data;
	private final CdsStructuredType rowType;

	public RowImpl() {
		this(new LinkedHashMap<>(), null);
	}

	public RowImpl(Map<String, ?> data, CdsStructuredType rowType) {
		this.data = (Map<String, Object>) data;
		this.rowType = rowType;
	}

	@Override
	public StructuredType<?> ref() {
		if (rowType == null) {
			throw new IllegalStateException("The row has no type to refer to");
		}
		Map<String, Object> keys = new LinkedHashMap<>();
		rowType.keyElements().map(CdsElement::getName).filter(data::containsKey).forEach(k -> keys.put(k, data.get(k)));
		return CQL.entity(rowType.getQualifiedName()).matching(keys);
	}

	@Override
	protected Map<String, Object> delegate() {
		return data;
	}

	/** JSON of data; dates and times are written in their ISO form. */
	public static String json(Object data) {
		try {
			return JSON.writeValueAsString(data);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}

}
