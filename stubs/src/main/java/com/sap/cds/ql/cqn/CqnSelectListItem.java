// Stand-in for the API this library is written against: an item of a select list: value, expand, inline or star.
package com.sap.cds.ql.cqn;

import java.util.stream.Stream;

import com.sap.cds.ql.impl.Tokens;

public interface CqnSelectListItem extends CqnToken {

	default boolean isValue() {
		return this instanceof CqnSelectListValue || this instanceof CqnValue;
	}

	default CqnSelectListValue asValue() {
		return (CqnSelectListValue) Tokens.SelectListValue.of(this);
	}

	default boolean isRef() {
		return isValue() && asValue().value() instanceof CqnElementRef;
	}

	default CqnElementRef asRef() {
		return (CqnElementRef) asValue().value();
	}

	/** The ref of a value item, with the item's alias, or nothing. */
	default Stream<CqnElementRef> ofRef() {
		if (!isRef()) {
			return Stream.empty();
		}
		CqnElementRef ref = asRef();
		return Stream.of(asValue().alias().filter(a -> !a.equals(ref.alias().orElse(null)))
				.<CqnElementRef>map(a -> new com.sap.cds.ql.impl.ElementRefImpl<>(ref.segments(), a)).orElse(ref));
	}

	default boolean isExpand() {
		return this instanceof CqnExpand;
	}

	default CqnExpand asExpand() {
		return (CqnExpand) this;
	}

	default boolean isInline() {
		return this instanceof CqnInline;
	}

	default CqnInline asInline() {
		return (CqnInline) this;
	}

	default boolean isStar() {
		return this instanceof CqnStar;
	}
}
