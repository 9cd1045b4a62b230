// Stand-in for the API this library is written against: the credentials a request came with.
package com.sap.cds.services.authentication;

public interface AuthenticationInfo {

	@SuppressWarnings("unchecked")
	default <T extends AuthenticationInfo> T as(Class<T> clazz) {
		return (T) this;
	}
}
