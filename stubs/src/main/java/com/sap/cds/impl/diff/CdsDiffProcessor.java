// Stand-in for the API this library is written against: compares new with old data along a structured type and reports changes to visitors.
package com.sap.cds.impl.diff;

import java.util.Map;

import com.sap.cds.ql.cqn.Path;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;

public interface CdsDiffProcessor {

	/** Also reports the rows below added and removed rows (their associations), each as added or removed. */
	CdsDiffProcessor forDeepTraversal();

	CdsDiffProcessor add(DiffFilter filter, DiffVisitor visitor);

	/** Rows are paired by their key values; null data counts as no rows. */
	void process(Iterable<? extends Map<String, Object>> newData, Iterable<? extends Map<String, Object>> oldData, CdsStructuredType type);

	/** Element null: a whole row (added or removed); an association: whether to go into its row; else: whether to compare the element. The path leads to the row. */
	@FunctionalInterface
	interface DiffFilter {
		boolean test(Path path, CdsElement element, CdsType type);
	}

	/** The path leads to the row concerned; association is the element leading to it (null at the top). */
	interface DiffVisitor {
		default void changed(Path newPath, CdsElement element, Object newValue, Object oldValue) {
		}

		default void added(Path path, CdsElement association, Map<String, Object> newValue) {
		}

		default void removed(Path path, CdsElement association, Map<String, Object> oldValue) {
		}
	}
}
