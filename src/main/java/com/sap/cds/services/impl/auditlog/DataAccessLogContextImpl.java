package com.sap.cds.services.impl.auditlog;

import java.util.Map;

import com.sap.cds.Struct;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.auditlog.DataAccessLog;
import com.sap.cds.services.auditlog.DataAccessLogContext;
import com.sap.cds.services.impl.EventContextDelegator;

/** Typed view of the audit log event; the log data is kept under "data". */
public class DataAccessLogContextImpl extends EventContextDelegator implements DataAccessLogContext {

	private static final String PARAM_DATA = "data";

	public DataAccessLogContextImpl(EventContext eventContext) {
		super(eventContext);
	}

	@Override
	@SuppressWarnings("unchecked")
	public DataAccessLog getData() {
		// Plain maps, e.g. data put under "data" by a generic caller, are seen through the typed accessor.
		Object data = get(PARAM_DATA);
		return data == null || data instanceof DataAccessLog ? (DataAccessLog) data : Struct.access((Map<String, Object>) data).as(DataAccessLog.class);
	}

	@Override
	public void setData(DataAccessLog data) {
		put(PARAM_DATA, data);
	}

}
