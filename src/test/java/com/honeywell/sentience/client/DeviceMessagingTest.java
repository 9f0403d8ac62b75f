/*
 * Runs device messaging end to end through an MQTT broker on the local TLS port, together with the
 * CloudStandIn server for registration. One test has a Paho client play the cloud. It checks that
 * a heartbeat sent by the device reaches the events topic with its properties, and that a
 * devicebound publish reaches receiveAsync. The other test overrides the inner connect step to see
 * which registration entry connect() picks from the server types the server is told to list.
 */
package com.honeywell.sentience.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.honeywell.sentience.client.model.HeartbeatRequest;
import com.honeywell.sentience.global.iot.apiclient.models.WebApiSystemConnectionDetailResponse;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.CloudStandIn;

public class DeviceMessagingTest {
    private static CloudStandIn standIn;
    private static Process mosquitto;

    /**
     * Any plain TCP connect counts as a running broker; no TLS handshake or MQTT exchange is
     * tried.
     */
    private static boolean brokerListening() {
        try (Socket socket = new Socket("127.0.0.1", 8883)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Starts mosquitto with stubs/mosquitto.conf unless the stand-ins already run.
     */
    @BeforeClass
    public static void start() throws Exception {
        if (!brokerListening()) {
            // Needs mosquitto on the PATH, and the broker's output goes to a log under target.
            mosquitto = new ProcessBuilder("mosquitto", "-c", "stubs/mosquitto.conf")
                    .redirectErrorStream(true).redirectOutput(new File("target/mosquitto-test.log")).start();
            // Polls at most 100 times, 100 ms apart (about ten seconds). It does not fail if the
            // broker never comes up; the messaging test then fails instead.
            for (int i = 0; i < 100 && !brokerListening(); i++) {
                Thread.sleep(100);
            }
        }
        // Started after the broker, because the broker and the HTTP server are separate processes.
        standIn = CloudApiTest.startStandIn();
    }

    @AfterClass
    public static void stop() {
        standIn.stop();
        // Only a broker this class started is stopped; one that was already running is left alone.
        if (mosquitto != null) {
            mosquitto.destroy();
        }
    }

    @Test
    public void sendsAndReceivesThroughIotHub() throws Exception {
        SentienceIotClientFactory factory = CloudApiTest.factoryFor(standIn);
        String devicePrefix = "devices/" + factory.getDeviceId() + "/messages/";
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // A random client id keeps this client from clashing with another client that uses the
        // same id on the broker.
        MqttClient cloud = new MqttClient("ssl://127.0.0.1:8883", "cloud-" + UUID.randomUUID(), new MemoryPersistence());
        cloud.connect();
        // The subscription is made before the device sends, so the event cannot go by unseen. The
        // # wildcard also matches the property-bag segments that follow events/.
        cloud.subscribe(devicePrefix + "events/#", (topic, message) -> events.add(topic + " " + new String(message.getPayload(), StandardCharsets.UTF_8)));

        BlockingQueue<DeviceSendMessageCallbackContext> sent = new LinkedBlockingQueue<>();
        BlockingQueue<DeviceMessage> received = new LinkedBlockingQueue<>();
        try (DeviceMessagingClient client = factory.createDeviceMessagingClient()) {
            client.connect();
            client.receiveAsync(context -> received.add(context.getMessage()), null);
            client.sendAsync(sent::add, new DeviceMessage(HeartbeatRequest.now()));

            // poll returns null after 60 seconds, which the assertion turns into a clear failure.
            DeviceSendMessageCallbackContext result = sent.poll(60, TimeUnit.SECONDS);
            assertNotNull("send callback", result);
            assertTrue(result.getErrorMessage(), result.isSuccessful());
            String event = events.poll(60, TimeUnit.SECONDS);
            assertNotNull("event on the broker", event);
            // Each event string is the topic followed by the payload. The name=value pairs are in
            // the topic's property bag, and the JSON is in the payload.
            for (String property : new String[] {"ObjectType=HeartbeatRequest", "ObjectVersion=1", "From=" + factory.getDeviceId(), "SystemGuid=" + factory.getSystemGuid(), "{\"SystemTime\":"}) {
                assertTrue(event, event.contains(property));
            }

            // Each run gets a new message id from a random UUID.
            cloud.publish(devicePrefix + "devicebound/%24.mid=" + UUID.randomUUID(), "hello device".getBytes(StandardCharsets.UTF_8), 1, false);
            DeviceMessage message = received.poll(60, TimeUnit.SECONDS);
            assertNotNull("received message", message);
            assertEquals("hello device", new String(message.getData(), StandardCharsets.UTF_8));
        } finally {
            // The cloud client is disconnected even when an assertion fails, while
            // try-with-resources closes the device client.
            cloud.disconnect();
        }
    }

    @Test
    public void connectPrefersIotHub2AndNeedsAnIotHub() throws Exception {
        // A one-element array lets the anonymous subclass record the chosen entry while the
        // variable stays effectively final.
        WebApiSystemConnectionDetailResponse[] chosen = new WebApiSystemConnectionDetailResponse[1];
        DeviceMessagingClient client = new DeviceMessagingClient(CloudApiTest.factoryFor(standIn)) {
            @Override
            protected void connect(WebApiSystemConnectionDetailResponse iotHub, String protocol) {
                chosen[0] = iotHub;
            }
        };
        try {
            // IotHub2 is listed second but must still be chosen over IotHub.
            standIn.getSettings().setProperty("registrationServerTypes", "IotHub,IotHub2,Other");
            client.connect();
            assertEquals("IotHub2", chosen[0].getServerType());

            // With no IoT Hub entry at all, connect() throws IllegalStateException.
            standIn.getSettings().setProperty("registrationServerTypes", "Other");
            try {
                client.connect();
                fail("no IoT Hub listed");
            } catch (IllegalStateException expected) {
            }
        } finally {
            // The default list is restored because the settings object is shared with the other
            // test in this class.
            standIn.getSettings().setProperty("registrationServerTypes", "IotHub2");
        }
    }
}
