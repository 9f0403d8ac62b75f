/*
 * Called with the send's context once IoT Hub reports the delivery status.
 */
package com.honeywell.sentience.client;

public interface DeviceSendMessageCallback {
    void apply(DeviceSendMessageCallbackContext context);
}
