// Stand-in for the API this library is written against: walks data along a structured type and hands elements to validators.
package com.sap.cds;

import java.util.Map;

import com.sap.cds.impl.DataProcessor;
import com.sap.cds.ql.cqn.Path;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;

public interface CdsDataProcessor {

	/** The value a DECLARED validator gets for an element that is not in the data. */
	Object ABSENT = new Object() {
		@Override
		public String toString() {
			return "ABSENT";
		}
	};

	/** DECLARED: validators also see the declared elements that the data leaves out (as ABSENT). */
	enum Mode {
		DECLARED
	}

	static CdsDataProcessor create() {
		return DataProcessor.create();
	}

	CdsDataProcessor addValidator(Filter filter, Validator validator);

	CdsDataProcessor addValidator(Filter filter, Validator validator, Mode mode);

	/** The converter's value replaces the element's value in the data; Converter.REMOVE removes the element. */
	CdsDataProcessor addConverter(Filter filter, Converter converter);

	void process(Iterable<? extends Map<String, Object>> data, CdsStructuredType type);

	void process(Map<String, Object> data, CdsStructuredType type);

	@FunctionalInterface
	interface Filter {
		/** The path ends at the entry that holds the element. */
		boolean test(Path path, CdsElement element, CdsType type);
	}

	@FunctionalInterface
	interface Converter {
		/** Returned to remove the element from the data. */
		Object REMOVE = new Object();

		Object convert(Path path, CdsElement element, Object value);
	}

	@FunctionalInterface
	interface Validator {
		void validate(Path path, CdsElement element, Object value);
	}
}
