/*
 * Three shared constant users are handed out, along with modifiable copies built from a given
 * user. The constants carry only a name and three flags, with no id, tenant, roles or attributes,
 * and none of them is an internal user.
 */
package com.sap.cds.services.impl.request;

import com.sap.cds.services.request.ModifiableUserInfo;
import com.sap.cds.services.request.UserInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The users a request can run as: anonymous, system, privileged, or a copy to modify.
 */
public class UserInfoFactory {

	/**
	 * The flags are, in order, authenticated, system user and privileged. Anonymous has none of
	 * them; system is an authenticated system user; privileged is authenticated and privileged but
	 * not a system user.
	 */
	private static final UserInfo ANONYMOUS = new BasicUserInfo("anonymous", false, false, false);
	private static final UserInfo SYSTEM = new BasicUserInfo("system", true, true, false);
	private static final UserInfo PRIVILEGED = new BasicUserInfo("privileged", true, false, true);

	private UserInfoFactory() {
	}

	public static UserInfo anonymousUserInfo() {
		return ANONYMOUS;
	}

	public static UserInfo systemUserInfo() {
		return SYSTEM;
	}

	public static UserInfo privilegedUserInfo() {
		return PRIVILEGED;
	}

	/** A modifiable copy of the user, of the anonymous user when none is given. */
	public static ModifiableUserInfo create(UserInfo userInfo) {
		// A null argument falls back to the anonymous constant, so the copy starts as the
		// unauthenticated user named anonymous.
		return new ModifiableUserInfoImpl(userInfo != null ? userInfo : ANONYMOUS);
	}

	private record BasicUserInfo(String name, boolean authenticated, boolean systemUser, boolean privileged) implements UserInfo {

		@Override
		public String getId() {
			return null;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getTenant() {
			return null;
		}

		@Override
		public Set<String> getRoles() {
			// Empty immutable collections are returned instead of null, so callers can iterate
			// over them without null checks.
			return Set.of();
		}

		@Override
		public Map<String, List<String>> getAttributes() {
			return Map.of();
		}

		@Override
		public Map<String, Object> getAdditionalAttributes() {
			return Map.of();
		}

		@Override
		public boolean isAuthenticated() {
			return authenticated;
		}

		@Override
		public boolean isSystemUser() {
			return systemUser;
		}

		@Override
		public boolean isInternalUser() {
			return false;
		}

		@Override
		public boolean isPrivileged() {
			return privileged;
		}
	}
}
