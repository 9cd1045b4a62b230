/*
 * Fetches restrictions by emitting a GetRestrictionEventContext on the AuthorizationService, so
 * the handlers of that event decide what is returned. It then matches a Restriction against a
 * UserInfo. `passesRestriction` asks whether any privilege survives the role filters of
 * `passingPrivilegesOfRestriction`.
 */
package com.sap.cds.services.impl.authorization;

import com.sap.cds.services.authorization.AuthorizationService;
import com.sap.cds.services.authorization.GetRestrictionEventContext;
import com.sap.cds.services.authorization.GetRestrictionEventContext.Kind;
import com.sap.cds.services.request.UserInfo;
import com.sap.cds.services.utils.model.Privilege;
import com.sap.cds.services.utils.model.Restriction;

import java.util.stream.Stream;

/** Looks up restrictions through the AuthorizationService and matches them against a user. */
final class RestrictionUtils {

	private RestrictionUtils() {
	}

	static Restriction getServiceRestriction(AuthorizationService service, String serviceName, String event) {
		return getRestriction(service, Kind.SERVICE, serviceName, event);
	}

	static Restriction getEntityRestriction(AuthorizationService service, String entityName, String event) {
		return getRestriction(service, Kind.ENTITY, entityName, event);
	}

	/**
	 * For actions and functions, the operation name goes into the event-name slot of the context.
	 */
	static Restriction getActionRestriction(AuthorizationService service, String entityName, String actionName) {
		return getRestriction(service, Kind.ACTION, entityName, actionName);
	}

	static Restriction getFunctionRestriction(AuthorizationService service, String entityName, String functionName) {
		return getRestriction(service, Kind.FUNCTION, entityName, functionName);
	}

	/**
	 * Fills kind, name and event, emits on the given service, and returns whatever result the
	 * handlers set.
	 */
	private static Restriction getRestriction(AuthorizationService service, Kind kind, String name, String event) {
		GetRestrictionEventContext context = GetRestrictionEventContext.create();
		context.setKind(kind);
		context.setName(name);
		context.setEventName(event);
		service.emit(context);
		return context.getResult();
	}

	/**
	 * Returns true as soon as one privilege passes, because findAny stops the lazy stream there.
	 */
	static boolean passesRestriction(Restriction restriction, UserInfo user, String event) {
		return passingPrivilegesOfRestriction(restriction, user, event).findAny().isPresent();
	}

	/** The privileges granting the event to one of the user's roles; none if the user lacks the roles of @requires. */
	static Stream<Privilege> passingPrivilegesOfRestriction(Restriction restriction, UserInfo user, String event) {
		// An empty list of required roles means there is no @requires check. Otherwise one
		// matching role is enough: requires [admin, support] passes for a user with only support.
		if (!restriction.getRequiredRoles().isEmpty() && restriction.getRequiredRoles().stream().noneMatch(r -> hasRole(user, r))) {
			return Stream.empty();
		}
		// A privilege counts when it grants the event and lists at least one role the user has.
		return restriction.privileges().filter(p -> p.grants(event) && p.getRoles().stream().anyMatch(r -> hasRole(user, r)));
	}

	/** A role of the user, or one of the pseudo roles any, authenticated-user, system-user and internal-user. */
	private static boolean hasRole(UserInfo user, String role) {
		// Pseudo role names are matched literally and take precedence over a real role that has
		// the same name.
		return switch (role) {
		case "any" -> true;
		case "authenticated-user" -> user.isAuthenticated();
		case "system-user" -> user.isSystemUser();
		case "internal-user" -> user.isInternalUser();
		default -> user.hasRole(role);
		};
	}
}
