/*
 * Stand-in for the manager's generated REST client, which can't be had here: GET /info.
 */
package com.mileren.rest.client.java.api;

import com.mileren.rest.client.java.invoker.ApiClient;
import com.mileren.rest.client.java.invoker.ApiException;
import com.mileren.rest.client.java.model.EnvironmentInfo;

public class InformationApi {

    private final ApiClient apiClient;

    public InformationApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public EnvironmentInfo infoGet() throws ApiException {
        return apiClient.<EnvironmentInfo>get(EnvironmentInfo.class, "info").getData();
    }
}
