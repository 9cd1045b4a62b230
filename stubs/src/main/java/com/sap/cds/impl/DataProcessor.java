// Stand-in for the API this library is written against: walks data along a structured type into nested structures and associations, calling actions and validators.
package com.sap.cds.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import com.sap.cds.CdsDataProcessor;
import com.sap.cds.Result;
import com.sap.cds.ql.impl.PathImpl;
import com.sap.cds.ql.cqn.Path;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.CdsModelUtils.CascadeType;

public class DataProcessor implements CdsDataProcessor {

	/** Called per type with its entries; path leads to the parent entry (empty at the root), element is the one leading here (null at the root). */
	public interface Action {
		default void entries(Path path, CdsElement element, CdsStructuredType type, Iterable<Map<String, Object>> entries) {
			entries.forEach(entry -> entry(path, element, type, entry));
		}

		default void entry(Path path, CdsElement element, CdsStructuredType type, Map<String, Object> entry) {
		}
	}

	private record Check(Filter filter, Validator validator, boolean declared) {
	}

	private final List<Action> actions = new ArrayList<>();
	private final List<Check> checks = new ArrayList<>();

	private record Conversion(Filter filter, Converter converter) {
	}

	private final List<Conversion> converters = new ArrayList<>();
	// null: into every association; otherwise only into those cascading on it
	private CascadeType cascade;

	public static DataProcessor create() {
		return new DataProcessor();
	}

	/** Goes only into associations whose targets are inserted with the data (compositions, cascading ones). */
	public DataProcessor forInsert() {
		cascade = CascadeType.INSERT;
		return this;
	}

	/** Goes only into associations whose targets are updated with the data. */
	public DataProcessor forUpdate() {
		cascade = CascadeType.UPDATE;
		return this;
	}

	public DataProcessor action(Action action) {
		actions.add(action);
		return this;
	}

	public DataProcessor bulkAction(BiConsumer<CdsStructuredType, Iterable<Map<String, Object>>> action) {
		return action(new Action() {
			@Override
			public void entries(Path path, CdsElement element, CdsStructuredType type, Iterable<Map<String, Object>> entries) {
				action.accept(type, entries);
			}
		});
	}

	/** Called with each entry and its type. */
	public DataProcessor action(BiConsumer<CdsStructuredType, Map<String, Object>> action) {
		return action(new Action() {
			@Override
			public void entry(Path path, CdsElement element, CdsStructuredType type, Map<String, Object> entry) {
				action.accept(type, entry);
			}
		});
	}

	@Override
	public DataProcessor addValidator(Filter filter, Validator validator) {
		checks.add(new Check(filter, validator, false));
		return this;
	}

	@Override
	public DataProcessor addValidator(Filter filter, Validator validator, Mode mode) {
		checks.add(new Check(filter, validator, mode == Mode.DECLARED));
		return this;
	}

	@Override
	public DataProcessor addConverter(Filter filter, Converter converter) {
		converters.add(new Conversion(filter, converter));
		return this;
	}

	@Override
	public void process(Iterable<? extends Map<String, Object>> data, CdsStructuredType type) {
		if (data != null && type != null) {
			walk(PathImpl.empty(), null, type, data);
		}
	}

	/** Processes the rows of the result along its row type. */
	public void process(Result result) {
		process(result, result.rowType());
	}

	@Override
	public void process(Map<String, Object> data, CdsStructuredType type) {
		process(List.of(data), type);
	}

	@SuppressWarnings("unchecked")
	private void walk(PathImpl parent, CdsElement element, CdsStructuredType type, Iterable<? extends Map<String, Object>> data) {
		Iterable<Map<String, Object>> entries = (Iterable<Map<String, Object>>) data;
		actions.forEach(a -> a.entries(parent, element, type, entries));
		for (Map<String, Object> entry : entries) {
			PathImpl path = parent.append(element, type, entry);
			type.elements().forEach(e -> {
				for (Conversion c : converters) {
					if (entry.containsKey(e.getName()) && c.filter().test(path, e, e.getType())) {
						Object converted = c.converter().convert(path, e, entry.get(e.getName()));
						if (converted == Converter.REMOVE) {
							entry.remove(e.getName());
						} else {
							entry.put(e.getName(), converted);
						}
					}
				}
				boolean present = entry.containsKey(e.getName());
				Object value = entry.get(e.getName());
				for (Check c : checks) {
					if ((present || c.declared()) && c.filter().test(path, e, e.getType())) {
						c.validator().validate(path, e, present ? value : ABSENT);
					}
				}
				if (value instanceof Map<?, ?> map && e.getType().isStructured() && !e.getType().isAssociation()) {
					walk(path, e, e.getType().as(CdsStructuredType.class), List.of((Map<String, Object>) map));
				} else if (value != null && e.getType().isAssociation() && (cascade == null || CdsModelUtils.isCascading(cascade, e))) {
					CdsStructuredType target = e.getType().as(CdsAssociationType.class).getTarget();
					if (value instanceof Map<?, ?> map) {
						walk(path, e, target, List.of((Map<String, Object>) map));
					} else if (value instanceof Iterable<?> list) {
						List<Map<String, Object>> maps = new ArrayList<>();
						list.forEach(m -> {
							if (m instanceof Map<?, ?>) {
								maps.add((Map<String, Object>) m);
							}
						});
						walk(path, e, target, maps);
					}
				}
			});
		}
	}
}
