/*
 * Stand-in for the manager's generated REST client, which can't be had here: GET requests through
 * OkHttp, their JSON bodies decoded with Gson.
 */
package com.mileren.rest.client.java.invoker;

import com.google.gson.Gson;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.logging.Logger;

public class ApiClient {
    private static final Logger _logger = Logger.getLogger(ApiClient.class.getName());

    private final OkHttpClient httpClient = new OkHttpClient();
    private final Gson gson = new Gson();
    private String basePath;
    private boolean debugging;

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    public void setDebugging(boolean debugging) {
        this.debugging = debugging;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    /**
     * GETs the base path followed by the given path segments, each encoded, and decodes the body
     * as the given type. A non-2xx answer throws with its status; no answer throws with code 0.
     */
    public <T> ApiResponse<T> get(Type returnType, String... pathSegments) throws ApiException {
        HttpUrl.Builder url = HttpUrl.parse(basePath).newBuilder();
        for (String pathSegment : pathSegments) {
            url.addPathSegment(pathSegment);
        }
        Request request = new Request.Builder().url(url.build()).get().build();
        if (debugging) {
            _logger.info("Request: " + request.method() + " " + request.urlString());
        }
        try {
            Response response = httpClient.newCall(request).execute();
            String body = response.body().string();
            if (debugging) {
                _logger.info("Response: " + response.code() + " " + body);
            }
            if (!response.isSuccessful()) {
                throw new ApiException(response.code(), response.message() + " " + request.urlString());
            }
            return new ApiResponse<>(response.code(), gson.fromJson(body, returnType));
        } catch (IOException | RuntimeException e) {
            throw new ApiException(e);
        }
    }
}
