package com.sap.cds.services.impl.environment;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Reads a default-env JSON file: the environment of a deployed application (e.g. VCAP_SERVICES),
 * kept in a file for local runs.
 */
public class DefaultEnvFileUtils {

	static final String DEFAULT_ENV_FILE = "default-env.json";

	private static final ObjectMapper mapper = new ObjectMapper();

	private DefaultEnvFileUtils() {
	}

	/**
	 * The content of the file at the path (default: default-env.json), read from the file system,
	 * else from the class path; empty if there is none.
	 */
	public static Map<String, Object> getDefaultEnv(String path) {
		String location = path != null ? path : DEFAULT_ENV_FILE;
		try {
			Path file = Path.of(location);
			if (Files.isRegularFile(file)) {
				try (InputStream in = Files.newInputStream(file)) {
					return read(in);
				}
			}
			try (InputStream in = DefaultEnvFileUtils.class.getClassLoader().getResourceAsStream(location.replaceFirst("^/+", ""))) {
				return in != null ? read(in) : Collections.emptyMap();
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Failed to read the default environment from " + location, e);
		}
	}

	private static Map<String, Object> read(InputStream in) throws IOException {
		return mapper.readValue(in, new TypeReference<Map<String, Object>>() {});
	}
}
