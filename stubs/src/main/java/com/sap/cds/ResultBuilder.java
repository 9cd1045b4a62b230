// Stand-in for the API this library is written against: builds a Result from rows and row counts.
package com.sap.cds;

import com.sap.cds.impl.ResultImpl;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.List;
import java.util.Map;

public final class ResultBuilder {

	private final List<? extends Map<String, ?>> rows;
	private final long[] rowCounts;
	private long inlineCount = -1;
	private CdsStructuredType rowType;

	private ResultBuilder(List<? extends Map<String, ?>> rows, long[] rowCounts) {
		this.rows = rows;
		this.rowCounts = rowCounts;
	}

	/** Rows of a query; the row count is their number. */
	public static ResultBuilder selectedRows(List<? extends Map<String, ?>> rows) {
		return new ResultBuilder(rows, null);
	}

	public static ResultBuilder insertedRows(List<? extends Map<String, ?>> rows) {
		return new ResultBuilder(rows, null);
	}

	/** One row count per batch (per value set of the statement). */
	public static ResultBuilder updatedRows(long[] rowCounts, List<? extends Map<String, ?>> rows) {
		return new ResultBuilder(rows, rowCounts);
	}

	public static ResultBuilder deletedRows(long... rowCounts) {
		return new ResultBuilder(List.of(), rowCounts);
	}

	public ResultBuilder inlineCount(long inlineCount) {
		this.inlineCount = inlineCount;
		return this;
	}

	public ResultBuilder rowType(CdsStructuredType rowType) {
		this.rowType = rowType;
		return this;
	}

	public Result result() {
		return new ResultImpl(rows, rowCounts, inlineCount, rowType);
	}

}
