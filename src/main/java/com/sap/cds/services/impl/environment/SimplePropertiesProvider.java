/*
 * Serves configuration from a flat map. bindPropertyClass splits every key into path segments,
 * keeps the keys under the prefix, and rebuilds them as a nested tree. Maps keyed only by indexes
 * in that tree become lists. The result is then bound to the class by a shared Jackson mapper that
 * also accepts kebab-case names and lenient durations. getProperty uses the same mapper but looks
 * up exact keys only.
 */
package com.sap.cds.services.impl.environment;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyName;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.sap.cds.services.environment.PropertiesProvider;

/**
 * A {@link PropertiesProvider} over a flat map of dotted keys, e.g. "cds.errors.combined" -> true.
 * Keys may be camelCase or kebab-case ("prefer-service-exception"); a segment in brackets is taken
 * whole ("cds.application.services[my.Service].model") and numeric brackets build lists
 * ("cds.data-source.csv.paths[0]"). Values may also be nested maps and lists. Durations are
 * ISO-8601 ("PT10S"), a number with unit ms, s, m, h or d ("10s"), or milliseconds.
 */
public class SimplePropertiesProvider implements PropertiesProvider {

	/**
	 * Group 1 is bracket content, which may be empty; group 2 is a run without dots or brackets,
	 * e.g. "a.services[my.Service].model" gives [a, services, my.Service, model].
	 */
	private static final Pattern SEGMENT = Pattern.compile("\\[([^\\]]*)\\]|([^.\\[\\]]+)");
	/**
	 * "10s" gives (10, s), "-5 m" gives (-5, m), and "250" gives (250, no unit).
	 */
	private static final Pattern DURATION = Pattern.compile("(-?\\d+)\\s*(ms|s|m|h|d)?");
	private static final ObjectMapper mapper = createMapper();

	private final Map<String, Object> properties;

	public SimplePropertiesProvider() {
		this(Collections.emptyMap());
	}

	public SimplePropertiesProvider(Map<String, Object> properties) {
		// Copies the map, so later changes to the caller's map are not seen, and keeps the
		// source's iteration order, which decides which key wins when two map to the same leaf.
		this.properties = new LinkedHashMap<>(properties);
	}

	@Override
	public <T> T bindPropertyClass(String prefix, Class<T> clazz) {
		List<String> prefixPath = split(prefix);
		Map<String, Object> tree = new LinkedHashMap<>();
		properties.forEach((key, value) -> {
			List<String> path = split(key);
			// Matching is by whole segments, so prefix "cds.errors" matches "cds.errors.combined"
			// but not "cds.errorsX.y"; a key equal to the prefix leaves an empty rest path.
			if (path.size() >= prefixPath.size() && path.subList(0, prefixPath.size()).equals(prefixPath)) {
				put(tree, path.subList(prefixPath.size(), path.size()), value);
			}
		});
		// Lists are built before binding, so "paths[1]=b" and "paths[0]=a" bind as [a, b].
		return mapper.convertValue(toLists(tree), clazz);
	}

	@Override
	public <T> T getProperty(String key, Class<T> asClazz, T defaultValue) {
		// Keys are not split, so nested map values are not searched; only the exact key string is
		// found.
		Object value = properties.get(key);
		return value == null ? defaultValue : mapper.convertValue(value, asClazz);
	}

	static List<String> split(String key) {
		List<String> path = new ArrayList<>();
		// A null key gives an empty path, and an empty prefix matches every key.
		Matcher m = SEGMENT.matcher(key == null ? "" : key);
		while (m.find()) {
			path.add(m.group(1) != null ? m.group(1) : m.group(2));
		}
		return path;
	}

	@SuppressWarnings("unchecked")
	private static void put(Map<String, Object> tree, List<String> path, Object value) {
		// For a key equal to the prefix, a map value is merged into the root; any other value is
		// dropped.
		if (path.isEmpty()) {
			if (value instanceof Map) {
				((Map<Object, Object>) value).forEach((k, v) -> merge(tree, String.valueOf(k), v));
			}
			return;
		}
		Map<String, Object> node = tree;
		for (String segment : path.subList(0, path.size() - 1)) {
			Object child = node.get(segment);
			// A scalar in the way is replaced, so "a=1" followed by "a.b=2" gives a={b=2}.
			if (!(child instanceof Map)) {
				child = new LinkedHashMap<String, Object>();
				node.put(segment, child);
			}
			node = (Map<String, Object>) child;
		}
		merge(node, path.get(path.size() - 1), value);
	}

	@SuppressWarnings("unchecked")
	private static void merge(Map<String, Object> node, String key, Object value) {
		if (value instanceof Map) {
			Object existing = node.get(key);
			// Map values merge key by key into an existing map, so "a.b=1" and a={c=2} give
			// a={b=1, c=2}.
			Map<String, Object> target = existing instanceof Map ? (Map<String, Object>) existing : new LinkedHashMap<>();
			node.put(key, target);
			((Map<Object, Object>) value).forEach((k, v) -> merge(target, String.valueOf(k), v));
		} else {
			// A scalar overwrites whatever is there, including a whole map.
			node.put(key, value);
		}
	}

	/** Turns maps whose keys are all list indexes into lists, in index order. */
	@SuppressWarnings("unchecked")
	private static Object toLists(Object value) {
		if (!(value instanceof Map)) {
			return value;
		}
		Map<String, Object> map = (Map<String, Object>) value;
		// Converts bottom-up, so lists nested in lists also form.
		map.replaceAll((k, v) -> toLists(v));
		// Empty maps and maps with any non-digit key stay maps.
		if (map.isEmpty() || !map.keySet().stream().allMatch(k -> k.matches("\\d+"))) {
			return map;
		}
		// Sorted by numeric value, so keys "10" and "2" give order 2, 10, and gaps close: indexes
		// 0 and 5 give a two-element list.
		TreeMap<Integer, Object> indexed = new TreeMap<>();
		map.forEach((k, v) -> indexed.put(Integer.valueOf(k), v));
		return new ArrayList<>(indexed.values());
	}

	private static ObjectMapper createMapper() {
		// Unknown keys are ignored, and a single value binds to a list, so "paths=x" becomes [x].
		ObjectMapper mapper = new ObjectMapper()
				.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
				.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
		// every property also binds from its kebab-case name
		mapper.setAnnotationIntrospector(new JacksonAnnotationIntrospector() {
			private static final long serialVersionUID = 1L;

			@Override
			public List<PropertyName> findPropertyAliases(Annotated a) {
				List<PropertyName> aliases = super.findPropertyAliases(a);
				if (!(a instanceof AnnotatedMember)) {
					return aliases;
				}
				// "setPreferServiceException" gives "PreferServiceException", then
				// "prefer-service-exception".
				String name = a.getName().replaceFirst("^(set|get|is)(?=[A-Z])", "");
				String kebab = name.replaceAll("([a-z0-9])([A-Z])", "$1-$2").toLowerCase();
				// One-word names such as "enabled" or "Model" would map to themselves, so no alias
				// is added.
				if (kebab.equalsIgnoreCase(name)) {
					return aliases;
				}
				List<PropertyName> result = aliases == null ? new ArrayList<>() : new ArrayList<>(aliases);
				result.add(PropertyName.construct(kebab));
				return result;
			}
		});
		SimpleModule durations = new SimpleModule();
		durations.addSerializer(Duration.class, ToStringSerializer.instance);
		durations.addDeserializer(Duration.class, new StdDeserializer<Duration>(Duration.class) {
			private static final long serialVersionUID = 1L;

			@Override
			public Duration deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
				// Integers count as milliseconds, so 1500 gives 1.5 seconds.
				if (p.currentToken() == JsonToken.VALUE_NUMBER_INT) {
					return Duration.ofMillis(p.getLongValue());
				}
				if (p.currentToken() == JsonToken.VALUE_EMBEDDED_OBJECT && p.getEmbeddedObject() instanceof Duration) {
					return (Duration) p.getEmbeddedObject();
				}
				String text = p.getValueAsString("").trim();
				// ISO text such as "PT10S" or "-PT5M" goes to Duration.parse, which throws on
				// malformed text.
				if (text.toUpperCase().matches("-?P.*")) {
					return Duration.parse(text);
				}
				Matcher m = DURATION.matcher(text);
				if (!m.matches()) {
					// Text such as "1.5s" or "ten" goes to Jackson's problem handling, which fails
					// the binding unless a handler supplies a value.
					return (Duration) ctxt.handleWeirdStringValue(Duration.class, text, "not a duration");
				}
				long amount = Long.parseLong(m.group(1));
				// No unit means milliseconds; "m" is minutes.
				String unit = m.group(2) == null ? "ms" : m.group(2);
				switch (unit) {
				case "s": return Duration.ofSeconds(amount);
				case "m": return Duration.ofMinutes(amount);
				case "h": return Duration.ofHours(amount);
				case "d": return Duration.ofDays(amount);
				// Handles "ms" as well as the missing unit.
				default: return Duration.ofMillis(amount);
				}
			}
		});
		return mapper.registerModule(durations);
	}

}
