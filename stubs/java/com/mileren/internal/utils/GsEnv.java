/*
 * Stand-in for the grid platform's GsEnv, which can't be had here: a setting is the system
 * property of that name, else the caller's default.
 */
package com.mileren.internal.utils;

public class GsEnv {

    public static Property property(String key) {
        return new Property(key);
    }

    public static IntProperty propertyInt(String key) {
        return new IntProperty(key);
    }

    public static class Property {
        private final String key;

        Property(String key) {
            this.key = key;
        }

        public String get(String defaultValue) {
            return System.getProperty(key, defaultValue);
        }
    }

    public static class IntProperty {
        private final String key;

        IntProperty(String key) {
            this.key = key;
        }

        public int get(int defaultValue) {
            return Integer.getInteger(key, defaultValue);
        }
    }
}
