/*
 * Holds one received DeviceMessage plus the caller's reference object for a
 * DeviceReceiveMessageCallback, and records the disposition that callback picks, which
 * DeviceMessagingClient converts to an IoT Hub message result.
 */
package com.honeywell.sentience.client;

import com.microsoft.azure.sdk.iot.device.IotHubMessageResult;

public class DeviceReceiveMessageCallbackContext {
    private static final int RESULT_COMPLETE = 0;
    private static final int RESULT_ABANDON = 1;
    private static final int RESULT_REJECT = 2;

    /**
     * Starts at 0, so a new context means complete until a setter changes it.
     */
    private int resultCode;
    private DeviceMessage message;
    private Object reference;

    public DeviceReceiveMessageCallbackContext() {
    }

    public DeviceReceiveMessageCallbackContext(DeviceMessage message, Object reference) {
        this.message = message;
        this.reference = reference;
    }

    public void setResultComplete() {
        this.resultCode = RESULT_COMPLETE;
    }

    public void setResultAbandon() {
        this.resultCode = RESULT_ABANDON;
    }

    public void setResultReject() {
        this.resultCode = RESULT_REJECT;
    }

    /**
     * Any code other than complete or reject, including abandon, maps to ABANDON.
     */
    protected IotHubMessageResult getIotHubMessageResult() {
        switch (resultCode) {
            case RESULT_COMPLETE:
                return IotHubMessageResult.COMPLETE;
            case RESULT_REJECT:
                return IotHubMessageResult.REJECT;
            default:
                return IotHubMessageResult.ABANDON;
        }
    }

    public DeviceMessage getMessage() {
        return message;
    }

    public void setMessage(DeviceMessage message) {
        this.message = message;
    }

    public Object getReference() {
        return reference;
    }

    public void setReference(Object reference) {
        this.reference = reference;
    }
}
