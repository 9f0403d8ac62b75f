package com.honeywell.sentience.client;

import com.honeywell.sentience.client.util.ApiClientUtils;
import com.honeywell.sentience.global.iot.ApiCallback;
import com.honeywell.sentience.global.iot.ApiClient;
import com.honeywell.sentience.global.iot.ApiException;
import com.honeywell.sentience.global.iot.ApiResponse;
import com.honeywell.sentience.global.iot.apiclient.models.Identity;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.CallAccessor;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Global API client that authenticates as a device. On a 401 response it authenticates again once
 * and replays the original request.
 */
public class DeviceGlobalApiClient extends ApiClient {

    private static final Logger logger = LoggerFactory.getLogger(DeviceGlobalApiClient.class);

    private String systemAuthEndpoint;
    private String deviceId;
    private String deviceType;
    private String devicePrivateKey;
    private String globalApiEndpoint;

    /**
     * The 60-second read timeout is set here so that both constructors get it, because the other
     * constructor calls this() first.
     */
    protected DeviceGlobalApiClient() {
        // increase readTimeout of the http client
        getHttpClient().setReadTimeout(60, TimeUnit.SECONDS);
    }

    protected DeviceGlobalApiClient(String systemAuthEndpoint, String deviceId, String deviceType, String devicePrivateKey, String globalApiEndpoint) throws ApiException {
        this();
        this.systemAuthEndpoint = systemAuthEndpoint;
        this.deviceId = deviceId;
        this.deviceType = deviceType;
        this.devicePrivateKey = devicePrivateKey;
        this.globalApiEndpoint = globalApiEndpoint;
        // Authentication happens during construction, so creating the client fails with
        // ApiException if the device cannot authenticate.
        authenticate();
    }

    /**
     * Sets the base path and the bearer Authorization header from a newly issued device identity
     * token. It runs at construction and again after every 401.
     */
    protected void authenticate() throws ApiException {
        Identity identity = ApiClientUtils.authenticateDevice(systemAuthEndpoint, deviceId, deviceType, devicePrivateKey);
        setBasePath(globalApiEndpoint);
        addDefaultHeader("Authorization", "Bearer " + identity.getIdentityJwt());
    }

    /**
     * Invoke API by sending HTTP request with a given options.
     *
     * @param <T>        The return type corresponding to (same with) returnType
     * @param call       Call
     * @param returnType The return type used to deserialize HTTP response body
     * @return ApiResponse&lt;T&gt;: The response data
     * @throws com.honeywell.sentience.global.iot.ApiException If fail to execute the call
     */
    @Override
    public <T> ApiResponse<T> execute(Call call, Type returnType) throws ApiException {
        try {
            return super.execute(call, returnType);
        } catch (ApiException e) {
            // Only a 401 leads to re-authentication. Any other error is rethrown unchanged.
            if (e.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                logger.debug("Re-authenticate for device {}", deviceId);
                authenticate();
                // An OkHttp Call can run only once, so the original request is wrapped in a new
                // call. The retry happens once, and a second 401 reaches the caller.
                Request.Builder replay = CallAccessor.getOriginalRequest(call).newBuilder();
                processHeaderParams(Collections.<String, String>emptyMap(), replay);
                return super.execute(getHttpClient().newCall(replay.build()), returnType);
            } else {
                throw e;
            }
        }
    }

    /**
     * Invoke API by sending HTTP request with a given options asynchronously.
     *
     * @param <T>        The return type corresponding to (same with) returnType
     * @param call       Call
     * @param returnType The return type used to deserialize HTTP response body
     * @param callback   ApiCallback&lt;T&gt;: ApiCallback&lt;T&gt; to be called when the API
     *                   call finishes
     */
    @Override
    public <T> void executeAsync(Call call, final Type returnType, final ApiCallback<T> callback) {
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A transport failure has no HTTP response, so the callback gets code 0 and null
                // headers.
                callback.onFailure(new ApiException(e), 0, null);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                T result;
                try {
                    result = (T) handleResponse(response, returnType);
                } catch (ApiException e) {
                    if (e.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        logger.debug("Re-authenticate for device {}", deviceId);
                        try {
                            authenticate();
                        } catch (ApiException authException) {
                            // If re-authentication fails, the callback gets the authentication
                            // error's code and headers, and the request is not replayed.
                            callback.onFailure(new ApiException(authException.getMessage(), authException, authException.getCode(), authException.getResponseHeaders(), authException.getResponseBody()), authException.getCode(), authException.getResponseHeaders());
                            return;
                        }
                        // The replay goes through the base executeAsync, not this override, so a
                        // second 401 goes to the callback and is not retried again.
                        Request.Builder replay = CallAccessor.getOriginalRequest(call).newBuilder();
                        processHeaderParams(Collections.<String, String>emptyMap(), replay);
                        DeviceGlobalApiClient.super.executeAsync(getHttpClient().newCall(replay.build()), returnType, callback);
                    } else {
                        callback.onFailure(e, response.code(), response.headers().toMultimap());
                    }
                    // Returning here keeps onSuccess from also being called after a failure or a
                    // replay.
                    return;
                }
                callback.onSuccess(result, response.code(), response.headers().toMultimap());
            }
        });
    }
}
