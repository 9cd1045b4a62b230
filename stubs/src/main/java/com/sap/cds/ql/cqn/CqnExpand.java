// Stand-in for the API this library is written against: expand of an association into nested items; accept does not enter it.
package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Optional;

public interface CqnExpand extends CqnSelectListItem {

	CqnStructuredTypeRef ref();

	List<CqnSelectListItem> items();

	List<CqnSortSpecification> orderBy();

	long top();

	long skip();

	Optional<String> alias();

	boolean hasInlineCount();

	default boolean hasLimit() {
		return top() >= 0 || skip() > 0;
	}

	/** The alias, or the last segment of the ref. */
	default String displayName() {
		return alias().orElse(ref().lastSegment());
	}

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}
}
