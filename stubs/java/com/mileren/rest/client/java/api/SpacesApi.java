/*
 * Stand-in for the manager's generated REST client, which can't be had here: GET of a space's
 * instances.
 */
package com.mileren.rest.client.java.api;

import com.google.gson.reflect.TypeToken;
import com.mileren.rest.client.java.invoker.ApiClient;
import com.mileren.rest.client.java.invoker.ApiException;
import com.mileren.rest.client.java.invoker.ApiResponse;
import com.mileren.rest.client.java.model.SpaceInstance;

import java.util.List;

public class SpacesApi {

    private final ApiClient apiClient;

    public SpacesApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public ApiResponse<List<SpaceInstance>> spacesIdInstancesGetWithHttpInfo(String id) throws ApiException {
        return apiClient.get(new TypeToken<List<SpaceInstance>>() {}.getType(), "spaces", id, "instances");
    }
}
