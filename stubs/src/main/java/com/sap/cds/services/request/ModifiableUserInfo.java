// Stand-in for the API this library is written against: a user that can be changed before a request runs with it.
package com.sap.cds.services.request;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ModifiableUserInfo extends UserInfo {

	ModifiableUserInfo setId(String id);

	ModifiableUserInfo setName(String name);

	ModifiableUserInfo setTenant(String tenant);

	ModifiableUserInfo setRoles(Set<String> roles);

	ModifiableUserInfo addRole(String role);

	ModifiableUserInfo removeRole(String role);

	ModifiableUserInfo setAttributeValues(String attribute, List<String> values);

	ModifiableUserInfo setAttributes(Map<String, List<String>> attributes);

	ModifiableUserInfo setAdditionalAttributes(Map<String, Object> attributes);

	ModifiableUserInfo setAdditionalAttribute(String name, Object value);

	ModifiableUserInfo setIsAuthenticated(boolean authenticated);

	ModifiableUserInfo setIsSystemUser(boolean systemUser);

	ModifiableUserInfo setIsInternalUser(boolean internalUser);
}
