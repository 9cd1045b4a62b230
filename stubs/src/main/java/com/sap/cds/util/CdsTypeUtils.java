// Stand-in for the API this library is written against: parses string values into the Java values of CDS types.
package com.sap.cds.util;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.regex.Pattern;

import com.sap.cds.ql.CdsDataException;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsType;

/**
 * Turns a string into the Java value of a CDS base type, throwing CdsDataException for malformed
 * UUIDs, booleans, numbers and dates; base types without a case of their own become Integer or
 * Long by their Java type, or stay strings.
 */
public final class CdsTypeUtils {

	private static final Pattern UUID = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

	private CdsTypeUtils() {
	}

	/** A UUID element whose values must be UUIDs; one typed as string for OData (@odata.Type 'Edm.String') is not. */
	public static boolean isStrictUUID(CdsElement element, CdsType type) {
		return type.isSimpleType(CdsBaseType.UUID)
				&& !"Edm.String".equals(element.findAnnotation("odata.Type").map(a -> a.getValue()).orElse(null));
	}

	/** The value of the string for the type; an empty string is null except for strings. */
	public static Object parse(CdsBaseType type, String value) {
		if (value == null || (value.isEmpty() && type != CdsBaseType.STRING && type != CdsBaseType.LARGE_STRING)) {
			return null;
		}
		try {
			switch (type) {
			case UUID:
				if (!UUID.matcher(value).matches()) {
					throw new CdsDataException("Invalid UUID '" + value + "'");
				}
				return value;
			case BOOLEAN:
				if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
					throw new CdsDataException("Invalid boolean '" + value + "'");
				}
				return Boolean.valueOf(value);
			case UINT8:
			case INT16:
				return Short.valueOf(value);
			case DECIMAL:
			case DECIMAL_FLOAT:
				return new BigDecimal(value);
			case DOUBLE:
				return Double.valueOf(value);
			case DATE:
				return LocalDate.parse(value);
			case TIME:
				return LocalTime.parse(value);
			case DATETIME:
			case TIMESTAMP:
				return instant(value);
			case BINARY:
			case LARGE_BINARY:
				return Base64.getDecoder().decode(value);
			default:
				return parseByJavaType(type, value);
			}
		} catch (NumberFormatException | DateTimeParseException e) {
			throw new CdsDataException("Invalid value '" + value + "' for type " + type.cdsName(), e);
		}
	}

	private static Object parseByJavaType(CdsBaseType type, String value) {
		Class<?> java = type.javaType();
		if (java == Integer.class) {
			return Integer.valueOf(value);
		} else if (java == Long.class) {
			return Long.valueOf(value);
		}
		return value;
	}

	private static Instant instant(String value) {
		try {
			return Instant.parse(value);
		} catch (DateTimeParseException e) {
			try {
				return OffsetDateTime.parse(value).toInstant();
			} catch (DateTimeParseException e2) {
				if (value.length() == 10) {
					return LocalDate.parse(value).atStartOfDay().toInstant(ZoneOffset.UTC);
				}
				return LocalDateTime.parse(value.replace(' ', 'T')).toInstant(ZoneOffset.UTC);
			}
		}
	}
}
