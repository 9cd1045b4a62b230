// Stand-in for the API this library is written against: a named feature that is on or off.
package com.sap.cds.services.request;

public interface FeatureToggle {

	String getName();

	boolean isEnabled();
}
