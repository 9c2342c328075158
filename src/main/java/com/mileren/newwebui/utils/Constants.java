/*
 * Holds two shared enums; Severity is declared from OK to SEVERE, so its ordinal() grows as a
 * state gets worse.
 */
package com.mileren.newwebui.utils;

public class Constants {

    /**
     * State of a service, sent in lower case as its severity.
     */
    public enum Severity {
        OK,
        WARNING,
        SEVERE
    }

    /**
     * How a metric's VALUE column is read: as a long or as a double.
     */
    public enum ValueType {
        LONG_VALUE,
        DOUBLE_VALUE
    }
}
