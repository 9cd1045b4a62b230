// Stand-in for the API this library is written against: an item that can be put into a select list.
package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnSelectListItem;

public interface Selectable extends CqnSelectListItem {
}
