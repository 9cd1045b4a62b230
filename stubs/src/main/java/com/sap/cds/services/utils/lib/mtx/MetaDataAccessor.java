// Stand-in for the API this library is written against: gives the model of a tenant and its features, as the model server holds it.
package com.sap.cds.services.utils.lib.mtx;

import com.sap.cds.reflect.CdsModel;

public interface MetaDataAccessor<T> {

	/** The model, fetched again when the one at hand is older than maxAgeMillis. */
	CdsModel getCdsModel(ModelId modelId, int maxAgeMillis);
}
