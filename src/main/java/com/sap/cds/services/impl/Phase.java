package com.sap.cds.services.impl;

/**
 * The phase the handlers should attach to.
 */
public enum Phase {
	/**
	 * Ordinal and compareTo follow declaration order, so reordering constants changes them.
	 */
	BEFORE, ON, AFTER
}
