/*
 * Handles each received message; setting reject or abandon on the context changes the result
 * returned to the hub.
 */
package com.honeywell.sentience.client;

public interface DeviceReceiveMessageCallback {
    void apply(DeviceReceiveMessageCallbackContext context);
}
