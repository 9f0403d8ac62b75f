/*
 * Checks how DeviceMessage is built: from annotated model objects, with exact type, version, JSON
 * body and message id; from an unannotated object, which is refused; and from a received SDK
 * Message, whose properties go to the named fields or the map.
 */
package com.honeywell.sentience.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.honeywell.sentience.client.model.HeartbeatRequest;
import com.honeywell.sentience.client.model.HistorySample;
import com.honeywell.sentience.client.model.HistoryUpdateRequest;
import com.microsoft.azure.sdk.iot.device.Message;

import java.nio.charset.StandardCharsets;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

public class DeviceMessageTest {

    @Test
    public void heartbeatTakesTypeVersionAndJson() {
        // A fixed UTC time makes the JSON body exact, including the millisecond part and the Z
        // suffix.
        DeviceMessage message = new DeviceMessage(new HeartbeatRequest(new DateTime(2026, 1, 2, 3, 4, 5, DateTimeZone.UTC)));
        assertEquals("HeartbeatRequest", message.getType());
        assertEquals("1", message.getVersion());
        assertEquals("{\"SystemTime\":\"2026-01-02T03:04:05.000Z\"}", new String(message.getData(), StandardCharsets.UTF_8));
        // 36 is the length of a UUID's text form.
        assertEquals(36, message.getMessageId().length());
    }

    @Test
    public void historyUpdateWritesSamples() {
        DeviceMessage message = new DeviceMessage(HistoryUpdateRequest.fromSamples(new HistorySample[] {
                new HistorySample(DateTime.now(), "Temperature", 21.5)}));
        assertEquals("HistoryUpdateMessage", message.getType());
        String json = new String(message.getData(), StandardCharsets.UTF_8);
        // Only the start is compared, because the sample time is the current time and differs on
        // each run.
        assertTrue(json, json.startsWith("{\"HistorySamples\":[{\"ItemName\":\"Temperature\",\"Quality\":\"Good\""));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesClassWithoutAnnotation() {
        new DeviceMessage("plain");
    }

    @Test
    public void readsReceivedMessageProperties() {
        Message received = new Message("body");
        received.setMessageId("m1");
        received.setProperty("ObjectType", "Command");
        received.setProperty("From", "cloud");
        received.setProperty("Custom", "x");
        DeviceMessage message = new DeviceMessage(received);
        assertEquals("m1", message.getMessageId());
        assertEquals("Command", message.getType());
        assertEquals("cloud", message.getDeviceId());
        assertEquals("x", message.getProperties().get("Custom"));
        // Only Custom lands in the map; ObjectType and From go to their own fields.
        assertEquals(1, message.getProperties().size());
    }
}
