package com.sap.cds.services.impl.utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Map implementation that takes two maps a modified one and a basis. Read operations prefer the
 * modified map and fall back to the basis. Write operations go to the modified map, so the basis
 * stays unmodified.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class CombinedMap<K, V> implements Map<K, V> {

	private final Map<K, V> modified;

	private final Map<K, V> basis;

	/**
	 * Constructor.
	 *
	 * @param modified the modified map
	 * @param basis the basis map
	 */
	public CombinedMap(Map<K, V> modified, Map<K, V> basis) {
		this.modified = modified;
		this.basis = basis;
	}

	@Override
	public int size() {
		return keySet().size();
	}

	@Override
	public boolean isEmpty() {
		return keySet().isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		// A key mapped to null in modified is a removed key.
		return this.modified.containsKey(key) ? this.modified.get(key) != null : this.basis.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return this.modified.containsValue(value) || this.basis.containsValue(value);
	}

	@Override
	public V get(Object key) {
		// This checks containsKey rather than a null value, so a key mapped to null in modified
		// hides the basis value.
		if (this.modified.containsKey(key)) {
			return modified.get(key);
		}
		return this.basis.get(key);
	}

	@Override
	public V put(K key, V value) {
		return this.modified.put(key, value);
	}

	@SuppressWarnings("unchecked")
	@Override
	public V remove(Object key) {
		// Removal writes null into modified so the basis map is never changed.
		V previous = get(key);
		this.modified.put((K) key, null);
		return previous;
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		this.modified.putAll(m);
	}

	@Override
	public void clear() {
		for (K k : keySet()) {
			this.remove(k);
		}
	}

	@Override
	public Set<K> keySet() {
		// A fresh copy is returned; changing it does not write through. For example, modified {a}
		// and basis {a, b} give {a, b}, so size is 2. Removed keys are left out.
		Set<K> combined = new HashSet<>(this.modified.keySet());
		combined.addAll(this.basis.keySet());
		combined.removeIf(k -> !containsKey(k));
		return combined;
	}

	@Override
	public Collection<V> values() {
		// This is a list, so equal values from different keys all appear.
		return this.entrySet().stream().map(e -> e.getValue()).collect(Collectors.toList());
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		Set<Map.Entry<K, V>> combined = new HashSet<>(this.modified.entrySet());
		// Removed keys are left out.
		combined.removeIf(e -> e.getValue() == null);
		// Basis entries whose key exists in modified are left out, so the modified value wins.
		this.basis.entrySet().stream().filter(e -> !this.modified.keySet().contains(e.getKey())).forEach(combined::add);
		return combined;
	}
}
