// Stand-in for the API this library is written against: a list of maps seen as a list of accessor interfaces.
package com.sap.cds.impl;

import com.sap.cds.Struct;

import java.util.AbstractList;
import java.util.List;
import java.util.Map;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class ProxyList extends AbstractList {

	private final List<Map<String, Object>> data;
	private final Class<?> itemType;

	public ProxyList(List data, Class<?> itemType) {
		this.data = data;
		this.itemType = itemType;
	}

	@Override
	public Object get(int index) {
		Map<String, Object> item = data.get(index);
		return item == null || itemType.isInstance(item) ? item : Struct.access(item).as(itemType);
	}

	@Override
	public int size() {
		return data.size();
	}

	@Override
	public Object set(int index, Object element) {
		return data.set(index, (Map<String, Object>) element);
	}

	@Override
	public void add(int index, Object element) {
		data.add(index, (Map<String, Object>) element);
	}

	@Override
	public Object remove(int index) {
		return data.remove(index);
	}

}
