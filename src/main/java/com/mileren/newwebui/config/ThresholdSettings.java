/*
 * Holds UI threshold settings as Properties. loadProperties seeds a default of 80% for each cpu,
 * ram and redolog key. It then overlays thresholds.properties from the ui config location, and
 * keeps the defaults if the file cannot be read. Instances read values through get, which first
 * checks a directory watch set up by registerWatchForModifications. When a change is pending, get
 * reloads the whole set in place. parse pulls the lower or upper figure out of a value such as
 * "60%-80%".
 */
package com.mileren.newwebui.config;

import com.mileren.start.SystemLocations;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThresholdSettings {
    private static final Logger logger = Logger.getLogger(ThresholdSettings.class.getName());

    public enum Bounds {
        UPPER,
        LOWER
    }

    private final Properties properties;
    private WatchKey watchKey;
    private WatchService watchService;

    public ThresholdSettings(Properties properties) {
        this.properties = properties;
    }

    public static Properties loadProperties() {
        Properties properties = new Properties();
        fillWithDefaultValues(properties);

        Path filePath = getConfigFilePath();
        logger.config("Configuration file path: " + filePath);
        logger.config("Configuration default properties: " + properties);
        // Properties.load overlays the file on the defaults. Keys missing from the file keep their
        // default, and any failure, including a missing file, is only logged.
        try (FileInputStream input = new FileInputStream(filePath.toFile())) {
            properties.load(input);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Could not read configuration file" + e);
        }

        logger.config("Configuration merged properties: " + properties);

        return properties;
    }

    private static Path getConfigFilePath() {
        return SystemLocations.singleton().config("ui").resolve("thresholds.properties");
    }

    private static void fillWithDefaultValues(Properties properties) {
        properties.put("stateful.cpu", "80%");
        properties.put("stateful.ram", "80%");
        properties.put("stateful.redolog", "80%");
        properties.put("stateless.cpu", "80%");
        properties.put("stateless.ram", "80%");
        properties.put("mirror.cpu", "80%");
        properties.put("mirror.ram", "80%");
        properties.put("web.cpu", "80%");
        properties.put("web.ram", "80%");
        properties.put("wan.cpu", "80%");
        properties.put("wan.ram", "80%");
    }

    public String get(String key) {
        checkForModifications();
        return properties.getProperty(key);
    }
    public String get(String key, String secondaryKey) {
        checkForModifications();
        // If key is absent, the value of secondaryKey is returned. If both are absent, the result
        // is null.
        return properties.getProperty(key, properties.getProperty(secondaryKey));
    }

    public String parse(String str, Bounds bounds) {
        if (str == null) {
            return null;
        }

        // Example: "60%-80%" becomes "60-80", then ["60","80"], so UPPER gives "80" and LOWER
        // gives "60". "80%" becomes ["80"], and both bounds give "80".
        String[] arr = str.replaceAll("%", "").split("-");

        // Only text made of dashes alone, such as "-", splits into no elements. In that case the
        // original string is returned.
        if (arr.length == 0) {
            return str;
        }

        switch (bounds) {
            case UPPER:
                return arr.length == 1 ? arr[0] : arr[1];
            case LOWER:
                return arr[0];
            default:
                return str;
        }
    }

    public void registerWatchForModifications() {
        // Repeat calls are no-ops while the key is valid. After unRegisterWatchForModifications
        // the cancelled key is invalid, so a new watch can be set up.
        if (watchKey != null && watchKey.isValid()) {
            // already registered
            return;
        }

        logger.fine("Register for configuration file modification");

        // A WatchService watches directories, not files. A modify event for any file in the config
        // directory therefore triggers a reload.
        final Path path = getConfigFilePath().getParent();
        try {
            watchService = path.getFileSystem().newWatchService();
            watchKey = path.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY);
        } catch (IOException ioe) {
            logger.log(Level.WARNING, "Failed to register for change events on path: " + path + ", caught: " + ioe);
        }
    }

    public void unRegisterWatchForModifications() {
        if (watchKey != null) {
            logger.fine("Unregister for configuration file modification");
            watchKey.cancel();
            try {
                watchService.close();
            } catch (IOException ioe) {
                logger.log(Level.WARNING, "Failed to close the watch service, caught: " + ioe);
            }
        }
    }

    private void checkForModifications() {
        if (watchKey != null && watchKey.isValid()) {
            // pollEvents drains the pending events, so each change causes one reload. reset
            // returns the key to the ready state so later edits keep being reported.
            if (!watchKey.pollEvents().isEmpty()) {
                logger.config("Configuration properties file modified, reloading");
                // The same Properties object is refilled, not replaced. Because loadProperties
                // starts from fresh defaults, keys deleted from the file fall back to 80%.
                properties.clear();
                properties.putAll(loadProperties());
                watchKey.reset();
            }
        }
    }
}
