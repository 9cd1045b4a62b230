// Stand-in for the API this library is written against: builder of an upsert statement.
package com.sap.cds.ql;

import java.util.Map;

import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnUpsert;
import com.sap.cds.ql.impl.XsertBuilder;
import com.sap.cds.reflect.CdsEntity;

public interface Upsert extends CqnUpsert {

	static Upsert into(String entityName) {
		return XsertBuilder.upsert(XsertBuilder.ref(entityName));
	}

	static Upsert into(CdsEntity entity) {
		return into(entity.getQualifiedName());
	}

	static Upsert into(Class<? extends StructuredType<?>> type) {
		return XsertBuilder.upsert(XsertBuilder.ref(type));
	}

	static Upsert into(CqnStructuredTypeRef ref) {
		return XsertBuilder.upsert(ref);
	}

	Upsert entry(Map<String, ?> entry);

	Upsert entries(Iterable<? extends Map<String, ?>> entries);

	Upsert hint(String name, Object value);

	Upsert hints(Map<String, ?> hints);
}
