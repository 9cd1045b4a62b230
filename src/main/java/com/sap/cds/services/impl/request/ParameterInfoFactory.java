/*
 * ParameterInfo objects are created either empty or as modifiable copies of an existing one. The
 * headers, query parameters, correlation id, locale and validity interval are copied at
 * construction. Because the headers and query parameters go into new maps, edits to the copy's
 * maps never reach the source's maps.
 */
package com.sap.cds.services.impl.request;

import com.sap.cds.services.request.ModifiableParameterInfo;
import com.sap.cds.services.request.ParameterInfo;

import java.time.Instant;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The parameters a request can run with: none, or a copy to modify.
 */
public class ParameterInfoFactory {

	private ParameterInfoFactory() {
	}

	public static ParameterInfo emptyParameterInfo() {
		// A null previous skips the copy, which leaves both maps empty and every other field null.
		return new ParameterInfoImpl(null);
	}

	public static ModifiableParameterInfo create(ParameterInfo parameterInfo) {
		return new ParameterInfoImpl(parameterInfo);
	}

	/** Parameters copied from the previous ones; header names are case-insensitive. */
	private static class ParameterInfoImpl implements ModifiableParameterInfo {

		/**
		 * Case-insensitive ordering treats "Accept" and "accept" as the same key, so setHeader
		 * replaces the entry instead of adding one. Query parameter names stay case-sensitive.
		 */
		private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		private final Map<String, String> queryParams = new TreeMap<>();
		private String correlationId;
		private Locale locale;
		private Instant validFrom;
		private Instant validTo;

		ParameterInfoImpl(ParameterInfo previous) {
			if (previous != null) {
				// When source headers differ only in case, they collapse into one entry, and the
				// value last in the source's iteration order is kept.
				headers.putAll(previous.getHeaders());
				queryParams.putAll(previous.getQueryParams());
				correlationId = previous.getCorrelationId();
				locale = previous.getLocale();
				validFrom = previous.getValidFrom();
				validTo = previous.getValidTo();
			}
		}

		@Override
		public String getCorrelationId() {
			return correlationId;
		}

		@Override
		public Map<String, String> getHeaders() {
			// Headers are returned as the live map, so callers can change them through it. Query
			// parameters, by contrast, come back read-only.
			return headers;
		}

		@Override
		public Map<String, String> getQueryParams() {
			return Collections.unmodifiableMap(queryParams);
		}

		@Override
		public Locale getLocale() {
			return locale;
		}

		@Override
		public Instant getValidFrom() {
			return validFrom;
		}

		@Override
		public Instant getValidTo() {
			return validTo;
		}

		@Override
		public ModifiableParameterInfo setCorrelationId(String correlationId) {
			this.correlationId = correlationId;
			return this;
		}

		@Override
		public ModifiableParameterInfo setHeader(String name, String value) {
			headers.put(name, value);
			return this;
		}

		@Override
		public ModifiableParameterInfo setHeaders(Map<String, String> headers) {
			// Clearing first makes this a full replacement rather than a merge.
			this.headers.clear();
			this.headers.putAll(headers);
			return this;
		}

		@Override
		public ModifiableParameterInfo setQueryParameter(String name, String value) {
			queryParams.put(name, value);
			return this;
		}

		@Override
		public ModifiableParameterInfo setQueryParameters(Map<String, String> queryParameters) {
			// This is also a full replacement, and keys come back in their natural sorted order.
			queryParams.clear();
			queryParams.putAll(queryParameters);
			return this;
		}

		@Override
		public ModifiableParameterInfo setLocale(Locale locale) {
			this.locale = locale;
			return this;
		}

		@Override
		public ModifiableParameterInfo setValidFrom(Instant validFrom) {
			this.validFrom = validFrom;
			return this;
		}

		@Override
		public ModifiableParameterInfo setValidTo(Instant validTo) {
			this.validTo = validTo;
			return this;
		}
	}
}
