// Stand-in for the API this library is written against: an association type whose target is looked up by name when asked for.
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsKind;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class CdsAssociationTypeImpl extends CdsDefinitionImpl implements CdsAssociationType {

	private final String targetName;
	private final Function<String, CdsEntity> lookup;
	private final boolean composition;
	private final Cardinality cardinality;
	private final List<String> keys;
	private final Object onCondition;

	public CdsAssociationTypeImpl(String qualifiedName, String targetName, Function<String, CdsEntity> lookup, boolean composition,
			Cardinality cardinality, List<String> keys, Object onCondition) {
		super(List.of(), qualifiedName, CdsKind.TYPE);
		this.targetName = targetName;
		this.lookup = lookup;
		this.composition = composition;
		this.cardinality = cardinality;
		this.keys = keys;
		this.onCondition = onCondition;
	}

	@Override
	public CdsEntity getTarget() {
		return lookup.apply(targetName);
	}

	public String getTargetName() {
		return targetName;
	}

	@Override
	public boolean isComposition() {
		return composition;
	}

	@Override
	public Cardinality getCardinality() {
		return cardinality;
	}

	@Override
	public List<String> keys() {
		return keys;
	}

	/** The "on" condition as the CSN holds it (a list of tokens), or null for a managed association. */
	public Object getOnConditionJson() {
		return onCondition;
	}

	static Cardinality cardinality(Map<String, Object> csn) {
		if (csn == null) {
			return new Cardinality("*", "0", "1");
		}
		Object src = csn.getOrDefault("src", "*"), min = csn.getOrDefault("min", "0"), max = csn.getOrDefault("max", "1");
		return new Cardinality(String.valueOf(src), String.valueOf(min), String.valueOf(max));
	}

}
