// Stand-in for the API this library is written against: typed accessor interfaces as proxies over maps.
package com.sap.cds;

import com.sap.cds.impl.ProxyList;
import com.sap.cds.ql.CdsName;

import java.beans.Introspector;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public final class Struct {

	private Struct() {
	}

	/** A view of data as accessor interfaces: getters and setters read and write the map. */
	public static Access access(Map<String, Object> data) {
		return new Access(data);
	}

	public static <T> T create(Class<T> type) {
		return access(new HashMap<>()).as(type);
	}

	public static StreamAccess stream(Collection<? extends Map<String, Object>> data) {
		return new StreamAccess(data);
	}

	public static final class Access {
		private final Map<String, Object> data;

		private Access(Map<String, Object> data) {
			this.data = data;
		}

		@SuppressWarnings("unchecked")
		public <T> T as(Class<T> type) {
			return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new Handler(data, type));
		}
	}

	public static final class StreamAccess {
		private final Collection<? extends Map<String, Object>> data;

		private StreamAccess(Collection<? extends Map<String, Object>> data) {
			this.data = data;
		}

		public <T> Stream<T> as(Class<T> type) {
			return data.stream().map(m -> access(m).as(type));
		}
	}

	private static final class Handler implements InvocationHandler {
		private final Map<String, Object> data;
		private final Class<?> type;

		Handler(Map<String, Object> data, Class<?> type) {
			this.data = data;
			this.type = type;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			int argc = args == null ? 0 : args.length;
			if (method.getDeclaringClass() == Object.class) {
				switch (method.getName()) {
				case "equals":
					return proxy == args[0] || data.equals(args[0]) || args[0] != null && Proxy.isProxyClass(args[0].getClass())
							&& Proxy.getInvocationHandler(args[0]) instanceof Handler h && h.data.equals(data);
				case "hashCode":
					return data.hashCode();
				default:
					return data.toString();
				}
			}
			if (method.getDeclaringClass() == Map.class) {
				return method.invoke(data, args);
			}
			if (method.isDefault()) {
				return InvocationHandler.invokeDefault(proxy, method, args);
			}
			String name = method.getName();
			CdsName cdsName = method.getAnnotation(CdsName.class);
			if (argc == 0) {
				String property = name.startsWith("get") && name.length() > 3 ? name.substring(3)
						: name.startsWith("is") && name.length() > 2 ? name.substring(2) : name;
				return convert(data.get(cdsName != null ? cdsName.value() : key(property)), method.getReturnType(), method.getGenericReturnType());
			}
			if (argc == 1) {
				String property = name.startsWith("set") && name.length() > 3 ? name.substring(3) : name;
				data.put(cdsName != null ? cdsName.value() : key(property), args[0]);
				return method.getReturnType().isAssignableFrom(type) ? proxy : null;
			}
			throw new UnsupportedOperationException(method.toString());
		}

		/** The property's key: as written in the data if present there, else decapitalized. */
		private String key(String property) {
			String decapitalized = Introspector.decapitalize(property);
			return !data.containsKey(decapitalized) && data.containsKey(property) ? property : decapitalized;
		}

		@SuppressWarnings("unchecked")
		private static Object convert(Object value, Class<?> target, Type generic) {
			if (value instanceof Map && target.isInterface() && Map.class.isAssignableFrom(target) && target != Map.class
					&& !target.isInstance(value)) {
				return access((Map<String, Object>) value).as(target);
			}
			if (value instanceof List && generic instanceof ParameterizedType p && p.getActualTypeArguments()[0] instanceof Class<?> item
					&& item.isInterface() && Map.class.isAssignableFrom(item) && item != Map.class) {
				return new ProxyList((List<Map<String, Object>>) value, item);
			}
			if (value instanceof Number n && !target.isInstance(value)) {
				if (target == Integer.class || target == int.class) {
					return n.intValue();
				} else if (target == Long.class || target == long.class) {
					return n.longValue();
				} else if (target == Double.class || target == double.class) {
					return n.doubleValue();
				}
			}
			if (value == null && target.isPrimitive()) {
				return target == boolean.class ? false : convert(0, target, generic);
			}
			return value;
		}
	}

}
