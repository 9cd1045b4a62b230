// Stand-in for the API this library is written against: keeps the models of the model server by ModelId, each built by the given creator from the CSN the server answers.
package com.sap.cds.services.utils.lib.mtx.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.utils.lib.mtx.MetaDataAccessor;
import com.sap.cds.services.utils.lib.mtx.ModelId;

public class MetaDataAccessorImpl<T> implements MetaDataAccessor<T> {

	/** Builds a model from CSN content; the base model serves a model id that the server holds no CSN for. */
	public interface CdsModelCreator {
		CdsModel parse(String content);

		CdsModel getBaseModel();
	}

	private record Entry(CdsModel model, long time) {
	}

	private final CdsModelCreator creator;
	private final Function<ModelId, String> server;
	private final Map<ModelId, Entry> models = new ConcurrentHashMap<>();

	/** server: the CSN of a model id, or null. */
	public MetaDataAccessorImpl(CdsModelCreator creator, Function<ModelId, String> server) {
		this.creator = creator;
		this.server = server;
	}

	@Override
	public CdsModel getCdsModel(ModelId modelId, int maxAgeMillis) {
		long now = System.currentTimeMillis();
		return models.compute(modelId, (id, e) -> e != null && now - e.time() <= maxAgeMillis ? e : new Entry(build(id), now)).model();
	}

	private CdsModel build(ModelId modelId) {
		String csn = server.apply(modelId);
		return csn == null ? creator.getBaseModel() : creator.parse(csn);
	}
}
