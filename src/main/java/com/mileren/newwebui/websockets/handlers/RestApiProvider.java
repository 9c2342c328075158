/*
 * Wraps a generated REST client in static calls that fetch version, service, space and utilization
 * data for the web UI. One ApiClient is built when the class loads, configured from system
 * properties and pointed at the current manager's restui path, and three API objects share it. The
 * list methods return data only for status 200 and null otherwise. Every method logs an
 * ApiException through handleApiExceptionErrors and returns null, so callers must handle null.
 */
package com.mileren.newwebui.websockets.handlers;

import com.mileren.newwebui.utils.RestUtils;
import com.mileren.rest.client.java.api.InformationApi;
import com.mileren.rest.client.java.api.SpacesApi;
import com.mileren.rest.client.java.api.UiApi;
import com.mileren.rest.client.java.invoker.ApiClient;
import com.mileren.rest.client.java.invoker.ApiException;
import com.mileren.rest.client.java.invoker.ApiResponse;
import com.mileren.rest.client.java.invoker.Configuration;
import com.mileren.rest.client.java.model.EnvironmentInfo;
import com.mileren.rest.client.java.model.ExtendedProcessingUnit;
import com.mileren.rest.client.java.model.ProcessingUnitHostUtilization;
import com.mileren.rest.client.java.model.ProcessingUnitInstanceUtilization;
import com.mileren.rest.client.java.model.SpaceInstance;
import com.mileren.rest.client.java.model.SpaceUtilization;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RestApiProvider {

    /**
     * Must stay above apiClient: static initializers run in textual order and initRestClient logs
     * through _logger, which would still be null if declared later.
     */
    private static Logger _logger = Logger.getLogger(RestApiProvider.class.getName());

    /**
     * Runs once when the class loads; a non-numeric timeout property makes parseInt throw here,
     * which fails class initialization.
     */
    private static ApiClient apiClient = initRestClient() ;

    /**
     * Declared after apiClient so each API object receives the configured client rather than null.
     */
    private static UiApi uiApi = new UiApi(apiClient);
    private static InformationApi infoApi = new InformationApi(apiClient);
    private static SpacesApi spacesApi = new SpacesApi(apiClient);

    public static EnvironmentInfo getVersionFromRest(){

        // Stays null when infoGet throws; unlike the list methods, no status code is checked here.
        EnvironmentInfo environmentInfo = null ;

        try{

            environmentInfo = infoApi.infoGet();


        }catch (ApiException e){
            handleApiExceptionErrors("Error code: [" + e.getCode() + "] couldn't retrieve system version from REST", e);
        }

        return environmentInfo;

    }




    public static List<ExtendedProcessingUnit> getServicesFromRest(){

        ApiResponse<List<ExtendedProcessingUnit>> servicesApiRes = null;
        try {
            // The WithHttpInfo variant exposes the status code; any status other than 200,
            // including other 2xx codes, yields null.
            servicesApiRes = uiApi.servicesGetWithHttpInfo();

        }catch (ApiException e){
            handleApiExceptionErrors("Error code: [" + e.getCode() + "] couldn't retrieve all services from REST", e);
        }

        if(servicesApiRes != null){
            if(servicesApiRes.getStatusCode() == 200){
                return servicesApiRes.getData();
            }
        }
        return null;
    }

    public static List<SpaceUtilization> getSpacesUtilizationFromRest(){

        ApiResponse<List<SpaceUtilization>> spacesApiRes = null;
        try {
            spacesApiRes = uiApi.spacesUtilizationGetWithHttpInfo();

        }catch (ApiException e){
            handleApiExceptionErrors("Error code: [" + e.getCode() + "] couldn't retrieve all spaces from REST", e);

        }

        if(spacesApiRes != null){
            if(spacesApiRes.getStatusCode() == 200){
                return spacesApiRes.getData();
            }
        }

        return null;
    }

    public static List<ProcessingUnitInstanceUtilization> getServiceInstancesUtilizationFromRest(String serviceName){

        ApiResponse<List<ProcessingUnitInstanceUtilization>> apiResponse = null;


        try{

            // Only the REST call is timed, and the elapsed time is logged only when FINE is
            // enabled.
            long startTime = System.currentTimeMillis();

            apiResponse = uiApi.pusIdInstancesUtilizationGetWithHttpInfo(serviceName);

            if(_logger.isLoggable(Level.FINE)){
                _logger.fine("Retrieving service instances utilization info for service [" + serviceName + "] took "
                        + (System.currentTimeMillis() - startTime) + " ms.");
            }

        }catch (ApiException e){
            handleApiExceptionErrors("Error code: [" + e.getCode() + "] couldn't retrieve instances utilization info " +
                    "for service [" + serviceName + "]", e);
        }


        if(apiResponse != null){
            if(apiResponse.getStatusCode() == 200){
                return apiResponse.getData();
            }
        }

        return null;
    }


    public static List<SpaceInstance> getSpaceInstancesUtilizationFromRest(String spaceName){

        ApiResponse<List<SpaceInstance>> apiResponse = null;

        try {
            long startTime = System.currentTimeMillis();

            // Uses the spaces API rather than the UI API, returning the space's instance list for
            // status 200 and null otherwise.
            apiResponse = spacesApi.spacesIdInstancesGetWithHttpInfo(spaceName);

            if(_logger.isLoggable(Level.FINE)){
                _logger.fine("Retrieving space instances utilization info for service [" + spaceName + "] took "
                        + (System.currentTimeMillis() - startTime) + " ms.");
            }
        } catch (ApiException e) {

            handleApiExceptionErrors("Error code: [" + e.getCode() + "] couldn't retrieve space instances info for space [" +
                    spaceName + "]", e);

        }

        if(apiResponse != null){
            if(apiResponse.getStatusCode() == 200){
                return apiResponse.getData();
            }
        }

        return null;
    }


    public static List<ProcessingUnitHostUtilization> retrieveServiceHostUtilizationInfoByRest(
                                                                    String serviceName) {

        try {

            long startTime = System.currentTimeMillis() ;

            ApiResponse<List<ProcessingUnitHostUtilization>> response = uiApi.pusIdHostUtilizationGetWithHttpInfo(serviceName);

            if(_logger.isLoggable(Level.FINE)){
                _logger.fine("Retrieving of host utilization info for service [" + serviceName + "] took " +
                        (System.currentTimeMillis() - startTime) + " ms.");
            }

            // The status check sits inside the try here, but the outcome matches the other
            // methods: data for 200, null for other statuses or exceptions.
            if (response != null){
                if(response.getStatusCode() == 200){

                    return response.getData();
                }
            }

        }
        catch (ApiException e) {
            String msg = "ERROR CODE: [" + e.getCode() +
                    "] Failed to get host utilization info of service [" + serviceName + "]";

            handleApiExceptionErrors(msg, e);
        }

        return null;
    }



    private static ApiClient initRestClient(){

        ApiClient apiClient = Configuration.getDefaultApiClient();
        // getProperty with a default never returns null, so this branch always runs; the value is
        // in seconds, is applied to both read and connect timeouts, and a non-numeric value throws
        // NumberFormatException.
        String timeoutProperty = System.getProperty("com.gs.rest.client.http.timeout", String.valueOf(0)); // default 0
        if (timeoutProperty != null) {
            int timeout = Integer.parseInt(timeoutProperty);
            if(_logger.isLoggable(Level.FINE)){
                _logger.fine("Setting http client timeout:"+timeout+" seconds");
            }
            apiClient.getHttpClient().setReadTimeout(timeout, TimeUnit.SECONDS);
            apiClient.getHttpClient().setConnectTimeout(timeout, TimeUnit.SECONDS);
        }
        String debugProperty = System.getProperty("com.gs.rest.client.debug.enabled", String.valueOf(false));
        if (debugProperty != null) {
            // parseBoolean returns true only for "true" in any letter case; any other value turns
            // debugging off.
            boolean isDebugEnabled = Boolean.parseBoolean(debugProperty);
            if(_logger.isLoggable(Level.FINE)) {
                _logger.fine("Setting client debugging enabled: " + isDebugEnabled);
            }
            apiClient.setDebugging(isDebugEnabled);
        }

        // The base path comes from the current manager server known to SystemInfo at class load
        // and is not refreshed afterwards.
        String restBasePath = RestUtils.getCurrRestBasePath();
        _logger.info("REST base path:" + restBasePath);
        apiClient.setBasePath(restBasePath);

        return apiClient;
    }




    private static void  handleApiExceptionErrors(String msg, ApiException e){
        // Codes of 500 and above are logged as SEVERE and every lower code, such as 4xx, as
        // WARNING, both with the exception's stack trace.
        if (e.getCode() >= 500) {
            if (_logger.isLoggable(Level.SEVERE)) {
                _logger.log(Level.SEVERE, msg, e);
            }
        } else {
            if(_logger.isLoggable(Level.WARNING)){
                _logger.log(Level.WARNING, msg, e);
            }
        }
    }
}
