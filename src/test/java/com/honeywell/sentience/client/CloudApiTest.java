/*
 * Tests the factory's three kinds of API clients against one CloudStandIn HTTP server started for
 * the class. It covers a global API called with the application's credentials, the registration
 * API called as the device, and two tenant APIs. Each test also checks one wrong credential: a bad
 * client secret and a device key the server does not hold. startStandIn and factoryFor are reused
 * by the messaging and re-authentication tests, so all of them point their factories at a server
 * built the same way.
 */
package com.honeywell.sentience.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.honeywell.sentience.client.model.ApiObjectWrapper;
import com.honeywell.sentience.global.iot.ApiException;
import com.honeywell.sentience.global.iot.apiclient.ServiceDetailsApi;
import com.honeywell.sentience.global.iot.apiclient.SystemRegistrationApiApi;
import com.honeywell.sentience.global.iot.apiclient.models.ServiceDetails;
import com.honeywell.sentience.global.iot.apiclient.models.WebApiSystemConnectionDetailResponse;
import com.honeywell.sentience.tenant.iot.apiclient.SystemCommandApi;
import com.honeywell.sentience.tenant.iot.apiclient.SystemPointsApi;
import com.honeywell.sentience.tenant.iot.apiclient.models.SystemPoint;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.CloudStandIn;

public class CloudApiTest {
    /**
     * Shared by every test in the class, so the tenant state one test writes is seen by the
     * others.
     */
    private static CloudStandIn standIn;

    /**
     * The cloud stand-in with the settings of stubs/cloud.properties, on a free port.
     */
    static CloudStandIn startStandIn() throws Exception {
        Properties settings = new Properties();
        // The path is relative to the working directory, so the tests must run from the project
        // root.
        try (InputStream in = new FileInputStream("stubs/cloud.properties")) {
            settings.load(in);
        }
        // Port 0 asks for any free port, which is why everything below uses baseUrl() rather than
        // a fixed address.
        settings.setProperty("port", "0");
        CloudStandIn cloud = new CloudStandIn(settings);
        cloud.start();
        return cloud;
    }

    /**
     * The factory gets its credentials from the server's own live settings object. Its keys
     * therefore match what the server checks, and a test that edits those settings changes what
     * the server accepts.
     */
    static SentienceIotClientFactory factoryFor(CloudStandIn cloud) {
        Properties settings = cloud.getSettings();
        SentienceIotClientFactory factory = new SentienceIotClientFactory();
        // Only the token endpoint gets a tenant path with a trailing slash; the global API and
        // system auth use the bare base URL.
        factory.setAuthTokenEndpoint(cloud.baseUrl() + "/example-tenant/");
        factory.setGlobalApiEndpoint(cloud.baseUrl());
        factory.setSystemAuthEndpoint(cloud.baseUrl());
        factory.setGlobalApiResourceId(settings.getProperty("globalResourceId"));
        factory.setAppClientId(settings.getProperty("appClientId"));
        factory.setAppClientSecret(settings.getProperty("appClientSecret"));
        factory.setSystemGuid(settings.getProperty("systemGuid"));
        factory.setDeviceId(settings.getProperty("deviceId"));
        factory.setDevicePrivateKey(settings.getProperty("deviceKey"));
        return factory;
    }

    @BeforeClass
    public static void start() throws Exception {
        standIn = startStandIn();
    }

    @AfterClass
    public static void stop() {
        standIn.stop();
    }

    @Test
    public void globalApiAsApplication() throws Exception {
        SentienceIotClientFactory factory = factoryFor(standIn);
        ServiceDetailsApi api = factory.getOrCreateGlobalApiClient(ServiceDetailsApi.class);
        ServiceDetails details = api.serviceDetailsGetServiceDetails(factory.getSystemGuid(), "SystemCommand");
        // The server answers with a tenant URL under its own base URL and a resource id made from
        // the service name.
        assertEquals(standIn.baseUrl() + "/tenant", details.getUrl());
        assertEquals("tenant-SystemCommand", details.getActiveDirectoryResourceId());
        // A second getOrCreate for the same class returns the very same instance instead of
        // building a new client.
        assertSame(api, factory.getOrCreateGlobalApiClient(ServiceDetailsApi.class));

        factory.setAppClientSecret("wrong");
        try {
            // create is used rather than getOrCreate; otherwise the cached client from above would
            // come back without a new token request. The failure is expected from creation itself.
            factory.createGlobalApiClient(ServiceDetailsApi.class);
            fail("a wrong secret must not get a token");
        } catch (RuntimeException e) {
            // The OAuth error code from the token endpoint appears in the exception message.
            assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("invalid_client"));
        }
    }

    @Test
    public void globalApiAsDevice() throws Exception {
        SentienceIotClientFactory factory = factoryFor(standIn);
        // The device authenticates with its private key, not the application secret, before
        // registering.
        List<WebApiSystemConnectionDetailResponse> details = factory.createDeviceGlobalApiClient(SystemRegistrationApiApi.class).systemRegistrationApiRegister();
        assertEquals("IotHub2", details.get(0).getServerType());
        assertEquals(factory.getDeviceId(), details.get(0).getUserName());
        // The connection password is an IoT Hub shared access signature.
        assertTrue(details.get(0).getPassword().startsWith("SharedAccessSignature sr="));

        // A freshly generated key in the same blob format is well-formed but is not the one the
        // server knows, so the server answers 401.
        factory.setDevicePrivateKey(DeviceKeyTest.keyBlob(DeviceKeyTest.newKeyPair()));
        try {
            factory.createDeviceGlobalApiClient(SystemRegistrationApiApi.class);
            fail("a key that is not the device's must be refused");
        } catch (ApiException e) {
            assertEquals(401, e.getCode());
        }
    }

    @Test
    public void tenantApis() throws Exception {
        SentienceIotClientFactory factory = factoryFor(standIn);
        // A LinkedHashMap keeps Name before Value in the request, and the value is sent as a
        // string so it comes back unchanged.
        Map<String, String> command = new LinkedHashMap<>();
        command.put("Name", "Setpoint");
        command.put("Value", "21.5");
        SystemPoint point = factory.createTenantApiClient(SystemCommandApi.class).systemCommandSend(factory.getSystemGuid(), ApiObjectWrapper.of(command));
        assertEquals("Setpoint", point.getName());
        assertEquals("21.5", point.getValue());
        assertNotNull(point.getTime());

        List<SystemPoint> points = factory.getOrCreateTenantApiClient(SystemPointsApi.class).systemPointsGetPoints(factory.getSystemGuid());
        // Exactly one point is expected because this is the only test in the class that sends a
        // command to the shared server.
        assertEquals(1, points.size());
        // An equal time shows the list holds the point that was just set.
        assertEquals(point.getTime(), points.get(0).getTime());
    }
}
