// Stand-in for the API this library is written against: builder of an expand in a select list.
package com.sap.cds.ql;

import java.util.List;

import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSortSpecification;

public interface Expand<T> extends CqnExpand, Selectable {

	Expand<T> items(List<? extends CqnSelectListItem> items);

	Expand<T> orderBy(List<? extends CqnSortSpecification> orderBy);

	Expand<T> limit(long top);

	Expand<T> limit(long top, long skip);

	Expand<T> as(String alias);

	Expand<T> inlineCount(boolean inlineCount);
}
