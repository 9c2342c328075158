/*
 * Stand-in for the grid platform's SystemBoot, which can't be had here: only the shutdown hook
 * that this project calls.
 */
package com.mileren.start;

public class SystemBoot {

    public static void addShutdownHook(Thread thread) {
        Runtime.getRuntime().addShutdownHook(thread);
    }
}
