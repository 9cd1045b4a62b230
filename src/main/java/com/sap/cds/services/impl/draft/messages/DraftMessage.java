/*
 * Typed accessors over the stored fields of one draft message, read and written in getter/setter
 * pairs; the interface extends CdsData, and create builds a new instance through Struct from the
 * interface type alone.
 */
package com.sap.cds.services.impl.draft.messages;

import java.util.List;

import com.sap.cds.CdsData;
import com.sap.cds.Struct;

/**
 * A message stored in DraftAdministrativeData.DraftMessages.
 */
public interface DraftMessage extends CdsData {

	static DraftMessage create() {
		return Struct.create(DraftMessage.class);
	}

	String getMessage();

	void setMessage(String message);

	/**
	 * Boxed Short, like the Boolean transition flag, so the value can be null when it is absent.
	 */
	Short getNumericSeverity();

	void setNumericSeverity(Short numericSeverity);

	String getCode();

	void setCode(String code);

	String getLongtextUrl();

	void setLongtextUrl(String longtextUrl);

	String getTarget();

	void setTarget(String target);

	List<String> getAdditionalTargets();

	void setAdditionalTargets(List<String> additionalTargets);

	Boolean getTransition();

	void setTransition(Boolean transition);
}
