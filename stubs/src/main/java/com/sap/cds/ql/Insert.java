// Stand-in for the API this library is written against: builder of an insert statement.
package com.sap.cds.ql;

import java.util.Map;

import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.impl.XsertBuilder;
import com.sap.cds.reflect.CdsEntity;

public interface Insert extends CqnInsert {

	static Insert into(String entityName) {
		return XsertBuilder.insert(XsertBuilder.ref(entityName));
	}

	static Insert into(CdsEntity entity) {
		return into(entity.getQualifiedName());
	}

	static Insert into(Class<? extends StructuredType<?>> type) {
		return XsertBuilder.insert(XsertBuilder.ref(type));
	}

	static Insert into(CqnStructuredTypeRef ref) {
		return XsertBuilder.insert(ref);
	}

	static Insert copy(CqnInsert insert) {
		return (Insert) XsertBuilder.insert(insert.ref()).entries(insert.entries()).hints(insert.hints());
	}

	Insert entry(Map<String, ?> entry);

	Insert entries(Iterable<? extends Map<String, ?>> entries);

	Insert hint(String name, Object value);

	Insert hints(Map<String, ?> hints);
}
