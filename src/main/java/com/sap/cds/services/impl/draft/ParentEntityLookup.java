/*
 * Finds, for a child entity, every entity in a model that has a composition targeting it, and
 * returns each parent paired with its composition element. Results are cached per child in a
 * concurrent map, including empty lists for entities without a parent. The model is held only
 * through a weak reference.
 */
package com.sap.cds.services.impl.draft;

import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParentEntityLookup {
	private static final Logger log = LoggerFactory.getLogger(ParentEntityLookup.class);
	/**
	 * Per-child cache; an entry is computed once by scanning all model entities and is never
	 * invalidated.
	 */
	private Map<CdsEntity, List<ParentEntityLookupResult>> cachedParentEntities = new ConcurrentHashMap<>();
	/**
	 * Weakly held, so this lookup does not keep the model alive.
	 */
	private WeakReference<CdsModel> model;
	
	public static class ParentEntityLookupResult {
		private CdsEntity parentEntity;
		private CdsElement composition;
		
		public ParentEntityLookupResult(CdsEntity parentEntity, CdsElement composition) {
			this.parentEntity = parentEntity;
			this.composition = composition;
		}
		
		public CdsEntity getParentEntity() {
			return parentEntity;
		}
		
		public CdsElement getComposition() {
			return composition;
		}
	}

	
	public ParentEntityLookup(CdsModel model) {
		this.model = new WeakReference<>(model);
	}
	
	public List<ParentEntityLookupResult> lookupParent(CdsEntity child) {
		if (!cachedParentEntities.containsKey(child)) {
			List<ParentEntityLookupResult> parentEntities = new ArrayList<>();
			model.get().entities().forEach(entity -> {
				// Targets are compared by identity, so the child must be the same instance that
				// the held model returns.
				Stream<CdsElement> compositions = entity.compositions().filter(c -> c.getType().as(CdsAssociationType.class).getTarget() == child);
				compositions.forEach(composition -> {
					ParentEntityLookupResult result = new ParentEntityLookupResult(entity, composition);
					log.debug("Found {} via {} as parent for {}", entity, composition, child);
					parentEntities.add(result);
				});
			});
			// If two threads compute the same child concurrently, putIfAbsent keeps the first list
			// and both callers read that stored list.
			cachedParentEntities.putIfAbsent(child, parentEntities);
		}
		
		return cachedParentEntities.get(child);
	}
}
