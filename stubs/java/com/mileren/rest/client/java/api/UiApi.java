/*
 * Stand-in for the manager's generated REST client, which can't be had here: the UI's GETs of
 * services, spaces, and a service's instances and hosts.
 */
package com.mileren.rest.client.java.api;

import com.google.gson.reflect.TypeToken;
import com.mileren.rest.client.java.invoker.ApiClient;
import com.mileren.rest.client.java.invoker.ApiException;
import com.mileren.rest.client.java.invoker.ApiResponse;
import com.mileren.rest.client.java.model.ExtendedProcessingUnit;
import com.mileren.rest.client.java.model.ProcessingUnitHostUtilization;
import com.mileren.rest.client.java.model.ProcessingUnitInstanceUtilization;
import com.mileren.rest.client.java.model.SpaceUtilization;

import java.util.List;

public class UiApi {

    private final ApiClient apiClient;

    public UiApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public ApiResponse<List<ExtendedProcessingUnit>> servicesGetWithHttpInfo() throws ApiException {
        return apiClient.get(new TypeToken<List<ExtendedProcessingUnit>>() {}.getType(), "services");
    }

    public ApiResponse<List<SpaceUtilization>> spacesUtilizationGetWithHttpInfo() throws ApiException {
        return apiClient.get(new TypeToken<List<SpaceUtilization>>() {}.getType(), "spaces", "utilization");
    }

    public ApiResponse<List<ProcessingUnitInstanceUtilization>> pusIdInstancesUtilizationGetWithHttpInfo(String id) throws ApiException {
        return apiClient.get(new TypeToken<List<ProcessingUnitInstanceUtilization>>() {}.getType(), "pus", id, "instances", "utilization");
    }

    public ApiResponse<List<ProcessingUnitHostUtilization>> pusIdHostUtilizationGetWithHttpInfo(String id) throws ApiException {
        return apiClient.get(new TypeToken<List<ProcessingUnitHostUtilization>>() {}.getType(), "pus", id, "host-utilization");
    }
}
