// Stand-in for the API this library is written against: kinds of model definitions.
package com.sap.cds.reflect;

public enum CdsKind {
	SERVICE, ENTITY, TYPE, ASPECT, ACTION, FUNCTION, EVENT
}
