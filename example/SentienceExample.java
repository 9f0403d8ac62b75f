/*
 * Runs the client library end to end as a device and an application would. The factory reads its
 * settings, then a global API and two tenant APIs are called, and their answers are printed. A
 * device messaging client then connects, sends a heartbeat and a history update, and listens for
 * messages. A separate Paho MQTT client plays the cloud and publishes one cloud-to-device message.
 * A latch of three counts the two send callbacks and the one receive callback, and main waits up
 * to a minute for them.
 */
import com.honeywell.sentience.client.DeviceMessage;
import com.honeywell.sentience.client.DeviceMessagingClient;
import com.honeywell.sentience.client.DeviceSendMessageCallback;
import com.honeywell.sentience.client.SentienceIotClientFactory;
import com.honeywell.sentience.client.model.ApiObjectWrapper;
import com.honeywell.sentience.client.model.HeartbeatRequest;
import com.honeywell.sentience.client.model.HistorySample;
import com.honeywell.sentience.client.model.HistoryUpdateRequest;
import com.honeywell.sentience.global.iot.apiclient.ServiceDetailsApi;
import com.honeywell.sentience.tenant.iot.apiclient.SystemCommandApi;
import com.honeywell.sentience.tenant.iot.apiclient.SystemPointsApi;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.joda.time.DateTime;

/**
 * The library's example: calls each API and sends and receives device messages, against the
 * settings in /sentience.properties (here, the stand-ins of stubs/start.sh).
 */
public class SentienceExample {
    public static void main(String[] args) throws Exception {
        // The no-argument factory takes every endpoint, credential and id from its configuration,
        // so nothing is passed in here.
        SentienceIotClientFactory factory = new SentienceIotClientFactory();
        String system = factory.getSystemGuid();

        // getOrCreate returns a cached client for the same API class, while the create method used
        // on the next command builds a new one.
        ServiceDetailsApi serviceDetailsApi = factory.getOrCreateGlobalApiClient(ServiceDetailsApi.class);
        System.out.println("Service details: " + serviceDetailsApi.serviceDetailsGetServiceDetails(system, "SystemCommand"));

        Map<String, Object> command = new HashMap<>();
        command.put("Name", "Setpoint");
        command.put("Value", 21.5);
        System.out.println("Point set: " + factory.createTenantApiClient(SystemCommandApi.class).systemCommandSend(system, ApiObjectWrapper.of(command)));
        System.out.println("Points: " + factory.getOrCreateTenantApiClient(SystemPointsApi.class).systemPointsGetPoints(system));

        // Three is two sends plus the one expected received message; an extra received message
        // would count down too.
        CountDownLatch callbacks = new CountDownLatch(3);
        // Both sends share this callback, and the printed type tells them apart.
        DeviceSendMessageCallback sent = context -> {
            System.out.println("Sent " + context.getMessage().getType() + ": "
                    + (context.isSuccessful() ? "success" : context.getErrorMessage()));
            callbacks.countDown();
        };
        // try-with-resources closes the device client even when a send or the await throws.
        try (DeviceMessagingClient client = factory.createDeviceMessagingClient()) {
            client.connect();
            // The receiver is registered before the cloud publishes, so the cloud-to-device
            // message is not published before anyone is listening.
            client.receiveAsync(context -> {
                System.out.println("Received: " + new String(context.getMessage().getData(), StandardCharsets.UTF_8));
                callbacks.countDown();
            }, null);
            client.sendAsync(sent, new DeviceMessage(HeartbeatRequest.now()));
            client.sendAsync(sent, new DeviceMessage(HistoryUpdateRequest.fromSample(new HistorySample(DateTime.now(), "Setpoint", 21.5))));

            // Plays the cloud's part: a cloud-to-device message through the IoT Hub stand-in.
            MqttClient cloud = new MqttClient("ssl://127.0.0.1:8883", "example-cloud", new MemoryPersistence());
            cloud.connect();
            // The topic's last segment is a property bag, and %24 is the URL-encoded dollar sign
            // of the $.mid message-id property. QoS 1 asks the broker to deliver at least once.
            cloud.publish("devices/" + factory.getDeviceId() + "/messages/devicebound/%24.mid=1", "Hello, device".getBytes(StandardCharsets.UTF_8), 1, false);
            cloud.disconnect();

            // A timeout only prints a message; main still returns normally and the client is
            // closed.
            System.out.println(callbacks.await(60, TimeUnit.SECONDS) ? "All callbacks arrived" : "Timed out waiting for callbacks");
        }
    }
}
