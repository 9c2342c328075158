/*
 * Stand-in for the manager's generated REST client configuration, which can't be had here.
 */
package com.mileren.rest.client.java.invoker;

public class Configuration {

    private static final ApiClient defaultApiClient = new ApiClient();

    public static ApiClient getDefaultApiClient() {
        return defaultApiClient;
    }
}
