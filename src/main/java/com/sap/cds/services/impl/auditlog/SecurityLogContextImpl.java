package com.sap.cds.services.impl.auditlog;

import java.util.Map;

import com.sap.cds.Struct;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.auditlog.SecurityLog;
import com.sap.cds.services.auditlog.SecurityLogContext;
import com.sap.cds.services.impl.EventContextDelegator;

/** Typed view of the audit log event; the log data is kept under "data". */
public class SecurityLogContextImpl extends EventContextDelegator implements SecurityLogContext {

	private static final String PARAM_DATA = "data";

	public SecurityLogContextImpl(EventContext eventContext) {
		super(eventContext);
	}

	@Override
	@SuppressWarnings("unchecked")
	public SecurityLog getData() {
		// Plain maps, e.g. data put under "data" by a generic caller, are seen through the typed accessor.
		Object data = get(PARAM_DATA);
		return data == null || data instanceof SecurityLog ? (SecurityLog) data : Struct.access((Map<String, Object>) data).as(SecurityLog.class);
	}

	@Override
	public void setData(SecurityLog data) {
		put(PARAM_DATA, data);
	}

}
