// Stand-in for the API this library is written against: the user of a request.
package com.sap.cds.services.request;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sap.cds.services.CoreFactory;

public interface UserInfo {

	static ModifiableUserInfo create() {
		return CoreFactory.INSTANCE.createUserInfo(null);
	}

	String getId();

	String getName();

	String getTenant();

	Set<String> getRoles();

	default boolean hasRole(String role) {
		return getRoles().contains(role);
	}

	Map<String, List<String>> getAttributes();

	default List<String> getAttributeValues(String attribute) {
		List<String> values = getAttributes().get(attribute);
		return values != null ? values : Collections.emptyList();
	}

	Map<String, Object> getAdditionalAttributes();

	default Object getAdditionalAttribute(String name) {
		return getAdditionalAttributes().get(name);
	}

	boolean isAuthenticated();

	boolean isSystemUser();

	boolean isInternalUser();

	boolean isPrivileged();

	default ModifiableUserInfo copy() {
		return CoreFactory.INSTANCE.createUserInfo(this);
	}

	@SuppressWarnings("unchecked")
	default <T extends UserInfo> T as(Class<T> clazz) {
		return (T) this;
	}
}
