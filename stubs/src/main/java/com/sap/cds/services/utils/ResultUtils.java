// Stand-in for the API this library is written against: turns any iterable of maps into a Result.
package com.sap.cds.services.utils;

import com.sap.cds.Result;
import com.sap.cds.ResultBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ResultUtils {

	private ResultUtils() {
	}

	/** A Result stays as it is; other data becomes a Result of its rows; null stays null. */
	public static Result convert(Iterable<? extends Map<String, ?>> data) {
		if (data == null || data instanceof Result) {
			return (Result) data;
		}
		List<Map<String, ?>> rows = new ArrayList<>();
		data.forEach(rows::add);
		return ResultBuilder.selectedRows(rows).result();
	}

}
