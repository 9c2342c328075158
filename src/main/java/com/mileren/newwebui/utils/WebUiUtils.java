/*
 * Static helpers with no state except one shared formatter. The "0.##" pattern keeps at most two
 * decimals, drops trailing zeros and rounds half-even, which is DecimalFormat's default: 0.5 gives
 * "0.5", 2.0 gives "2" and 0.125 gives "0.12".
 */
package com.mileren.newwebui.utils;

import com.mileren.rest.client.java.model.ProcessingUnitInstanceUtilization;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class WebUiUtils {

    /**
     * Rounds to two decimals. The symbols are fixed, so Double.parseDouble reads the text back
     * whatever the machine's locale.
     */
    public static final DecimalFormat decimalFormatter = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT));

    /**
     * The instance's id as the metrics tables hold it in PU_INSTANCE_ID: the part of the REST id
     * after its last '~'. For example "my-pu~2_1" gives "2_1", partition 2, backup 1.
     */
    public static String createHsqlDbInstanceId(ProcessingUnitInstanceUtilization instance) {
        String id = instance.getId();
        // If the id has no '~', lastIndexOf gives -1 and the whole id is returned; a null id
        // throws NullPointerException.
        return id.substring(id.lastIndexOf('~') + 1);
    }
}
