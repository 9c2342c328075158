/*
 * Builds the restui base URL by appending "/restui" to the admin REST URL of the current manager
 * server, as reported by the SystemInfo singleton.
 */
package com.mileren.newwebui.utils;

import com.mileren.start.SystemInfo;
import com.mileren.start.manager.XapManagerConfig;

public class RestUtils {



    public static String getCurrRestBasePath(){

        XapManagerConfig xapManagerConfig = SystemInfo.singleton().getManagerClusterInfo().getCurrServer();

        StringBuilder sb = new StringBuilder();
        //Admin rest service port default is 8090
        sb.append(xapManagerConfig.getAdminRestUrl(String.valueOf(8090)));

        sb.append("/restui");

        return sb.toString();
    }

}
