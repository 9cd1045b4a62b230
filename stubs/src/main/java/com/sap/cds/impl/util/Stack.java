// Stand-in for the API this library is written against: a stack that pops several entries at once.
package com.sap.cds.impl.util;

import java.util.ArrayList;
import java.util.List;

public final class Stack<T> {

	private final ArrayList<T> items = new ArrayList<>();

	public void push(T item) {
		items.add(item);
	}

	public T pop() {
		return items.remove(items.size() - 1);
	}

	/** The top n entries, in the order they were pushed. */
	public List<T> pop(int n) {
		List<T> top = new ArrayList<>(items.subList(items.size() - n, items.size()));
		items.subList(items.size() - n, items.size()).clear();
		return top;
	}

	public int size() {
		return items.size();
	}
}
