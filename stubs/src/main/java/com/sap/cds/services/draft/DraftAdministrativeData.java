// Stand-in for the API this library is written against: data of entity DRAFT.DraftAdministrativeData.
package com.sap.cds.services.draft;

import java.time.Instant;

import com.sap.cds.CdsData;
import com.sap.cds.ql.CdsName;

/**
 * This stub can read back only DraftUUID, unlike the library interface, which also has getters for
 * the other fields.
 */
public interface DraftAdministrativeData extends CdsData {

	@CdsName("DraftUUID")
	String getDraftUUID();

	@CdsName("DraftUUID")
	void setDraftUUID(String draftUuid);

	@CdsName("CreatedByUser")
	void setCreatedByUser(String user);

	@CdsName("CreationDateTime")
	void setCreationDateTime(Instant time);

	@CdsName("LastChangeDateTime")
	void setLastChangeDateTime(Instant time);

	@CdsName("InProcessByUser")
	void setInProcessByUser(String user);

	@CdsName("LastChangedByUser")
	void setLastChangedByUser(String user);

}
