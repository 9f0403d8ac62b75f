/*
 * Extends the generated tenant API client so that each instance authenticates against one tenant
 * service and recovers from expired tokens. The full constructor calls authenticate, which uses a
 * global client to look up the service's URL and directory resource id. It then obtains a token
 * for that resource and installs the URL as the base path and the token as a default Authorization
 * header. Both synchronous and asynchronous execution catch a 401 response, run authenticate again
 * and replay the original request once with the refreshed headers.
 */
package com.honeywell.sentience.client;

import com.honeywell.sentience.client.util.ApiClientUtils;
import com.honeywell.sentience.global.iot.ApiException;
import com.honeywell.sentience.global.iot.apiclient.ServiceDetailsApi;
import com.honeywell.sentience.global.iot.apiclient.models.ServiceDetails;
import com.honeywell.sentience.tenant.iot.ApiCallback;
import com.honeywell.sentience.tenant.iot.ApiClient;
import com.honeywell.sentience.tenant.iot.ApiResponse;
import com.microsoft.aad.adal4j.AuthenticationResult;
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

public class TenantApiClient extends ApiClient {
    private final static Logger logger = LoggerFactory.getLogger(TenantApiClient.class);

    private String authTokenEndpoint;
    private String authResource;
    private String clientId;
    private String clientSecret;
    private String globalApiEndpoint;
    private String systemGuid;
    private String apiServiceId;

    /**
     * Installs a Gson built for this client and raises the HTTP read timeout to 60 seconds. It
     * leaves the base path and credentials untouched.
     */
    public TenantApiClient() {
        getJSON().setGson(ApiClientUtils.buildGsonForTenantApiClient(this));

        // Increase default read timeout
        getHttpClient().setReadTimeout(60L, TimeUnit.SECONDS);
    }

    /**
     * Stores the credentials before calling authenticate, because authenticate reads these fields.
     * A failed lookup or token request makes construction throw ApiException.
     */
    public TenantApiClient(String authTokenEndpoint, String authResource, String clientId, String clientSecret, String globalApiEndpoint, String systemGuid, String apiServiceId) throws ApiException {
        this();

        this.authTokenEndpoint = authTokenEndpoint;
        this.authResource = authResource;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.globalApiEndpoint = globalApiEndpoint;
        this.systemGuid = systemGuid;
        this.apiServiceId = apiServiceId;

        authenticate();
    }

    /**
     * Runs again after every 401. Each run builds a new GlobalApiClient that authenticates with
     * authResource, then fetches the service details for systemGuid and apiServiceId.
     */
    protected void authenticate() throws ApiException {
        // Look up the service, then authenticate against its resource
        ServiceDetailsApi serviceDetailsApi = new ServiceDetailsApi(new GlobalApiClient(authTokenEndpoint, authResource, clientId, clientSecret, globalApiEndpoint));
        ServiceDetails serviceDetails = serviceDetailsApi.serviceDetailsGetServiceDetails(systemGuid, apiServiceId);

        AuthenticationResult authResult = ApiClientUtils.authenticate(authTokenEndpoint, serviceDetails.getActiveDirectoryResourceId(), clientId, clientSecret);

        // use the service's own url as the base path
        setBasePath(serviceDetails.getUrl());
        // Each call replaces the earlier Authorization value, and the replays in execute and
        // executeAsync rely on this.
        addDefaultHeader("Authorization", "Bearer " + authResult.getAccessToken());
    }

    @Override
    public <T> ApiResponse<T> execute(Call call, Type returnType) throws com.honeywell.sentience.tenant.iot.ApiException {
        try {
            return super.execute(call, returnType);
        }
        catch (com.honeywell.sentience.tenant.iot.ApiException e) {
            // Only a 401 triggers re-authentication; every other error code is rethrown unchanged.
            if (e.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                logger.debug("Re-authenticate for system {}", systemGuid);
                try {
                    authenticate();
                }
                catch (ApiException ae) {
                    // Converts the global-package ApiException from authenticate into the
                    // tenant-package type this method declares, keeping its code and response
                    // headers.
                    throw new com.honeywell.sentience.tenant.iot.ApiException("Failed to re-authenticate for system " + systemGuid + ": " + ae.getMessage(), ae, ae.getCode(), ae.getResponseHeaders());
                }
                // Rebuilds the request that the failed call sent. processHeaderParams with an
                // empty map then reapplies the default headers, which now hold the new bearer
                // token.
                Request.Builder replay = CallAccessor.getOriginalRequest(call).newBuilder();
                processHeaderParams(Collections.<String, String>emptyMap(), replay);
                // The replay goes straight to super.execute, so a second 401 is thrown to the
                // caller instead of looping.
                return super.execute(getHttpClient().newCall(replay.build()), returnType);
            }
            else {
                throw e;
            }
        }
    }

    @Override
    public <T> void executeAsync(Call call, Type returnType, ApiCallback<T> callback) {
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A transport failure has no HTTP response, so the callback receives status 0 and
                // null headers.
                callback.onFailure(new com.honeywell.sentience.tenant.iot.ApiException(e), 0, null);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                T result;
                try {
                    result = (T) handleResponse(response, returnType);
                } catch (com.honeywell.sentience.tenant.iot.ApiException e) {
                    if (e.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        logger.debug("Re-authenticate for client {}", clientId);
                        try {
                            authenticate();
                        }
                        catch (ApiException ae) {
                            // A re-authentication failure is reported with the authentication
                            // error's code and headers, not those of the original 401 response.
                            callback.onFailure(new com.honeywell.sentience.tenant.iot.ApiException(ae.getMessage(), ae, ae.getCode(), ae.getResponseHeaders(), ae.getResponseBody()), ae.getCode(), ae.getResponseHeaders());
                            return;
                        }

                        Request.Builder replay = CallAccessor.getOriginalRequest(call).newBuilder();
                        processHeaderParams(Collections.<String, String>emptyMap(), replay);
                        // The replay is handed to the base class's executeAsync rather than to
                        // this override, so this callback's re-authentication is not repeated for
                        // it.
                        TenantApiClient.super.executeAsync(getHttpClient().newCall(replay.build()), returnType, callback);
                        return;
                    }

                    callback.onFailure(e, response.code(), response.headers().toMultimap());
                    return;
                }

                callback.onSuccess(result, response.code(), response.headers().toMultimap());
            }
        });
    }

}
