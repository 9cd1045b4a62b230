// Stand-in for the API this library is written against: the definitions of a model by qualified name.
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsDefinition;
import com.sap.cds.reflect.CdsModel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public class CdsModelImpl implements CdsModel {

	private final Map<String, CdsDefinition> definitions = new LinkedHashMap<>();

	void add(CdsDefinition definition) {
		definitions.put(definition.getQualifiedName(), definition);
	}

	@Override
	public Stream<CdsDefinition> definitions() {
		return definitions.values().stream();
	}

	@Override
	public Optional<CdsDefinition> findDefinition(String qualifiedName) {
		return Optional.ofNullable(definitions.get(qualifiedName));
	}

}
