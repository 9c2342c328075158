/*
 * Checks that ThresholdSettings reads thresholds.properties from config/ui under the directory
 * named by the com.mileren.home system property, that file values win over the built-in defaults,
 * and that the file is re-read after it changes. get looks a key up and can take a fallback key,
 * and parse takes the lower or upper number from a value such as "60-70%". The watch is registered
 * before the file is rewritten so that the edit is picked up, and it is unregistered at the end.
 */
package com.mileren.newwebui.config;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ThresholdSettingsTest {

    @Test
    void takesTheFileOverTheDefaultsAndReloadsItWhenItChanges() throws Exception {
        Path home = Files.createTempDirectory("ui-home");
        Path file = Files.createDirectories(home.resolve("config/ui")).resolve("thresholds.properties");
        Files.writeString(file, "stateful.cpu=60-70%\nmy-pu.ram=50%\n");
        // Set before loadProperties so that the load finds the temporary file rather than another
        // home.
        System.setProperty("com.mileren.home", home.toString());

        ThresholdSettings settings = new ThresholdSettings(ThresholdSettings.loadProperties());
        settings.registerWatchForModifications();
        // "60-70%" gives 70 as the upper bound and 60 as the lower, without the percent sign.
        assertEquals("70", settings.parse(settings.get("stateful.cpu"), ThresholdSettings.Bounds.UPPER));
        assertEquals("60", settings.parse(settings.get("stateful.cpu"), ThresholdSettings.Bounds.LOWER));
        // stateless.cpu is not in the file, so this 80 comes from the defaults.
        assertEquals("80", settings.parse(settings.get("stateless.cpu"), ThresholdSettings.Bounds.UPPER));
        // The service's own key comes before its type's.
        assertEquals("50%", settings.get("my-pu.ram", "stateful.ram"));
        assertEquals("80%", settings.get("other-pu.ram", "stateful.ram"));
        // stateless.redolog has no value anywhere, so parse yields null instead of a number.
        assertNull(settings.parse(settings.get("stateless.redolog"), ThresholdSettings.Bounds.UPPER));

        // The new file drops my-pu.ram, so after the reload that lookup falls back to
        // stateful.ram's 80%.
        Files.writeString(file, "stateful.cpu=90%\n");
        long deadline = System.currentTimeMillis() + 10000;
        // The reload happens on the watch, not on this thread, so this polls every 100 ms for up
        // to 10 seconds.
        while (!"90%".equals(settings.get("stateful.cpu")) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals("90%", settings.get("stateful.cpu"));
        assertEquals("80%", settings.get("my-pu.ram", "stateful.ram"));
        settings.unRegisterWatchForModifications();
    }
}
