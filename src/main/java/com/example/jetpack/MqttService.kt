/*
 * Wraps one Paho async client that uses a generated client id and in-memory persistence, and
 * starts connecting with automatic reconnect as soon as it is constructed. A concurrent map from
 * topic to callback is shared by subscribe and the client callback: subscribe records the
 * callback, and connectComplete subscribes every recorded topic. Incoming payloads are decoded to
 * strings and posted to the main looper before the map is read, and both subscriptions and
 * publishes use QoS 1.
 */
package com.example.jetpack

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * One connection to the MQTT broker. Topics subscribed before the connection is up are
 * subscribed once it is; each topic has one callback, which runs on the main thread.
 */
class MqttService(serverUri: String) {
    private val client = MqttAsyncClient(serverUri, MqttAsyncClient.generateClientId(), MemoryPersistence())
    private val callbacks = ConcurrentHashMap<String, (String, String) -> Unit>()
    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        client.setCallback(object : MqttCallbackExtended {
            override fun connectComplete(reconnect: Boolean, serverURI: String) {
                // Runs after the first connect and after each automatic reconnect, so every
                // recorded topic is subscribed again.
                callbacks.keys.forEach { client.subscribe(it, 1) }
            }

            override fun messageArrived(topic: String, message: MqttMessage) {
                // Decoded with the platform default charset.
                val payload = String(message.payload)
                // The lookup happens on the main thread at delivery time, so a callback replaced
                // in between gets the message; topics with no entry are dropped.
                mainHandler.post { callbacks[topic]?.invoke(topic, payload) }
            }

            override fun connectionLost(cause: Throwable?) {
                Log.w("MQTT", "Connection lost", cause)
            }

            override fun deliveryComplete(token: IMqttDeliveryToken?) {}
        })
        // Publishes made before the connection is up are sent once it is.
        client.setBufferOpts(DisconnectedBufferOptions().apply { isBufferEnabled = true })
        try {
            // connect is asynchronous, so only exceptions thrown by the call itself are caught
            // here.
            client.connect(MqttConnectOptions().apply { isAutomaticReconnect = true })
        } catch (e: MqttException) {
            Log.e("MQTT", "Connect failed", e)
        }
    }

    fun subscribe(topic: String, callback: (String, String) -> Unit) {
        // A second subscribe to the same topic replaces the earlier callback rather than adding
        // one.
        callbacks[topic] = callback
        // When not connected, connectComplete makes the subscription later; an exception from this
        // call is not caught.
        if (client.isConnected) client.subscribe(topic, 1)
    }

    fun publish(topic: String, payload: String) {
        try {
            client.publish(topic, MqttMessage(payload.toByteArray()).apply { qos = 1 })
        } catch (e: MqttException) {
            Log.e("MQTT", "Publish to $topic failed", e)
        }
    }
}
