// Stand-in for the API this library is written against: typed view of the event that looks up the restriction of a service, entity, action or function.
package com.sap.cds.services.authorization;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.EventName;
import com.sap.cds.services.utils.model.Restriction;

@EventName("GET_RESTRICTION")
public interface GetRestrictionEventContext extends EventContext {

	static GetRestrictionEventContext create() {
		return EventContext.create(GetRestrictionEventContext.class, null);
	}

	@Override
	AuthorizationService getService();

	/** What the looked-up name stands for. */
	enum Kind {
		SERVICE, ENTITY, ACTION, FUNCTION
	}

	Kind getKind();

	void setKind(Kind kind);

	String getName();

	void setName(String name);

	String getEventName();

	void setEventName(String eventName);

	Restriction getResult();

	void setResult(Restriction result);

}
