// Stand-in for the API this library is written against: builder and tree of an expand (ref, items, order by, limit).
package com.sap.cds.impl.builder.model;

import java.util.List;
import java.util.Optional;

import com.sap.cds.ql.Expand;
import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.impl.Tokens;

public final class ExpandBuilder<T> implements Expand<T> {

	private CqnStructuredTypeRef ref;
	private List<CqnSelectListItem> items;
	private List<CqnSortSpecification> orderBy = List.of();
	private long top = -1;
	private long skip;
	private String alias;
	private boolean inlineCount;
	private boolean lazy;

	public ExpandBuilder(CqnStructuredTypeRef ref, List<? extends CqnSelectListItem> items) {
		this.ref = ref;
		items(items);
	}

	public static <T> ExpandBuilder<T> copy(CqnExpand expand) {
		ExpandBuilder<T> copy = new ExpandBuilder<>(expand.ref(), expand.items());
		copy.orderBy = List.copyOf(expand.orderBy());
		copy.top = expand.top();
		copy.skip = expand.skip();
		copy.alias = expand.alias().orElse(null);
		copy.inlineCount = expand.hasInlineCount();
		copy.lazy = expand instanceof ExpandBuilder<?> b && b.lazy;
		return copy;
	}

	public ExpandBuilder<T> ref(CqnStructuredTypeRef ref) {
		this.ref = ref;
		return this;
	}

	@Override
	public CqnStructuredTypeRef ref() {
		return ref;
	}

	@Override
	public List<CqnSelectListItem> items() {
		return items;
	}

	@Override
	public List<CqnSortSpecification> orderBy() {
		return orderBy;
	}

	@Override
	public long top() {
		return top;
	}

	@Override
	public long skip() {
		return skip;
	}

	@Override
	public Optional<String> alias() {
		return Optional.ofNullable(alias);
	}

	@Override
	public boolean hasInlineCount() {
		return inlineCount;
	}

	/** Whether the expanded rows are loaded on access. */
	public boolean lazy() {
		return lazy;
	}

	public ExpandBuilder<T> lazy(boolean lazy) {
		this.lazy = lazy;
		return this;
	}

	@Override
	public Expand<T> inlineCount(boolean inlineCount) {
		this.inlineCount = inlineCount;
		return this;
	}

	@Override
	public Expand<T> items(List<? extends CqnSelectListItem> items) {
		this.items = items.stream().map(Tokens.SelectListValue::of).toList();
		return this;
	}

	@Override
	public Expand<T> orderBy(List<? extends CqnSortSpecification> orderBy) {
		this.orderBy = List.copyOf(orderBy);
		return this;
	}

	@Override
	public Expand<T> limit(long top) {
		this.top = top;
		return this;
	}

	@Override
	public Expand<T> limit(long top, long skip) {
		this.top = top;
		this.skip = skip;
		return this;
	}

	@Override
	public Expand<T> as(String alias) {
		this.alias = alias;
		return this;
	}
}
