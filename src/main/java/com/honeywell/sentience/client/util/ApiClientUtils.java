/*
 * Static helpers for reaching the platform's APIs: getting an OAuth token through adal4j with
 * client credentials, authenticating a device through a two-step RPK challenge exchange, and
 * building a Gson configured for the tenant API client. In the device flow the server hands out a
 * challenge, RpkChallengeClient signs it with the device private key, and the signed response is
 * posted back in exchange for an Identity. The only state shared between calls is the thread pool
 * handed to each AuthenticationContext.
 */
package com.honeywell.sentience.client.util;

import com.google.common.base.Throwables;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.honeywell.sentience.client.model.ApiObjectWrapper;
import com.honeywell.sentience.global.iot.ApiClient;
import com.honeywell.sentience.global.iot.ApiException;
import com.honeywell.sentience.global.iot.apiclient.RpkChallengeApi;
import com.honeywell.sentience.global.iot.apiclient.models.Identity;
import com.honeywell.sentience.global.iot.apiclient.models.RpkChallenge;
import com.honeywell.sentience.global.iot.apiclient.models.RpkChallengeResponse;
import com.honeywell.sentience.global.iot.apiclient.models.SystemDetails;
import com.honeywell.sentience.tenant.iot.FlexDateAdapter;
import com.honeywell.sentience.tenant.iot.FlexDateTimeTypeAdapter;
import com.honeywell.sentience.tenant.iot.FlexLocalDateTypeAdapter;
import com.microsoft.aad.adal4j.AuthenticationContext;
import com.microsoft.aad.adal4j.AuthenticationResult;
import com.microsoft.aad.adal4j.ClientCredential;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public abstract class ApiClientUtils {
	/**
	 * A cached pool shared by every AuthenticationContext this class creates, which reclaims idle
	 * threads on its own.
	 */
	private static final ExecutorService threadPool = Executors.newCachedThreadPool();

	public static AuthenticationResult authenticate(String authTokenEndpoint, String resource, String clientId, String clientSecret) {
		try
		{
			// Turns off authority validation (the second argument is false) and lets the shared
			// pool run the token request.
			AuthenticationContext context = new AuthenticationContext(authTokenEndpoint, false, threadPool);
			ClientCredential clientCredential = new ClientCredential(clientId, clientSecret);
			Future<AuthenticationResult> future = context.acquireToken(resource, clientCredential, null);
			// Blocks until the token arrives, since the null callback means the result can only be
			// read from this future.
			return future.get();
		} catch(Exception e)
		{
			// Rethrows unchecked exceptions as they are and wraps checked ones in a
			// RuntimeException, including the ExecutionException that carries a token failure.
			throw Throwables.propagate(e);
		}
	}
	
	public static Identity authenticateDevice(String systemAuthenticationEndpoint, String deviceId, String deviceType, String devicePrivateKey) throws ApiException {
		ApiClient apiClient = new ApiClient();
		apiClient.setBasePath(systemAuthenticationEndpoint);
		
		RpkChallengeApi rpkChallengeApi = new RpkChallengeApi(apiClient);

		SystemDetails systemDetails = new SystemDetails();
		systemDetails.systemId(deviceId);
		systemDetails.setSystemType(deviceType);

		// First round trip: the challenge string must Base64-decode to exactly 32 bytes, otherwise
		// GenerateChallengeResponse throws IllegalArgumentException.
		RpkChallenge requestChallenge = rpkChallengeApi.rpkChallengeRequestChallenge(systemDetails);

		RpkChallengeClient rpkChallengeClient = new RpkChallengeClient(devicePrivateKey);
		RpkChallengeClientResponse rpkChallengeClientResponse = rpkChallengeClient.GenerateChallengeResponse(requestChallenge.getChallengeString());

		RpkChallengeResponse rpkChallengeResponse = new RpkChallengeResponse();
		rpkChallengeResponse.setSystemId(deviceId);
		rpkChallengeResponse.setSystemType(deviceType);
		rpkChallengeResponse.setClientRandom(rpkChallengeClientResponse.getClientRandom());
		rpkChallengeResponse.setClientRandomSignature(rpkChallengeClientResponse.getClientRandomSignature());

		// Second round trip: the returned Identity is the outcome, and an ApiException from either
		// call reaches the caller.
		return rpkChallengeApi.rpkChallengeChallengeResponse(rpkChallengeResponse);
	}

	public static Gson buildGsonForTenantApiClient(com.honeywell.sentience.tenant.iot.ApiClient apiClient) {
		// ApiObjectWrapper values serialize as their bare payload, and only the Date adapter needs
		// the API client.
		return new GsonBuilder()
				  .registerTypeAdapter(ApiObjectWrapper.class, new ApiObjectWrapperSerializer())
				  .registerTypeAdapter(Date.class, new FlexDateAdapter(apiClient))
				  .registerTypeAdapter(DateTime.class, new FlexDateTimeTypeAdapter())
				  .registerTypeAdapter(LocalDate.class, new FlexLocalDateTypeAdapter())
				  .create();
	}
}
