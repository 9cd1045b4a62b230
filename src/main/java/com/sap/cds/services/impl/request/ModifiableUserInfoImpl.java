/*
 * Layers changes over an existing UserInfo without altering it. Each property is registered with a
 * shared ModifiedValues instance together with the matching getter of the previous user info, and
 * setters record a modified value through modifyValue. Role, attribute and boolean getters read
 * through these properties, while hasRole (when roles are untouched) and isPrivileged delegate
 * straight to the previous user info. Every setter returns this, so calls can be chained.
 */
package com.sap.cds.services.impl.request;

import com.sap.cds.services.impl.utils.ModifiedValues;
import com.sap.cds.services.request.ModifiableUserInfo;
import com.sap.cds.services.request.UserInfo;
import com.sap.cds.services.utils.ClassMethods;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

class ModifiableUserInfoImpl implements ModifiableUserInfo {

  /**
   * Shared factory for every property field below; all of them are created from it in the
   * constructor.
   */
  private final ModifiedValues modifyValues = new ModifiedValues();

  private final ModifiedValues.Property<String> id;
  private final ModifiedValues.Property<String> name;
  private final ModifiedValues.Property<String> tenant;
  private final ModifiedValues.Property<Set<String>> roles;
  private final ModifiedValues.Property<Boolean> systemUser;
  private final ModifiedValues.Property<Boolean> internalUser;
  private final ModifiedValues.Property<Boolean> authenticated;
  private final ModifiedValues.MapProperty<String, List<String>> attributes;
  private final ModifiedValues.MapProperty<String, Object> additionalAttributes;

  /**
   * Kept alongside the properties because hasRole and isPrivileged call the previous user info
   * directly instead of going through a property.
   */
  private final UserInfo prevUserInfo;

  ModifiableUserInfoImpl(UserInfo prevUserInfo) {
    this.prevUserInfo = prevUserInfo;
    this.id = modifyValues.field("id", prevUserInfo::getId);
    this.name = modifyValues.field("name", prevUserInfo::getName);
    this.tenant = modifyValues.field("tenant", prevUserInfo::getTenant);
    this.roles = modifyValues.field("roles", prevUserInfo::getRoles);
    this.systemUser = modifyValues.field("isSystemUser", prevUserInfo::isSystemUser);
    this.internalUser = modifyValues.field("isInternalUser", prevUserInfo::isInternalUser);
    this.authenticated = modifyValues.field("isAuthenticated", prevUserInfo::isAuthenticated);
    // Map-valued properties take two getters from the previous user info: one for the whole map
    // and one for a single key, the latter backing getMapValue.
    this.attributes =
        modifyValues.field(
            "attributes", prevUserInfo::getAttributes, prevUserInfo::getAttributeValues);
    this.additionalAttributes =
        modifyValues.field(
            "additionalAttributes",
            prevUserInfo::getAdditionalAttributes,
            prevUserInfo::getAdditionalAttribute);
  }

  @Override
  public String getId() {
    return id.getValue();
  }

  public ModifiableUserInfo setId(String val) {
    id.modifyValue(val);
    return this;
  }

  @Override
  public String getName() {
    return name.getValue();
  }

  @Override
  public ModifiableUserInfo setName(String val) {
    name.modifyValue(val);
    return this;
  }

  @Override
  public String getTenant() {
    return tenant.getValue();
  }

  @Override
  public ModifiableUserInfo setTenant(String val) {
    tenant.modifyValue(val);
    return this;
  }

  @Override
  public Set<String> getRoles() {
    return roles.getValue();
  }

  @Override
  public boolean hasRole(String role) {
    // unmodified roles are checked by the previous user info
    if (roles.isModified()) {
      // After setRoles, addRole or removeRole the check is a plain contains on the modified set.
      return getRoles().contains(role);
    } else {
      return prevUserInfo.hasRole(role);
    }
  }

  public ModifiableUserInfo setRoles(Set<String> val) {
    roles.modifyValue(val);
    return this;
  }

  public ModifiableUserInfo addRole(String role) {
    // The first addRole or removeRole copies the current roles into a TreeSet and stores that copy
    // as the modified value, so later edits change the copy and not the set returned by the
    // previous user info. Example: previous roles {a, b}, addRole("c") stores {a, b, c}, and a
    // second addRole("d") reuses that set.
    if (roles.getModifiedValue() == null) {
      // new modified value as a copy of the current roles
      roles.modifyValue(new TreeSet<>(getRoles()));
    }
    roles.getModifiedValue().add(role);
    return this;
  }

  public ModifiableUserInfo removeRole(String val) {
    // Same copy-on-first-change step as addRole, so removing a role never touches the previous
    // user info's set.
    if (roles.getModifiedValue() == null) {
      // new modified value as a copy of the current roles
      roles.modifyValue(new TreeSet<>(getRoles()));
    }
    roles.getModifiedValue().remove(val);
    return this;
  }

  @Override
  public List<String> getAttributeValues(String attribute) {
    List<String> result = attributes.getMapValue(attribute);
    // A missing attribute yields an empty list instead of null, so callers can iterate the result
    // directly.
    return result != null ? result : Collections.emptyList();
  }

  public ModifiableUserInfo setAttributeValues(String attribute, List<String> values) {
    // Modifies only this one key through modifyMapValue, not the whole attribute map.
    attributes.modifyMapValue(attribute, values);
    return this;
  }

  @Override
  public Map<String, List<String>> getAttributes() {
    return attributes.getValue();
  }

  public ModifiableUserInfo setAttributes(Map<String, List<String>> val) {
    attributes.modifyValue(val);
    return this;
  }

  @Override
  public Object getAdditionalAttribute(String name) {
    // Unlike getAttributeValues, no empty default is substituted for a missing key.
    return additionalAttributes.getMapValue(name);
  }

  @Override
  public Map<String, Object> getAdditionalAttributes() {
    return additionalAttributes.getValue();
  }

  @Override
  public ModifiableUserInfo setAdditionalAttributes(Map<String, Object> val) {
    additionalAttributes.modifyValue(val);
    return this;
  }

  @Override
  public ModifiableUserInfo setAdditionalAttribute(String name, Object value) {
    additionalAttributes.modifyMapValue(name, value);
    return this;
  }

  @Override
  public boolean isAuthenticated() {
    // The boolean properties hold boxed values; a null value reads as false.
    Boolean value = authenticated.getValue();
    return (value != null) ? value : false;
  }

  @Override
  public ModifiableUserInfo setIsAuthenticated(boolean val) {
    // The primitive argument is autoboxed, so this setter always stores a non-null value.
    authenticated.modifyValue(val);
    return this;
  }

  @Override
  public boolean isSystemUser() {
    Boolean value = systemUser.getValue();
    return (value != null) ? value : false;
  }

  @Override
  public ModifiableUserInfo setIsSystemUser(boolean val) {
    systemUser.modifyValue(val);
    return this;
  }

  @Override
  public boolean isInternalUser() {
    Boolean value = internalUser.getValue();
    return (value != null) ? value : false;
  }

  @Override
  public ModifiableUserInfo setIsInternalUser(boolean val) {
    internalUser.modifyValue(val);
    return this;
  }

  @Override
  public boolean isPrivileged() {
    // There is no property or setter for this flag, so it always reflects the previous user info.
    return prevUserInfo.isPrivileged();
  }

  public <T extends UserInfo> T as(Class<T> userInfoClazz) {
    // Passes this object and a supplier of its current additional attributes to ClassMethods.as,
    // so any modified additional attributes are the ones it receives.
    return ClassMethods.as(userInfoClazz, UserInfo.class, this, this::getAdditionalAttributes);
  }
}
