/*
 * Represents an event message envelope. create fills one for an outgoing event of a service, parse
 * reads one from JSON, and toCdsMessageEventContext copies every field into an event context for
 * handlers. Jackson maps each field by its JSON property name.
 */
package com.sap.cds.services.impl.messaging.message;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;

public class CdsMessage {

	/**
	 * The shared mapper ignores JSON properties that have no matching field, so extra attributes
	 * in an incoming message do not make parse fail.
	 */
	private static ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	@JsonProperty("specversion")
	private String specversion;
	@JsonProperty("type")
	private String type;
	@JsonProperty("source")
	private String source;
	@JsonProperty("subject")
	private String subject;
	@JsonProperty("id")
	private String id;
	@JsonProperty("datacontenttype")
	private String datacontenttype;
	@JsonProperty("dataschema")
	private String dataschema;
	@JsonProperty("sappassport")
	private String sappassport;
	@JsonProperty("time")
	private String time;
	@JsonProperty("data")
	private Map<String, Object> data;

	public static CdsMessage create(String service, String event, Map<String, Object> data, CdsRuntime runtime) {
		CdsMessage result = new CdsMessage();

		result.specversion = "1.0";
		result.datacontenttype = "application/json";
		// Time is written in UTC as an ISO offset date-time, the same format
		// toCdsMessageEventContext parses back.
		result.time = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(Instant.now().atZone(ZoneId.of("UTC")));
		result.id = UUID.randomUUID().toString();
		
		// The service's configured source is used when set; otherwise it falls back to "/default/"
		// plus the application name.
		CdsProperties.Application.ApplicationServiceConfig serviceCfg = runtime.getEnvironment().getCdsProperties().getApplication().getService(service);
		if (serviceCfg != null) {
			result.source = serviceCfg.getSource();
        }
		if (result.source == null) {
			// build default
			result.source = "/default/" + runtime.getEnvironment().getApplicationInfo().getName();
		}

		// Type joins service and event with a dot, so service "Orders" and event "created" give
		// "Orders.created".
		result.type = service + '.' + event;

		result.data = data;

		return result;
	}

	public static CdsMessage parse(String jsonString) {
		try {
			return mapper.readValue(jsonString, CdsMessage.class);
		} catch (IOException e) {
			// Any JSON read failure is rethrown as an invalid-message error that keeps the cause.
			throw new ErrorStatusException(CdsErrorStatuses.INVALID_CDS_MESSAGE, e);
		}
	}

	public CdsMessageEventContext toCdsMessageEventContext() {

		String event = type;
		// The event name is the part after the last dot, so "a.Orders.created" yields "created"; a
		// type with no dot is used whole.
		if( type.indexOf('.') != -1 ) {
			event = type.substring( type.lastIndexOf('.') + 1 );
		}

		CdsMessageEventContext ctx = CdsMessageEventContext.create(event);
		ctx.setSpecVersion(specversion);
		ctx.setType(type);
		ctx.setSource(source);
		ctx.setSubject(subject);
		ctx.setId(id);
		ctx.setDataContentType(datacontenttype);
		ctx.setDataSchema(dataschema);
		ctx.setSapPassport(sappassport);
		// This requires time to hold an ISO offset date-time.
		ctx.setTime(Instant.from(DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(time)));
		ctx.setData(data);

		return ctx;
	}

}
