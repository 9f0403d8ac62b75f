/*
 * Carries one IoT Hub message between the application and the device SDK as a plain mutable
 * object. An outgoing message is built from a model object whose class carries
 * SentienceDeviceMessage: the type and version come from the annotation, and Gson writes the
 * object as the JSON body. An incoming message is built from an SDK Message. Its known property
 * names fill the named fields, and every other property goes into the properties map. Everything
 * else is plain getters and setters, with no checks.
 */
package com.honeywell.sentience.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.honeywell.sentience.tenant.iot.FlexDateTimeTypeAdapter;
import com.microsoft.azure.sdk.iot.device.Message;
import com.microsoft.azure.sdk.iot.device.MessageProperty;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * A message sent to or received from IoT Hub: the body bytes, the standard message fields and any
 * custom properties.
 */
public class DeviceMessage {
    /**
     * Writes joda DateTime values as ISO 8601 strings.
     */
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(DateTime.class, new FlexDateTimeTypeAdapter())
            .create();

    /**
     * UTF-8 JSON when built from a model object; the SDK's raw body bytes when built from a
     * received Message.
     */
    private byte[] data;
    /**
     * 0 means the message has no expiry time.
     */
    private long expiryTime;
    private String messageId;
    private String correlationId;
    /**
     * Filled from the annotation's type or from the received ObjectType property.
     */
    private String type;
    private String version;
    /**
     * Filled only from the received From property; the model-object constructor leaves it null.
     */
    private String deviceId;
    private String systemGuid;
    private String eventId;
    /**
     * Only the Message constructor creates this map. It stays null after the no-argument and
     * model-object constructors, so callers must check for null.
     */
    private Map<String, String> properties;

    /**
     * Leaves every reference field null and expiryTime at 0.
     */
    public DeviceMessage() {
    }

    /**
     * Takes type and version from the class's SentienceDeviceMessage annotation and the body from
     * the object written as UTF-8 JSON. The message id is a new random UUID.
     */
    public DeviceMessage(Object object) {
        // Only the runtime class is checked, so passing a plain String, which has no annotation,
        // throws.
        SentienceDeviceMessage annotation = object.getClass().getAnnotation(SentienceDeviceMessage.class);
        if (annotation == null) {
            throw new IllegalArgumentException("Missing @SentienceDeviceMessage on " + object.getClass().getName());
        }
        this.type = annotation.type();
        this.version = annotation.version();
        // The DateTime adapter registered on the shared Gson controls how any joda date field of
        // the object appears in the body.
        this.data = gson.toJson(object).getBytes(StandardCharsets.UTF_8);
        // The message id is a new random UUID in its 36-character text form, so two messages built
        // from the same object still get different ids.
        this.messageId = UUID.randomUUID().toString();
    }

    /**
     * The reverse of the mapping in DeviceMessagingClient.sendAsync. Properties with no field of
     * their own go into the properties map.
     */
    public DeviceMessage(Message message) {
        // expiryTime is not read from the received message and stays 0.
        this.data = message.getBytes();
        this.messageId = message.getMessageId();
        this.correlationId = message.getCorrelationId();
        // The map is created even when there are no custom properties, so it is empty rather than
        // null here.
        this.properties = new HashMap<>();
        for (MessageProperty property : message.getProperties()) {
            String value = property.getValue();
            // Names match case-sensitively, and a repeated name keeps its last value. For example,
            // ObjectType=Command, From=cloud and Custom=x give type Command, deviceId cloud and
            // properties {Custom=x}.
            switch (property.getName()) {
                case "ObjectType":
                    this.type = value;
                    break;
                case "ObjectVersion":
                    this.version = value;
                    break;
                case "From":
                    this.deviceId = value;
                    break;
                case "SystemGuid":
                    this.systemGuid = value;
                    break;
                case "EventId":
                    this.eventId = value;
                    break;
                default:
                    this.properties.put(property.getName(), value);
            }
        }
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    public void setExpiryTime(long expiryTime) {
        this.expiryTime = expiryTime;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getSystemGuid() {
        return systemGuid;
    }

    public void setSystemGuid(String systemGuid) {
        this.systemGuid = systemGuid;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
}
