// Stand-in for the API this library is written against: the cds.* built-in types and their Java types.
package com.sap.cds.reflect;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Optional;

public enum CdsBaseType {
	STRING("cds.String", String.class), LARGE_STRING("cds.LargeString", String.class), UUID("cds.UUID", String.class),
	BOOLEAN("cds.Boolean", Boolean.class), UINT8("cds.UInt8", Short.class), INT16("cds.Int16", Short.class),
	INT32("cds.Int32", Integer.class), INTEGER("cds.Integer", Integer.class), INTEGER64("cds.Int64", Long.class),
	DECIMAL("cds.Decimal", BigDecimal.class), DECIMAL_FLOAT("cds.DecimalFloat", BigDecimal.class),
	DOUBLE("cds.Double", Double.class), DATE("cds.Date", LocalDate.class), TIME("cds.Time", LocalTime.class),
	DATETIME("cds.DateTime", Instant.class), TIMESTAMP("cds.Timestamp", Instant.class),
	BINARY("cds.Binary", byte[].class), LARGE_BINARY("cds.LargeBinary", byte[].class);

	private final String cdsName;
	private final Class<?> javaType;

	CdsBaseType(String cdsName, Class<?> javaType) {
		this.cdsName = cdsName;
		this.javaType = javaType;
	}

	public String cdsName() {
		return cdsName;
	}

	public Class<?> javaType() {
		return javaType;
	}

	/** The base type of a name like "cds.String"; empty for other names. */
	public static Optional<CdsBaseType> cdsType(String cdsName) {
		return Arrays.stream(values()).filter(t -> t.cdsName.equals(cdsName)).findFirst();
	}

}
