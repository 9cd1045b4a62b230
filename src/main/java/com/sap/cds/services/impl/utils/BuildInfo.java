/*
 * Reads build metadata from two classpath property files and exposes it as CdsInfo maps filtered
 * by level of detail. CdsPropertyInfo loads its file once at construction, keeping only the keys
 * listed in its key map and renaming them to that map's keys. Git and Maven each supply a resource
 * path and a key map that gives every key a detail level. log writes the entries each of them
 * returns for LOW, followed by the deployment version when one is set.
 */
package com.sap.cds.services.impl.utils;

import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.utils.info.CdsInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuildInfo {

    private static final Logger logger = LoggerFactory.getLogger(BuildInfo.class);

    /** Helper class for defining and adding additional keys. */
    private static class KeyInfo {
        /**
         * Name of the property within the file, matched case-insensitively when loading.
         */
        String fileKey;
        /**
         * Detail level at which the entry is returned by info.
         */
        CdsInfo.Details details;

        KeyInfo(String fileKey, CdsInfo.Details details) {
            this.fileKey = fileKey;
            this.details = details;
        }
    }

    /** Base class for retrieving information from property files identified by filename and key map. */
    static abstract class CdsPropertyInfo implements CdsInfo {

        /**
         * Stays an empty mutable map if loading throws IOException; otherwise it is replaced with
         * an unmodifiable map.
         */
        Map<String, Object> info = new HashMap<>();
        Map<String, KeyInfo> keyMap;

        /**
         * @param resourceLocation of the property file
         * @param keyMap the key mapping where fileKey: the key within the property file, key: the key name of the
         *        additional information that will be returned by the info method
         */
        CdsPropertyInfo(String resourceLocation, Map<String, KeyInfo> keyMap) {
            this.keyMap = keyMap;
            try {
                // The mapper returns the key-map key whose fileKey equals the file key ignoring
                // case, so "GIT.COMMIT.ID" becomes "commit.id"; unlisted keys map to null and are
                // skipped by loadFrom.
                this.info = Collections.unmodifiableMap(loadFrom(resourceLocation,
                        key -> keyMap.entrySet().stream()
                                .filter(e -> e.getValue().fileKey.equalsIgnoreCase(key))
                                .map(Map.Entry::getKey)
                                .findAny().orElse(null)));
            } catch (IOException e) {
                logger.error("Failed to load info from {}", resourceLocation, e);
            }
        }

        @Override
        public Map<String, Object> info(Details details) {
            // Keeps the entries whose level has an ordinal no greater than the requested level's;
            // the keyMap lookup always finds a value because stored keys come only from keyMap.
            return info.entrySet().stream()
                    .filter(g -> keyMap.get(g.getKey()).details.ordinal() <= details.ordinal())
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        }

        private static Map<String, Object> loadFrom(String location,  UnaryOperator<String> keyMapper)
                throws IOException {
            Properties source = new Properties();
            try (InputStream is = BuildInfo.class.getResourceAsStream(location)) {
                // A missing resource is only logged as a warning and yields an empty map rather
                // than an exception.
                if (is != null) {
                    source.load(is);
                } else {
                    logger.warn("Info resource '{}' is missing.", location);
                    return Collections.emptyMap();
                }
                Map<String, Object> result = new HashMap<>();
                for (String fullKey : source.stringPropertyNames()) {
                    String key = keyMapper.apply(fullKey);
                    if (key == null) {
                        continue;
                    }
                    Object value = source.get(fullKey);
                    // Empty values are dropped, so a blank property does not appear in info.
                    if (value != null && !value.toString().isEmpty()) {
                        result.put(key, value);
                    }
                }
                return result;
            }
        }

    }

    /** CdsInfo providing Git information, obtained from cds-services-git.properties. */
    public static class Git extends CdsPropertyInfo {

        private static final String GIT_PROPERTIES_LOCATION = "/com/sap/cds/cds-services-git.properties";
        /**
         * Keys are the names returned by info, each mapped to the property name in the file and
         * its detail level.
         */
        private static Map<String, KeyInfo> gitKeyMap = new HashMap<>() {{
            put("commit.id", new KeyInfo("git.commit.id", Details.LOW));
            put("commit.time", new KeyInfo("git.commit.time", Details.HIGH));
        }};

        public Git() {
            super(GIT_PROPERTIES_LOCATION, gitKeyMap);
        }

        @Override
        public String name() {
            return "git";
        }

    }

    /** CdsInfo providing maven information, obtained from cds-services-build-info.properties. */
    public static class Maven extends CdsPropertyInfo {

        private static final String BUILD_PROPERTIES_LOCATION = "/com/sap/cds/cds-services-build-info.properties";
        private static Map<String, KeyInfo> mavenKeyMap = new HashMap<>() {{
            put("version", new KeyInfo("build.version", Details.LOW));
            put("artifact", new KeyInfo("build.artifact", Details.MEDIUM));
            put("group", new KeyInfo("build.group", Details.MEDIUM));
            put("name", new KeyInfo("build.name", Details.MEDIUM));
            put("time", new KeyInfo("build.time", Details.HIGH));
            put("java.source", new KeyInfo("build.java.source", Details.HIGH));
            put("java.target", new KeyInfo("build.java.target", Details.HIGH));
        }};

        public Maven() {
            super(BUILD_PROPERTIES_LOCATION, mavenKeyMap);
        }

        @Override
        public String name() {
            return "maven";
        }

    }

    public static void log(CdsProperties props) {
        // log cds-services git information
        Git gitInfo = new Git();
        // Each entry is logged as "git.<key>: <value>", for example "git.commit.id: ...".
        gitInfo.info(CdsInfo.Details.LOW).entrySet().stream()
                .forEach(m -> logger.info(gitInfo.name() + "." + m.getKey() + ": " + m.getValue()));
        // log cds-services build information
        Maven mavenInfo = new Maven();
        mavenInfo.info(CdsInfo.Details.LOW).entrySet().stream()
                .forEach(m -> logger.info(mavenInfo.name() + "." + m.getKey() + ": " + m.getValue()));
        // Taken from the application's properties rather than from a file, and logged only when it
        // is not null.
        String deploymentVersion = props.getEnvironment().getDeployment().getVersion();
        if (deploymentVersion != null) {
            logger.info("deployment.version: {}", deploymentVersion);
        }
    }

}
