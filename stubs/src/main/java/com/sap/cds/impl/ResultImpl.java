// Stand-in for the API this library is written against: a Result over a list of rows.
package com.sap.cds.impl;

import com.sap.cds.Result;
import com.sap.cds.Row;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class ResultImpl implements Result {

	private static Function<CdsEntity, RuntimeException> emptyExceptionSupplier = e -> new IllegalStateException(
			"The result" + (e == null ? "" : " of " + e.getQualifiedName()) + " is empty");

	private final List<Row> rows;
	private final long[] rowCounts;
	private final long inlineCount;
	private final CdsStructuredType rowType;

	/** rowCounts: one per batch, or null to count the rows. */
	public ResultImpl(List<? extends Map<String, ?>> rows, long[] rowCounts, long inlineCount, CdsStructuredType rowType) {
		List<Row> list = new ArrayList<>(rows.size());
		rows.forEach(r -> list.add(r instanceof Row row ? row : new RowImpl(r, rowType)));
		this.rows = Collections.unmodifiableList(list);
		this.rowCounts = rowCounts != null ? rowCounts : new long[] { list.size() };
		this.inlineCount = inlineCount;
		this.rowType = rowType;
	}

	/** The exception that single() throws on an empty result, given the row type if it is an entity. */
	public static void setEmptyExceptionSupplier(Function<CdsEntity, RuntimeException> supplier) {
		emptyExceptionSupplier = supplier;
	}

	@Override
	public List<Row> list() {
		return rows;
	}

	@Override
	public Row single() {
		if (rows.isEmpty()) {
			throw emptyExceptionSupplier.apply(rowType instanceof CdsEntity e ? e : null);
		}
		if (rows.size() > 1) {
			throw new IllegalStateException("The result has " + rows.size() + " rows, not one");
		}
		return rows.get(0);
	}

	@Override
	public long rowCount() {
		long sum = 0;
		for (long c : rowCounts) {
			sum += c;
		}
		return sum;
	}

	@Override
	public long rowCount(int batch) {
		return rowCounts[batch];
	}

	@Override
	public int batchCount() {
		return rowCounts.length;
	}

	@Override
	public long inlineCount() {
		return inlineCount;
	}

	@Override
	public CdsStructuredType rowType() {
		return rowType;
	}

	@Override
	public String toString() {
		return rows.toString();
	}

}
