package com.sap.cds.services.impl.auditlog;

import java.util.Map;

import com.sap.cds.Struct;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.auditlog.ConfigChangeLog;
import com.sap.cds.services.auditlog.ConfigChangeLogContext;
import com.sap.cds.services.impl.EventContextDelegator;

/** Typed view of the audit log event; the log data is kept under "data". */
public class ConfigChangeLogContextImpl extends EventContextDelegator implements ConfigChangeLogContext {

	private static final String PARAM_DATA = "data";

	public ConfigChangeLogContextImpl(EventContext eventContext) {
		super(eventContext);
	}

	@Override
	@SuppressWarnings("unchecked")
	public ConfigChangeLog getData() {
		// Plain maps, e.g. data put under "data" by a generic caller, are seen through the typed accessor.
		Object data = get(PARAM_DATA);
		return data == null || data instanceof ConfigChangeLog ? (ConfigChangeLog) data : Struct.access((Map<String, Object>) data).as(ConfigChangeLog.class);
	}

	@Override
	public void setData(ConfigChangeLog data) {
		put(PARAM_DATA, data);
	}

}
