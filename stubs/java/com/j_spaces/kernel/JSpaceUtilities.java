/*
 * Stand-in for the grid platform's JSpaceUtilities, which can't be had here: null-safe equality.
 */
package com.j_spaces.kernel;

import java.util.Objects;

public class JSpaceUtilities {

    public static boolean isObjectEquals(Object o1, Object o2) {
        return Objects.equals(o1, o2);
    }
}
