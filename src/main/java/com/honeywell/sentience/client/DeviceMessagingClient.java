/*
 * Connects a device to an Azure IoT Hub and moves messages over that link. connect() calls a
 * registration API through the factory, picks an IoT Hub entry from the returned connection
 * details, builds a connection string from it and opens a DeviceClient kept in iotHubClient. The
 * send and receive methods use that field, so they need a successful connect first. sendAsync maps
 * DeviceMessage fields onto a hub Message, and the two callback adapters translate hub status
 * codes and message results to and from the context objects.
 */
package com.honeywell.sentience.client;

import com.honeywell.sentience.global.iot.ApiException;
import com.honeywell.sentience.global.iot.apiclient.SystemRegistrationApiApi;
import com.honeywell.sentience.global.iot.apiclient.models.WebApiSystemConnectionDetailResponse;
import com.microsoft.azure.sdk.iot.device.DeviceClient;
import com.microsoft.azure.sdk.iot.device.IotHubClientProtocol;
import com.microsoft.azure.sdk.iot.device.IotHubEventCallback;
import com.microsoft.azure.sdk.iot.device.IotHubMessageResult;
import com.microsoft.azure.sdk.iot.device.IotHubStatusCode;
import com.microsoft.azure.sdk.iot.device.Message;
import com.microsoft.azure.sdk.iot.device.MessageCallback;

import java.io.Closeable;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

public class DeviceMessagingClient implements Closeable {

    private SentienceIotClientFactory factory;
    private DeviceClient iotHubClient;

    protected DeviceMessagingClient(SentienceIotClientFactory factory) {
        this.factory = factory;
    }

    public synchronized void connect() throws ApiException, IOException {
        SystemRegistrationApiApi systemRegistrationApi = factory.createDeviceGlobalApiClient(SystemRegistrationApiApi.class);
        List<WebApiSystemConnectionDetailResponse> connectionDetails = systemRegistrationApi.systemRegistrationApiRegisterWithHttpInfo().getData();
        // An "IotHub2" entry always replaces any earlier choice, while "IotHub" is taken only if
        // nothing is chosen yet, both matched case-insensitively; for [IotHub A, IotHub2 B, IotHub
        // C] the result is B.
        WebApiSystemConnectionDetailResponse iotHub = null;
        if (connectionDetails != null) {
            for (WebApiSystemConnectionDetailResponse connectionDetail : connectionDetails) {
                String serverType = connectionDetail.getServerType();
                if ("IotHub2".equalsIgnoreCase(serverType)) {
                    iotHub = connectionDetail;
                } else if ("IotHub".equalsIgnoreCase(serverType) && iotHub == null) {
                    iotHub = connectionDetail;
                }
            }
        }
        // A null list, an empty list, or a list with neither server type ends in the exception
        // branch.
        if (iotHub != null) {
            connect(iotHub, factory.getDeviceMessagingProtocol());
        } else {
            throw new IllegalStateException("Cannot find IoT Hub connection details for device:" + factory.getDeviceId());
        }
    }

    /**
     * The detail's path is used as the host name, its user name as the device id and its password
     * as the signature; protocol must spell an IotHubClientProtocol constant, else valueOf throws
     * IllegalArgumentException, which is not wrapped below.
     */
    protected void connect(WebApiSystemConnectionDetailResponse iotHub, String protocol) throws IOException {
        String iotHubHost = iotHub.getPath();
        String deviceId = iotHub.getUserName();
        String deviceKey = iotHub.getPassword();
        String connString = generateIotHubConnectionString(iotHubHost, deviceId, deviceKey);
        // A client left open by an earlier connect is closed before it is replaced.
        close();
        try {
            iotHubClient = new DeviceClient(connString, IotHubClientProtocol.valueOf(protocol));
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Wrong syntax for protocol " + protocol + ": " + connString, e);
        }
        // TODO: resolve exception communication dataflow: exception related to network
        //       connection will be handled here, but all the rest exceptions handled in
        //       sendAsync callback which does not throw them.
        iotHubClient.open();
    }

    /**
     * Values are concatenated as given; host h, device d and key k give
     * "HostName=h;DeviceId=d;SharedAccessSignature=k;X509Cert=False".
     */
    protected String generateIotHubConnectionString(String iotHubHost, String deviceId, String deviceKey) {
        return "HostName=" + iotHubHost + ";DeviceId=" + deviceId + ";SharedAccessSignature=" + deviceKey + ";X509Cert=False";
    }

    /**
     * Closes the IoT Hub connection if one was opened.
     */
    @Override
    public synchronized void close() throws IOException {
        // Sharing the monitor with connect(), this cannot run partway through a reconnect; before
        // any connect it does nothing.
        if (iotHubClient != null) {
            iotHubClient.close();
        }
    }

    public void sendAsync(DeviceMessage deviceMsg) {
        sendAsync(null, deviceMsg, null);
    }

    public void sendAsync(DeviceSendMessageCallback callback, DeviceMessage deviceMsg) {
        sendAsync(callback, deviceMsg, null);
    }

    public void sendAsync(DeviceSendMessageCallback callback, DeviceMessage deviceMsg, Object context) {
        Message msg = new Message(deviceMsg.getData());
        // An expiry time of 0 means none was set, so the Message keeps its own default.
        if (deviceMsg.getExpiryTime() != 0) {
            msg.setExpiryTime(deviceMsg.getExpiryTime());
        }
        msg.setMessageId(deviceMsg.getMessageId());
        msg.setCorrelationId(deviceMsg.getCorrelationId());
        if (deviceMsg.getType() != null) {
            msg.setProperty("ObjectType", deviceMsg.getType());
        }
        if (deviceMsg.getVersion() != null) {
            msg.setProperty("ObjectVersion", deviceMsg.getVersion());
        }
        // The message's own device id wins over the factory's; "From" is omitted only when both
        // are null, and SystemGuid below follows the same rule.
        String deviceId = deviceMsg.getDeviceId() != null ? deviceMsg.getDeviceId() : factory.getDeviceId();
        if (deviceId != null) {
            msg.setProperty("From", deviceId);
        }
        String systemId = deviceMsg.getSystemGuid() != null ? deviceMsg.getSystemGuid() : factory.getSystemGuid();
        if (systemId != null) {
            msg.setProperty("SystemGuid", systemId);
        }
        if (deviceMsg.getEventId() != null) {
            msg.setProperty("EventId", deviceMsg.getEventId());
        }
        if (deviceMsg.getProperties() != null) {
            for (Map.Entry<String,String> entry : deviceMsg.getProperties().entrySet()) {
                msg.setProperty(entry.getKey(), entry.getValue());
            }
        }
        // The context pairs the original DeviceMessage with the caller's object so the send
        // callback receives both; a null callback hands the hub client a null event callback.
        iotHubClient.sendEventAsync(msg, createIotHubEventCallback(callback), new DeviceSendMessageCallbackContext(deviceMsg, context));
    }

    protected IotHubEventCallback createIotHubEventCallback(DeviceSendMessageCallback callback) {
        return callback == null ? null : new IotHubEventCallback() {
            public void execute(IotHubStatusCode iotHubStatusCode, Object context) {
                DeviceSendMessageCallbackContext c = (DeviceSendMessageCallbackContext) context;
                if (c != null) {
                    // OK and OK_EMPTY both count as delivered; any other code marks failure and
                    // stores the code's name as the error message, while a null code leaves the
                    // message unset.
                    c.setSuccessful(IotHubStatusCode.OK.equals(iotHubStatusCode) || IotHubStatusCode.OK_EMPTY.equals(iotHubStatusCode));
                    if (!c.isSuccessful() && iotHubStatusCode != null) {
                        c.setErrorMessage(iotHubStatusCode.name());
                    }
                }
                // TODO: handle exception thrown by callback.apply()
                callback.apply(c);
            }
        };
    }

    /**
     * A null callback clears the handler; the context given here comes back from the hub as
     * execute's second argument and becomes the receive context's reference.
     */
    public void receiveAsync(DeviceReceiveMessageCallback callback, Object context) {
        iotHubClient.setMessageCallback(callback == null ? null : new MessageCallback() {
            @Override
            public IotHubMessageResult execute(Message message, Object context) {
                DeviceMessage deviceMsg = new DeviceMessage(message);
                DeviceReceiveMessageCallbackContext c = new DeviceReceiveMessageCallbackContext(deviceMsg, context);
                // Completion is the default; the callback may switch to reject or abandon, and any
                // exception it throws forces abandon, overriding its choice.
                c.setResultComplete();
                try {
                    callback.apply(c);
                } catch (Exception e) {
                    c.setResultAbandon();
                    e.printStackTrace();
                }
                return c.getIotHubMessageResult();
            }
        }, context);
    }
}
