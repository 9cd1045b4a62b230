// Stand-in for the API this library is written against: marker of classes whose annotated methods are event handlers.
package com.sap.cds.services.handler;

public interface EventHandler {
}
