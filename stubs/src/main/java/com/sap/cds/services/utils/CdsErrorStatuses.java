// Stand-in for the API this library is written against: the error statuses of the library, each with its HTTP status and message.
package com.sap.cds.services.utils;

import com.sap.cds.services.ErrorStatus;

public enum CdsErrorStatuses implements ErrorStatus {
	ASYNC_INTERFACE_NO_INTERFACE(500, "The asynchronous type '{}' is not an interface"),
	ASYNC_SERVICE_INTERFACE_DECLARES_UNKNOWN_METHOD(500, "The asynchronous interface '{}' declares method '{}' that service '{}' does not have"),
	AUDITLOG_DATA_SUBJECT_MISSING(500, "The data subject of entity '{}' is missing"),
	AUDITLOG_NOT_READABLE(500, "The audit log data of '{}' could not be read"),
	CHANGESET_CANCELATION_FAILED(500, "Cancelation of member '{}' failed in ChangeSet {}"),
	CHANGESET_COMPLETION_FAILED(500, "Completion of member '{}' failed in ChangeSet {}"),
	CONTEXT_DESERIALIZATION_FAILED(500, "The event context of event '{}' could not be deserialized"),
	CONTEXT_SERIALIZATION_FAILED(500, "The event context of event '{}' could not be serialized"),
	DUPLICATE_CHANGE_SET_MEMBERS(500, "The member '{}' is already registered in ChangeSet {}"),
	DUPLICATE_SERVICE(500, "A service with name '{}' is already registered"),
	ENTITY_NOT_DELETABLE(405, "Entity '{}' is not deletable"),
	DRAFT_ALREADY_EXISTS(409, "A draft of '{}' already exists"),
	DRAFT_LOCKED(409, "The entity '{}' is locked by user '{}'"),
	ENTITY_NOT_DRAFT_ENABLED(400, "Entity '{}' is not draft-enabled"),
	ENTITY_NOT_FOUND(404, "Entity '{}' not found"),
	ENTITY_NOT_INSERTABLE(405, "Entity '{}' is not insertable"),
	ENTITY_NOT_READABLE(405, "Entity '{}' is not readable"),
	ENTITY_NOT_UPDATABLE(405, "Entity '{}' is not updatable"),
	EVENT_CONTEXT_ARGUMENT_DUPLICATES(500, "The handler method '{}' has more than one event context argument"),
	EVENT_CONTEXT_ARGUMENT_MISMATCH(500, "The event context argument of handler method '{}' does not match the event '{}'"),
	EVENT_CONTEXT_ARGUMENT_MISSING_ANNOTATION(500, "The event context argument of handler method '{}' has type '{}' without @EventName"),
	EVENT_CONTEXT_ARGUMENT_MULTIPLE_EVENTS(500, "The event context argument of handler method '{}' is used for several events"),
	EVENT_CONTEXT_EVENT_MISMATCH(500, "The event context type '{}' is for event '{}', not for event '{}'"),
	EVENT_CONTEXT_MISSING_ANNOTATION(500, "The event context type '{}' has no @EventName"),
	EVENT_EMITTING_FAILED(500, "Event '{}' could not be emitted"),
	EVENT_FORBIDDEN(403, "Event '{}' is forbidden on '{}'"),
	EVENT_FORBIDDEN_UNSUPPORTED_USER_ATTRIBUTES(403, "Event '{}' is forbidden on '{}': user attributes are not supported"),
	EVENT_NAME_REQUIRED(500, "An event name is required"),
	EVENT_UNAUTHENTICATED(401, "Event '{}' on '{}' requires an authenticated user"),
	FEATURETOGGLESINFO_OVERRIDE(500, "The feature toggles of a nested request context can not be changed"),
	FORBIDDEN_VALUE(403, "A value written to entity '{}' is forbidden"),
	HANDLER_EVENT_REQUIRED(500, "The handler method '{}' names no event"),
	HANDLER_NOT_ACCESSIBLE(500, "The handler method '{}' is not accessible"),
	HANDLER_SERVICE_REQUIRED(500, "The handler method '{}' names no service"),
	INCONSISTENT_WHERE_CONDITION(400, "The where condition '{}' is inconsistent"),
	INVALID_ANNOTATION(500, "Annotation '{}' of '{}' is invalid"),
	INVALID_CDS_MESSAGE(400, "The message is no valid CDS message"),
	INVALID_CQN(400, "Invalid CQN: {}"),
	INVALID_CSV_FILE(500, "The CSV file '{}' is invalid"),
	INVALID_CSV_FILE_INVALIDHEADER(500, "The CSV file '{}' has an invalid header"),
	INVALID_CSV_FILE_TYPEMISMATCH(500, "The value '{}' can not be converted to type '{}' of element '{}' in CSV file '{}'"),
	INVALID_CSV_FILE_UNKNOWNCOLUMN(500, "The CSV file '{}' has a column '{}' that entity '{}' does not have"),
	INVALID_ENUM(400, "Value of element '{}' is not one of its enum values: {}"),
	INVALID_MESSAGE_TYPE(400, "The message type '{}' is invalid"),
	INVALID_MESSAGING_SERVICE(500, "The messaging service '{}' is invalid"),
	INVALID_SORT_ELEMENT(400, "The element '{}' can not be sorted by"),
	INVALID_STRING_VALUE(400, "Value of element '{}' does not match its format"),
	INVALID_WHERE_CONDITION(500, "The where condition '{}' is invalid"),
	MISDIRECTED_ENTITY(400, "Service '{}' does not expose entity '{}'"),
	MISSING_VALUE(400, "Value of parameter '{}' is required"),
	MULTIPLE_CHANGE_SET_MEMBERS(500, "A shadow ChangeSet {} can hold only one member"),
	MULTIPLE_MESSAGINGSERVICE(500, "More than one messaging service is configured"),
	MULTIPLE_PARENTS(500, "Entity '{}' has more than one parent"),
	MULTIPLE_SINGLETON_ENTRIES(500, "The singleton entity has more than one entry"),
	NO_AUDITLOG_MODEL(500, "The audit log model is missing"),
	NO_DESTINATION_SERVICE(500, "No destination service for event '{}' in composite service '{}'"),
	NO_KEYS_IN_RESULT(500, "The result of entity '{}' has no keys"),
	NO_ON_HANDLER(501, "No ON handler completed the event"),
	NO_PARENT_ENTITY(500, "Entity '{}' has no parent entity"),
	NO_SERVICE_IN_CATALOG(500, "Service '{}' is not in the service catalog"),
	OUTBOX_SERVICE_NOT_OUTBOXABLE(500, "The outbox service '{}' can not be outboxed"),
	PARENT_NOT_EXISTING(404, "The parent of entity '{}' does not exist"),
	POJO_ARGUMENT_DUPLICATES(500, "The handler method '{}' has more than one POJO argument"),
	POJO_ARGUMENT_MISMATCH(500, "The POJO argument of handler method '{}' does not match"),
	PROCEED_OUTSIDE_ON(500, "proceed() can only be called in an ON handler"),
	RESOLVING_PARAMETER_TYPE_FAILED(500, "The parameter type of handler method '{}' could not be resolved"),
	RETURN_TYPE_MISMATCH(500, "Event '{}' does not allow the return type '{}' of handler method '{}'"),
	SERVICE_HAS_NO_SERVICESPI(500, "Service '{}' has no ServiceSPI"),
	SERVICE_NAME_REQUIRED(500, "A service name is required"),
	TARGET_ENTITY_MISSING(400, "The target entity of the association does not exist"),
	UNEXPECTED_EVENT(500, "Unexpected event '{}'"),
	UNIQUE_CONSTRAINT_VIOLATED(400, "An entity with the given key already exists in '{}'"),
	UNKNOWN_EVENT_PHASE(500, "Unknown event phase '{}'"),
	UNSUPPORTED_DRAFT_DEEP_UPDATE(400, "Deep update of draft entity '{}' is not supported"),
	UNSUPPORTED_EXPAND_ALL_IN_DRAFT(400, "Expand all is not supported on draft entity '{}'"),
	UNSUPPORTED_PATH_IN_DRAFT(400, "The path '{}' is not supported on draft entities"),
	UNSUPPORTED_RESTRICTION(500, "The restriction of '{}' is not supported"),
	VALUE_OUT_OF_RANGE(400, "Value of element '{}' is not in the range [{}, {}]"),
	VALUE_REQUIRED(400, "Value of element '{}' in '{}' is required");

	private final int httpStatus;
	private final String description;

	CdsErrorStatuses(int httpStatus, String description) {
		this.httpStatus = httpStatus;
		this.description = description;
	}

	@Override
	public String getCodeString() {
		return name();
	}

	@Override
	public int getHttpStatus() {
		return httpStatus;
	}

	@Override
	public String getDescription() {
		return description;
	}
}
