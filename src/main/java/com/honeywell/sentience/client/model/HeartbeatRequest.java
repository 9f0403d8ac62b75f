/*
 * A device heartbeat message that carries a Joda timestamp and is tagged with the message type
 * HeartbeatRequest.
 */
package com.honeywell.sentience.client.model;

import com.honeywell.sentience.client.SentienceDeviceMessage;

import org.joda.time.DateTime;

@SentienceDeviceMessage(type = "HeartbeatRequest")
public class HeartbeatRequest {
    public DateTime SystemTime;

    public HeartbeatRequest() {
    }
    
    public HeartbeatRequest(DateTime dateTime) {
        SystemTime = dateTime;
    }

    /**
     * Stamps the request with the current time in the default time zone.
     */
    public static HeartbeatRequest now() {
        return new HeartbeatRequest(DateTime.now());
    }
}
