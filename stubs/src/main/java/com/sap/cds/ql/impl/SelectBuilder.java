// Stand-in for the API this library is written against: builder and tree of a select statement.
package com.sap.cds.ql.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnLock;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.cqn.transformation.CqnTransformation;

public final class SelectBuilder<T extends StructuredType<?>> extends FilterableBuilder<Select<T>, T> implements Select<T> {

	private CqnSource source;
	private List<CqnSelectListItem> items = new ArrayList<>();
	private List<String> excluding = new ArrayList<>();
	private List<CqnSortSpecification> orderBy = new ArrayList<>();
	private List<CqnValue> groupBy = new ArrayList<>();
	private CqnPredicate having;
	private CqnPredicate search;
	private long top = -1;
	private long skip;
	private boolean inlineCount;
	private boolean distinct;
	private CqnLock lock;
	private List<CqnTransformation> transformations = new ArrayList<>();

	private SelectBuilder(CqnSource source, Class<?> type) {
		super(type);
		this.source = source;
	}

	public static SelectBuilder<StructuredType<?>> from(String entityName) {
		return new SelectBuilder<>(XsertBuilder.ref(entityName), null);
	}

	public static <E extends StructuredType<E>> SelectBuilder<E> from(Class<E> type) {
		return new SelectBuilder<>(XsertBuilder.ref(type), type);
	}

	public static SelectBuilder<StructuredType<?>> from(CqnStructuredTypeRef ref) {
		return new SelectBuilder<>(ref, null);
	}

	public static SelectBuilder<StructuredType<?>> fromSubquery(CqnSelect subquery) {
		return new SelectBuilder<>(subquery, null);
	}

	/** A copy; refs, values and predicates are shared, lists are new. */
	public static SelectBuilder<StructuredType<?>> copyShallow(CqnSelect s) {
		SelectBuilder<StructuredType<?>> c = new SelectBuilder<>(s.from(), null);
		c.items = new ArrayList<>(s.items());
		c.excluding = new ArrayList<>(s.excluding());
		c.orderBy = new ArrayList<>(s.orderBy());
		c.groupBy = new ArrayList<>(s.groupBy());
		c.where = s.where().orElse(null);
		c.having = s.having().orElse(null);
		c.search = s.search().orElse(null);
		c.top = s.top();
		c.skip = s.skip();
		c.inlineCount = s.hasInlineCount();
		c.distinct = s.isDistinct();
		c.lock = s.getLock().orElse(null);
		c.transformations = new ArrayList<>(s.transformations());
		c.hints.putAll(s.hints());
		return c;
	}

	public static SelectBuilder<StructuredType<?>> copy(CqnSelect s) {
		return copy(s, new Modifier() {
		});
	}

	public static SelectBuilder<StructuredType<?>> copy(CqnSelect s, Modifier modifier) {
		return ExpressionVisitor.copySelect(s, modifier);
	}

	/** Copy with the modifier; if withWhere is false, the where condition is not copied and only the modifier's where(null) is set. */
	public static SelectBuilder<StructuredType<?>> copy(CqnSelect s, Modifier modifier, boolean withWhere) {
		SelectBuilder<StructuredType<?>> c = copy(s, modifier);
		if (!withWhere) {
			c.where = modifier.where(null);
		}
		return c;
	}

	// tree

	@Override
	public CqnSource from() {
		return source;
	}

	public SelectBuilder<T> from(CqnSource source) {
		this.source = source;
		return this;
	}

	@Override
	public List<CqnSelectListItem> items() {
		return items;
	}

	@Override
	public List<String> excluding() {
		return excluding;
	}

	@Override
	public List<CqnSortSpecification> orderBy() {
		return orderBy;
	}

	@Override
	public List<CqnValue> groupBy() {
		return groupBy;
	}

	@Override
	public Optional<CqnPredicate> having() {
		return Optional.ofNullable(having);
	}

	@Override
	public Optional<CqnPredicate> search() {
		return Optional.ofNullable(search);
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
	public boolean hasInlineCount() {
		return inlineCount;
	}

	@Override
	public boolean isDistinct() {
		return distinct;
	}

	@Override
	public Optional<CqnLock> getLock() {
		return Optional.ofNullable(lock);
	}

	@Override
	public List<CqnTransformation> transformations() {
		return transformations;
	}

	// builder

	@Override
	public Select<T> columns(String... elements) {
		return columns(Arrays.stream(elements).map(e -> "*".equals(e) ? CQL.star() : CQL.get(e)));
	}

	@Override
	public Select<T> columns(CqnSelectListItem... items) {
		return columns(Arrays.asList(items));
	}

	@Override
	public Select<T> columns(List<? extends CqnSelectListItem> items) {
		return columns(items.stream());
	}

	@Override
	public Select<T> columns(Stream<? extends CqnSelectListItem> items) {
		this.items = new ArrayList<>(items.map(Tokens.SelectListValue::of).toList());
		return this;
	}

	@Override
	@SafeVarargs
	public final Select<T> columns(Function<T, ? extends CqnSelectListItem>... items) {
		T root = root();
		return columns(Arrays.stream(items).map(f -> f.apply(root)));
	}

	@Override
	public Select<T> excluding(String... elements) {
		this.excluding = new ArrayList<>(Arrays.asList(elements));
		return this;
	}

	@Override
	public Select<T> filter(CqnPredicate predicate) {
		CqnStructuredTypeRef ref = ref();
		List<CqnReference.Segment> segments = new ArrayList<>(ref.segments());
		CqnReference.Segment last = segments.get(segments.size() - 1);
		segments.set(segments.size() - 1, CQL.refSegment(last.id(), last.filter().map(f -> CQL.and(f, predicate)).orElse(predicate)));
		this.source = new StructuredTypeRefImpl(segments, ref.alias().orElse(null));
		return this;
	}

	@Override
	public Select<T> search(CqnPredicate search) {
		this.search = search;
		return this;
	}

	@Override
	public Select<T> groupBy(List<? extends CqnValue> groupBy) {
		this.groupBy = new ArrayList<>(groupBy);
		return this;
	}

	@Override
	public Select<T> having(CqnPredicate having) {
		this.having = having;
		return this;
	}

	@Override
	public Select<T> orderBy(List<? extends CqnSortSpecification> orderBy) {
		this.orderBy = new ArrayList<>(orderBy);
		return this;
	}

	@Override
	public Select<T> orderBy(CqnSortSpecification... orderBy) {
		return orderBy(Arrays.asList(orderBy));
	}

	@Override
	@SafeVarargs
	public final Select<T> orderBy(Function<T, CqnSortSpecification>... orderBy) {
		T root = root();
		return orderBy(Arrays.stream(orderBy).map(f -> f.apply(root)).toList());
	}

	@Override
	public Select<T> limit(long top) {
		this.top = top;
		return this;
	}

	@Override
	public Select<T> limit(long top, long skip) {
		this.top = top;
		this.skip = skip;
		return this;
	}

	@Override
	public Select<T> inlineCount() {
		return inlineCount(true);
	}

	@Override
	public Select<T> inlineCount(boolean inlineCount) {
		this.inlineCount = inlineCount;
		return this;
	}

	@Override
	public Select<T> distinct() {
		this.distinct = true;
		return this;
	}

	@Override
	public Select<T> lock(CqnLock.Mode mode) {
		this.lock = new Lock(mode, Optional.empty());
		return this;
	}

	private record Lock(Mode mode, Optional<Integer> timeout) implements CqnLock {
	}
}
