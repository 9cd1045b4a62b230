package com.sap.cds.services.impl.auditlog;

import java.util.Map;

import com.sap.cds.Struct;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.auditlog.DataModificationLog;
import com.sap.cds.services.auditlog.DataModificationLogContext;
import com.sap.cds.services.impl.EventContextDelegator;

/** Typed view of the audit log event; the log data is kept under "data". */
public class DataModificationLogContextImpl extends EventContextDelegator implements DataModificationLogContext {

	private static final String PARAM_DATA = "data";

	public DataModificationLogContextImpl(EventContext eventContext) {
		super(eventContext);
	}

	@Override
	@SuppressWarnings("unchecked")
	public DataModificationLog getData() {
		// Plain maps, e.g. data put under "data" by a generic caller, are seen through the typed accessor.
		Object data = get(PARAM_DATA);
		return data == null || data instanceof DataModificationLog ? (DataModificationLog) data : Struct.access((Map<String, Object>) data).as(DataModificationLog.class);
	}

	@Override
	public void setData(DataModificationLog data) {
		put(PARAM_DATA, data);
	}

}
