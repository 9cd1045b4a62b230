// Stand-in for the API this library is written against: an immutable pair of two values.
package com.sap.cds.impl.util;

public final class Pair<L, R> {

	public final L left;
	public final R right;

	private Pair(L left, R right) {
		this.left = left;
		this.right = right;
	}

	public static <L, R> Pair<L, R> of(L left, R right) {
		return new Pair<>(left, right);
	}

	public L getLeft() {
		return left;
	}

	public R getRight() {
		return right;
	}
}
