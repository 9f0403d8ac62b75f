package com.honeywell.sentience.client;

/**
 * Holds a sent message, the caller's reference, and the outcome the send callback reports: whether
 * it succeeded and, if not, the IoT Hub status name.
 */
public class DeviceSendMessageCallbackContext {
    private DeviceMessage message;
    private Object reference;
    private boolean successful;
    private String errorMessage;

    public DeviceSendMessageCallbackContext(DeviceMessage message, Object reference) {
        this.message = message;
        this.reference = reference;
    }

    public DeviceMessage getMessage() {
        return message;
    }

    public Object getReference() {
        return reference;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
