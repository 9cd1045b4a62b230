// Stand-in for the API this library is written against: builds a select list value with alias.
package com.sap.cds.ql.impl;

import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnValue;

public final class SelectListValueBuilder {

	private final CqnValue value;
	private String alias;

	private SelectListValueBuilder(CqnValue value) {
		this.value = value;
	}

	public static SelectListValueBuilder select(CqnValue value) {
		return new SelectListValueBuilder(value);
	}

	public SelectListValueBuilder as(String alias) {
		this.alias = alias;
		return this;
	}

	public CqnSelectListValue build() {
		return new Tokens.SelectListValue(value, alias);
	}
}
