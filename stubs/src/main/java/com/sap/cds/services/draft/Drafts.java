// Stand-in for the API this library is written against: the draft elements of a draft-enabled entity's data.
package com.sap.cds.services.draft;

import java.util.Set;

import com.sap.cds.CdsData;
import com.sap.cds.ql.CdsName;

public interface Drafts extends CdsData {

	String IS_ACTIVE_ENTITY = "IsActiveEntity";
	String HAS_ACTIVE_ENTITY = "HasActiveEntity";
	String HAS_DRAFT_ENTITY = "HasDraftEntity";
	String DRAFT_ADMINISTRATIVE_DATA = "DraftAdministrativeData";
	String DRAFT_ADMINISTRATIVE_DATA_DRAFT_UUID = "DraftAdministrativeData_DraftUUID";
	String SIBLING_ENTITY = "SiblingEntity";

	/** Names of the elements that the compiler adds to a draft-enabled entity. */
	Set<String> ELEMENTS = Set.of(IS_ACTIVE_ENTITY, HAS_ACTIVE_ENTITY, HAS_DRAFT_ENTITY, DRAFT_ADMINISTRATIVE_DATA,
			DRAFT_ADMINISTRATIVE_DATA_DRAFT_UUID, SIBLING_ENTITY);

	@CdsName(IS_ACTIVE_ENTITY)
	Boolean getIsActiveEntity();

	@CdsName(IS_ACTIVE_ENTITY)
	void setIsActiveEntity(Boolean isActiveEntity);

	@CdsName(HAS_ACTIVE_ENTITY)
	Boolean getHasActiveEntity();

	@CdsName(HAS_ACTIVE_ENTITY)
	void setHasActiveEntity(Boolean hasActiveEntity);

	@CdsName(HAS_DRAFT_ENTITY)
	Boolean getHasDraftEntity();

	@CdsName(HAS_DRAFT_ENTITY)
	void setHasDraftEntity(Boolean hasDraftEntity);

	@CdsName(DRAFT_ADMINISTRATIVE_DATA)
	DraftAdministrativeData getDraftAdministrativeData();

	@CdsName(DRAFT_ADMINISTRATIVE_DATA)
	void setDraftAdministrativeData(DraftAdministrativeData data);

	@CdsName(DRAFT_ADMINISTRATIVE_DATA_DRAFT_UUID)
	String getDraftAdministrativeDataDraftUuid();

	@CdsName(DRAFT_ADMINISTRATIVE_DATA_DRAFT_UUID)
	void setDraftAdministrativeDataDraftUuid(String draftUuid);

}
