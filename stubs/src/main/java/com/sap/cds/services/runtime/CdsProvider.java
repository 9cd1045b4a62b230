// Stand-in for the API this library is written against: a provider that replaces the one registered before it and may delegate to it.
package com.sap.cds.services.runtime;

public interface CdsProvider<T extends CdsProvider<T>> {

	default void setPrevious(T previous) {
		// a provider that does not delegate ignores the previous one
	}
}
