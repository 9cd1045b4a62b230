/*
 * Maps the two message formats to their type strings.
 */
package com.sap.cds.services.impl.messaging.message;

public enum MessageType {
	CDS("cds"), S4HANA("s4hana");

	private String type;

	public String getType() {
		return type;
	}

	private MessageType(String type) {
		this.type = type;
	}

	/**
	 * Matching is exact and case-sensitive, so null or "CDS" returns null.
	 */
	public static MessageType getByType(String type) {
		if (type != null) {
			if (type.equals(CDS.getType())) {
				return MessageType.CDS;
			} else if (type.equals(S4HANA.getType())) {
				return MessageType.S4HANA;
			}
		}
		return null;
	}
}
