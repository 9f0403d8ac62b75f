/*
 * Makes the server reject every issued token through CloudStandIn.expireTokens(), then calls
 * again. It does this for a global API client, a device registration client and a tenant client,
 * once synchronously and once asynchronously, and each call must still succeed. Outcome implements
 * both generated ApiCallback interfaces, so one collector serves both global and tenant clients.
 * The last test changes the key the server accepts so that re-authentication itself fails, and
 * checks that the caller sees a single 401 in both call forms.
 */
package com.honeywell.sentience.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.honeywell.sentience.global.iot.ApiException;
import com.honeywell.sentience.global.iot.apiclient.ServiceDetailsApi;
import com.honeywell.sentience.global.iot.apiclient.SystemRegistrationApiApi;
import com.honeywell.sentience.global.iot.apiclient.models.ServiceDetails;
import com.honeywell.sentience.global.iot.apiclient.models.WebApiSystemConnectionDetailResponse;
import com.honeywell.sentience.tenant.iot.apiclient.SystemPointsApi;
import com.honeywell.sentience.tenant.iot.apiclient.models.SystemPoint;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.CloudStandIn;

/**
 * Each client, once the stand-in's tokens have expired, authenticates again and replays the call.
 */
public class ReauthenticationTest {
    private static CloudStandIn standIn;

    /**
     * Collects what an asynchronous call reports: its result or its exception.
     */
    static class Outcome<T> implements com.honeywell.sentience.global.iot.ApiCallback<T>, com.honeywell.sentience.tenant.iot.ApiCallback<T> {
        /**
         * Results and exceptions share one queue, and the tests tell them apart with instanceof.
         */
        final BlockingQueue<Object> reports = new LinkedBlockingQueue<>();

        @Override
        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
            reports.add(e);
        }

        @Override
        public void onFailure(com.honeywell.sentience.tenant.iot.ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
            reports.add(e);
        }

        @Override
        public void onSuccess(T result, int statusCode, Map<String, List<String>> responseHeaders) {
            reports.add(result);
        }

        @Override
        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
        }

        @Override
        public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
        }

        /**
         * Returns null when nothing arrives within 60 seconds.
         */
        Object next() throws InterruptedException {
            return reports.poll(60, TimeUnit.SECONDS);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        standIn = CloudApiTest.startStandIn();
    }

    @AfterClass
    public static void stop() {
        standIn.stop();
    }

    @Test
    public void globalApiClientReplaysWithNewToken() throws Exception {
        SentienceIotClientFactory factory = CloudApiTest.factoryFor(standIn);
        // create is used rather than getOrCreate, so each test starts with a fresh client and
        // token.
        ServiceDetailsApi api = factory.createGlobalApiClient(ServiceDetailsApi.class);
        // Expiring after the client exists means the next call first meets a rejected token and
        // must authenticate again and replay.
        standIn.expireTokens();
        assertEquals("tenant-SystemCommand", api.serviceDetailsGetServiceDetails(factory.getSystemGuid(), "SystemCommand").getActiveDirectoryResourceId());

        // Tokens expire again, so the asynchronous path meets a rejected token too rather than
        // reusing the one just obtained.
        standIn.expireTokens();
        Outcome<ServiceDetails> outcome = new Outcome<>();
        api.serviceDetailsGetServiceDetailsAsync(factory.getSystemGuid(), "SystemCommand", outcome);
        Object report = outcome.next();
        // A ServiceDetails report means onSuccess ran; an exception in the queue would fail here.
        assertTrue(String.valueOf(report), report instanceof ServiceDetails);
    }

    @Test
    public void deviceGlobalApiClientReplaysWithNewToken() throws Exception {
        SystemRegistrationApiApi api = CloudApiTest.factoryFor(standIn).createDeviceGlobalApiClient(SystemRegistrationApiApi.class);
        standIn.expireTokens();
        assertEquals("IotHub2", api.systemRegistrationApiRegister().get(0).getServerType());

        standIn.expireTokens();
        Outcome<List<WebApiSystemConnectionDetailResponse>> outcome = new Outcome<>();
        api.systemRegistrationApiRegisterAsync(outcome);
        Object report = outcome.next();
        assertTrue(String.valueOf(report), report instanceof List);
    }

    @Test
    public void tenantApiClientReplaysWithNewToken() throws Exception {
        SentienceIotClientFactory factory = CloudApiTest.factoryFor(standIn);
        SystemPointsApi api = factory.createTenantApiClient(SystemPointsApi.class);
        standIn.expireTokens();
        // No assertion is needed: the call must simply return without throwing.
        api.systemPointsGetPoints(factory.getSystemGuid());

        standIn.expireTokens();
        Outcome<List<SystemPoint>> outcome = new Outcome<>();
        api.systemPointsGetPointsAsync(factory.getSystemGuid(), outcome);
        Object report = outcome.next();
        assertTrue(String.valueOf(report), report instanceof List);
    }

    @Test
    public void failedReauthenticationReachesCallerOnce() throws Exception {
        SystemRegistrationApiApi api = CloudApiTest.factoryFor(standIn).createDeviceGlobalApiClient(SystemRegistrationApiApi.class);
        // The original key is kept for the finally block, because the settings object is shared
        // with the other tests in this class.
        String deviceKey = standIn.getSettings().getProperty("deviceKey");
        // The server now expects a different key while the client still signs with the old one, so
        // its re-authentication is refused.
        standIn.getSettings().setProperty("deviceKey", DeviceKeyTest.keyBlob(DeviceKeyTest.newKeyPair()));
        try {
            // Expiring the current token forces the client to re-authenticate, which now fails.
            standIn.expireTokens();
            try {
                api.systemRegistrationApiRegister();
                fail("re-authentication with a key no longer accepted must fail");
            } catch (ApiException e) {
                assertEquals(401, e.getCode());
            }

            Outcome<List<WebApiSystemConnectionDetailResponse>> outcome = new Outcome<>();
            api.systemRegistrationApiRegisterAsync(outcome);
            // The first report must be the 401 exception, not a result.
            assertEquals(401, ((ApiException) outcome.next()).getCode());
            // No further report is queued by then, so the failure reached the callback once.
            assertTrue(outcome.reports.isEmpty());
        } finally {
            standIn.getSettings().setProperty("deviceKey", deviceKey);
        }
    }
}
