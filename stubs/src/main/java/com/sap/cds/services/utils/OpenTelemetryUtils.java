// Stand-in for the API this library is written against: spans and meters of the library through the OpenTelemetry API.
package com.sap.cds.services.utils;

import java.util.Optional;

import com.sap.cds.services.changeset.ChangeSetContext;
import com.sap.cds.services.request.RequestContext;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Context;

public class OpenTelemetryUtils {

	public static final AttributeKey<String> CDS_TENANT = AttributeKey.stringKey("cds.tenant");
	public static final AttributeKey<String> CDS_SERVICE = AttributeKey.stringKey("cds.service");
	public static final AttributeKey<String> CDS_OUTBOX_TARGET = AttributeKey.stringKey("cds.outbox.target");
	private static final AttributeKey<String> CDS_EVENT = AttributeKey.stringKey("cds.event");
	private static final AttributeKey<String> CDS_ENTITY = AttributeKey.stringKey("cds.entity");
	private static final String SCOPE = "com.sap.cds.services";

	public enum CdsSpanType {
		EMIT("Emit"), REQUEST_CONTEXT("RequestContext"), CHANGESET_CONTEXT("ChangeSetContext"), DRAFT_GC("Draft GC");

		private final String spanName;

		CdsSpanType(String spanName) {
			this.spanName = spanName;
		}
	}

	private OpenTelemetryUtils() {
	}

	public static Optional<Span> createSpan(CdsSpanType type) {
		return createSpan(type, SpanKind.INTERNAL);
	}

	public static Optional<Span> createSpan(CdsSpanType type, SpanKind kind) {
		return createSpan(type, kind, false);
	}

	/** A span of the library, only where a trace is going on or a new root is asked for. */
	public static Optional<Span> createSpan(CdsSpanType type, SpanKind kind, boolean root) {
		if (!root && !Span.current().getSpanContext().isValid()) {
			return Optional.empty();
		}
		return Optional.of(GlobalOpenTelemetry.getTracer(SCOPE).spanBuilder(type.spanName).setSpanKind(kind).startSpan());
	}

	/** The context to make current: the given one when forced or when no span is current. */
	public static Optional<Context> ensureContext(Context context, boolean force) {
		return force || !Span.current().getSpanContext().isValid() ? Optional.ofNullable(context) : Optional.empty();
	}

	public static void linkSpans(Optional<Span> span, Span enclosing) {
		if (enclosing.getSpanContext().isValid()) {
			span.ifPresent(s -> s.addLink(enclosing.getSpanContext()));
		}
	}

	public static void updateSpan(Optional<Span> span, String service, String event, String entity) {
		span.ifPresent(s -> s.updateName(service + " " + event).setAttribute(CDS_SERVICE, service)
				.setAttribute(CDS_EVENT, event).setAttribute(CDS_ENTITY, entity));
	}

	public static void updateSpan(Optional<Span> span, String id, RequestContext requestContext) {
		span.ifPresent(s -> s.updateName("RequestContext " + id).setAttribute(CDS_TENANT, requestContext.getUserInfo().getTenant()));
	}

	public static void updateSpan(Optional<Span> span, ChangeSetContext changeSetContext) {
		span.ifPresent(s -> s.updateName("ChangeSetContext " + changeSetContext.getId()));
	}

	public static void recordException(Optional<Span> span, Exception e) {
		span.ifPresent(s -> s.recordException(e).setStatus(StatusCode.ERROR));
	}

	public static void endSpan(Optional<Span> span) {
		span.ifPresent(Span::end);
	}

	public static Meter getMeter(String instrumentationScope) {
		return GlobalOpenTelemetry.getMeter(instrumentationScope);
	}
}
