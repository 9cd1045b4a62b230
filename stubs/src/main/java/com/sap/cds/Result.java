// Stand-in for the API this library is written against: the rows and row counts of a statement's execution.
package com.sap.cds;

import com.sap.cds.reflect.CdsStructuredType;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface Result extends Iterable<Row> {

	List<Row> list();

	/** The only row; fails if there is none or more than one. */
	Row single();

	/** Rows affected, summed over all batches (for a query: the number of rows). */
	long rowCount();

	long rowCount(int batch);

	int batchCount();

	/** The inline count of a query that asked for it, else -1. */
	long inlineCount();

	CdsStructuredType rowType();

	default Stream<Row> stream() {
		return list().stream();
	}

	@Override
	default Iterator<Row> iterator() {
		return list().iterator();
	}

	default Optional<Row> first() {
		return stream().findFirst();
	}

	default <T> T single(Class<T> type) {
		return Struct.access(single()).as(type);
	}

	default <T> Stream<T> streamOf(Class<T> type) {
		return stream().map(r -> Struct.access(r).as(type));
	}

	default <T> List<T> listOf(Class<T> type) {
		return streamOf(type).collect(Collectors.toList());
	}

}
