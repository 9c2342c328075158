/*
 * Stand-in for the grid platform's SystemTime, which can't be had here: the current time in ms.
 */
package com.mileren.time;

public class SystemTime {

    public static long timeMillis() {
        return System.currentTimeMillis();
    }
}
