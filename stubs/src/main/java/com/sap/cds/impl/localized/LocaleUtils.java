// Stand-in for the API this library is written against: tells which elements are sorted with a locale's collation.
package com.sap.cds.impl.localized;

import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsModel;

public class LocaleUtils {

	private final boolean collate;

	/** A collate mode other than "none" collates string elements. */
	public LocaleUtils(CdsModel model, String collateMode) {
		this.collate = collateMode == null || !"none".equalsIgnoreCase(collateMode);
	}

	public boolean requiresCollate(CdsElement element) {
		return collate && element != null && element.getType().isSimpleType(CdsBaseType.STRING);
	}
}
