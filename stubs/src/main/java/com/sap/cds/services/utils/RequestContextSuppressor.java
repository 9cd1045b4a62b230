// Stand-in for the API this library is written against: hides the request context from work done on its behalf; the stand-in's model server reads no request context, so there is nothing to hide.
package com.sap.cds.services.utils;

public class RequestContextSuppressor implements AutoCloseable {

	@Override
	public void close() {
		// nothing was hidden
	}
}
