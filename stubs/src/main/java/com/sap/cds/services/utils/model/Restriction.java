// Stand-in for the API this library is written against: the @requires and @restrict restriction of a service, entity or operation.
package com.sap.cds.services.utils.model;

public interface Restriction {
}
