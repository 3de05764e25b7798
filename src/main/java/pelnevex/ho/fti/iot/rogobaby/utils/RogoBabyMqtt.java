/*
 * Wraps a Paho Android MQTT client that connects to one broker, subscribes to a per-user
 * configuration topic, and passes connection-state changes and message payloads to a single
 * listener. The constructor builds the client and installs its callbacks, but nothing goes on the
 * network until connect() is called. On the first connection, connect()'s success callback
 * subscribes; after each automatic reconnect, connectComplete subscribes again. Those callbacks
 * write mMqttState, which isConnected() reads. disconnect() releases the client and nulls the
 * field.
 */
package pelnevex.ho.fti.iot.rogobaby.utils;

import android.content.Context;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class RogoBabyMqtt {
    private final String TAG = "RogoBabyMqtt";
    /**
     * Read once at class load from the system property rogobaby.mqtt, with the default broker
     * address used when that property is unset.
     */
    private static final String ENDPOINT = System.getProperty("rogobaby.mqtt", "tcp://broker.example:1883");
    private static final String USERNAME = "random";
    private static final String PASSWORD = "YOUR_MQTT_PASSWORD";
    /**
     * The %d is filled with userId, so userId 42 gives "emqx/rogo/mobile/42/configuration";
     * subscribe and unsubscribe format it the same way, so they always name the same topic.
     */
    private static String SUBTOPIC = "emqx/rogo/mobile/%d/configuration";
    /**
     * QoS 1 is at-least-once delivery, so a listener may receive the same payload twice.
     */
    private static final int QOS = 1;

    private long userId;
    /**
     * Null until the first connection callback runs, so isConnected() returns false before then.
     */
    private MqttState mMqttState;
    private Context mContext;
    private MqttAndroidClient mqttClient;
    private RogoBabyMqttListener mRogoBabyMqttListener;

    public RogoBabyMqtt(long userId, Context context, RogoBabyMqttListener listener) {
        mContext = context;
        mRogoBabyMqttListener = listener;
        this.userId = userId;
        initMqtt();
    }

    private void initMqtt() {
        LogR.E(TAG, "initMqtt");
        // A fresh random client ID is generated for each instance, and with clean sessions the
        // broker keeps no subscriptions for it between connections.
        mqttClient = new MqttAndroidClient(mContext, ENDPOINT, MqttClient.generateClientId());
        mqttClient.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                // An automatic reconnect starts a clean session, so the topic is subscribed again.
                if (reconnect) {
                    try {
                        mqttClient.subscribe(String.format(SUBTOPIC, userId), QOS);
                    } catch (MqttException e) {
                        LogR.E(TAG, "subscribe", e);
                    }
                    // State becomes Connected even when the resubscribe threw, because that
                    // exception is only logged.
                    mMqttState = MqttState.Connected;
                    mRogoBabyMqttListener.onConnectionState(mMqttState);
                }
            }

            @Override
            public void connectionLost(Throwable cause) {
                LogR.V(TAG, "connectionLost");
                // Automatic reconnect keeps trying after this; a later connectComplete with
                // reconnect true reports Connected again.
                mMqttState = MqttState.ConnectionLost;
                mRogoBabyMqttListener.onConnectionState(mMqttState);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                // The payload bytes are handed on as a string, together with the topic they
                // arrived on.
                mRogoBabyMqttListener.onMessageArrived(topic, message.toString());
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                LogR.V(TAG, "mqtt delivery complete");
            }
        });
    }

    public void connect() {
        LogR.E(TAG, "connect");
        MqttConnectOptions connectOptions = new MqttConnectOptions();
        // Clean session plus automatic reconnect means the broker forgets the subscription on each
        // reconnect, which is why connectComplete subscribes again.
        connectOptions.setAutomaticReconnect(true);
        connectOptions.setCleanSession(true);
        connectOptions.setUserName(USERNAME);
        connectOptions.setPassword(PASSWORD.toCharArray());
        try {
            IMqttToken token = mqttClient.connect(connectOptions);
            token.setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    LogR.E(TAG, "mqtt connection successful");
                    // Publishes made while offline are kept in memory, up to 100 of them, and are
                    // lost on process exit; once the buffer is full, new publishes are refused
                    // rather than the oldest being dropped.
                    DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                    disconnectedBufferOptions.setBufferEnabled(true);
                    disconnectedBufferOptions.setBufferSize(100);
                    disconnectedBufferOptions.setPersistBuffer(false);
                    disconnectedBufferOptions.setDeleteOldestMessages(false);
                    mqttClient.setBufferOpts(disconnectedBufferOptions);
                    try {
                        String topic = String.format(SUBTOPIC, userId);
                        LogR.E(TAG, "subscribe:topic:" + topic);
                        mqttClient.subscribe(topic, QOS);
                    } catch (MqttException e) {
                        LogR.E(TAG, "subscribe", e);
                        e.printStackTrace();
                    }
                    // This path handles only the first connection; reconnects are reported from
                    // connectComplete, so each connection is announced once.
                    mMqttState = MqttState.Connected;
                    mRogoBabyMqttListener.onConnectionState(mMqttState);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    LogR.E(TAG, "mqtt connection onFailure");
                    mMqttState = MqttState.ConnectingFailure;
                    mRogoBabyMqttListener.onConnectionState(mMqttState);
                }
            });
        } catch (Exception ex) {
            // An exception thrown by the connect call itself is only logged, and the listener
            // hears nothing, so its state stays as it was.
            ex.printStackTrace();
            LogR.E(TAG, "mqttClient.connect::", ex);
        }
    }


    public void disconnect() {
        // Only a live connection is unsubscribed and disconnected; the else branch covers a client
        // that is still connecting or reconnecting.
        if(mqttClient != null && mqttClient.isConnected()) {
            try {
                mqttClient.unsubscribe(String.format(SUBTOPIC, userId));
                mqttClient.unregisterResources();
                mqttClient.close();
                mqttClient.disconnect().setActionCallback(new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        System.out.println("MQTT disconnection successful");
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        System.out.println("MQTT disconnection failed");
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if(mqttClient != null) {
            // Still connecting or waiting to reconnect: unbinding and closing end the reconnects.
            mqttClient.unregisterResources();
            mqttClient.close();
        }
        // Cleared on every path, so a second disconnect() call skips both branches.
        mqttClient = null;
    }

    public boolean isConnected() {
        // Reflects the last state reported by the callbacks rather than querying the client.
        return mMqttState == MqttState.Connected;
    }

    public interface RogoBabyMqttListener {
        void onConnectionState(MqttState state);

        void onMessageArrived(String topic, String payload);
    }

    public enum MqttState {
        ConnectionLost, Connected, ConnectingFailure, SubcribeFailure
    }
}
