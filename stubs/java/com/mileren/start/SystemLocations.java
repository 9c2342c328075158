/*
 * Stand-in for the grid platform's SystemLocations, which can't be had here. The home folder is
 * the system property com.mileren.home, by default the working directory; config and work
 * folders lie under it.
 */
package com.mileren.start;

import java.nio.file.Path;
import java.nio.file.Paths;

public class SystemLocations {

    private static final SystemLocations instance = new SystemLocations();

    private final Path home = Paths.get(System.getProperty("com.mileren.home", System.getProperty("user.dir"))).toAbsolutePath();

    public static SystemLocations singleton() {
        return instance;
    }

    public Path config(String name) {
        return home.resolve("config").resolve(name);
    }

    public Path work(String name) {
        return home.resolve("work").resolve(name);
    }
}
