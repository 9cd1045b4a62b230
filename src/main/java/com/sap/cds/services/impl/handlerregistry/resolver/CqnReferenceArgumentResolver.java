package com.sap.cds.services.impl.handlerregistry.resolver;

import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.impl.handlerregistry.HandlerDescriptor;

/**
 * Resolves a {@link CqnStructuredTypeRef} argument to the target ref of the statement under the key "cqn"
 * of the event context.
 * <pre>
 * &#64;On(event = "READ")
 * public void doSomething(CqnStructuredTypeRef ref) {
 *     // ...
 * }
 * </pre>
 * Without a statement the argument is {@code null}.
 */
public class CqnReferenceArgumentResolver implements ArgumentResolver {

	private final Class<?> refType;

	/**
	 * @param type the parameter type
	 * @return the resolver or {@code null} if the type is no {@link CqnStructuredTypeRef}
	 */
	public static CqnReferenceArgumentResolver createIfApplicable(Class<?> type) {
		return CqnStructuredTypeRef.class.isAssignableFrom(type) ? new CqnReferenceArgumentResolver(type) : null;
	}

	private CqnReferenceArgumentResolver(Class<?> type) {
		this.refType = type;
	}

	@Override
	public Object resolve(EventContext context) {
		Object cqn = context.get("cqn");
		if (cqn instanceof CqnStatement statement) {
			CqnStructuredTypeRef ref = statement.ref();
			return refType.isInstance(ref) ? ref : null;
		}
		return null;
	}

	@Override
	public void verifyOrThrow(HandlerDescriptor descriptor) {
		// every event with a statement has a ref
	}

}
