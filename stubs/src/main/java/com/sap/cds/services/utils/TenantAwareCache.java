// Stand-in for the API this library is written against: a value per tenant of the current request, created again when its validity token changes.
package com.sap.cds.services.utils;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.runtime.CdsRuntime;

public final class TenantAwareCache<T, V> {

	private record Entry<T, V>(T value, V token) {
	}

	private final Supplier<String> tenant;
	private final Supplier<T> creator;
	private final Supplier<V> token;
	private final Map<Optional<String>, Entry<T, V>> cache = new ConcurrentHashMap<>();

	private TenantAwareCache(Supplier<String> tenant, Supplier<T> creator, Supplier<V> token) {
		this.tenant = tenant;
		this.creator = creator;
		this.token = token;
	}

	/** A cache keyed by the tenant, holding a value per tenant as long as the token stays the same (identity). */
	public static <T, V> TenantAwareCache<T, V> create(Supplier<String> tenant, Supplier<T> creator, Supplier<V> token) {
		return new TenantAwareCache<>(tenant, creator, token);
	}

	/** A cache keyed by the tenant of the current request, valid as long as that request's model stays the same. */
	public static <T> TenantAwareCache<T, CdsModel> create(Supplier<T> creator, CdsRuntime runtime) {
		return create(() -> RequestContext.getCurrent(runtime).getUserInfo().getTenant(), creator,
				() -> RequestContext.getCurrent(runtime).getModel());
	}

	public T findOrCreate() {
		V current = token.get();
		Optional<String> key = Optional.ofNullable(tenant.get());
		Entry<T, V> entry = cache.get(key);
		if (entry == null || entry.token() != current) {
			entry = new Entry<>(creator.get(), current);
			cache.put(key, entry);
		}
		return entry.value();
	}
}
