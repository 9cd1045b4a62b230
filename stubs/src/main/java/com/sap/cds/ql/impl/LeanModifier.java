// Stand-in for the API this library is written against: a modifier whose callbacks keep their input.
package com.sap.cds.ql.impl;

import com.sap.cds.ql.cqn.Modifier;

public interface LeanModifier extends Modifier {
}
