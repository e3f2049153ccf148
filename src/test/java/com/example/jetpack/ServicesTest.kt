package com.example.jetpack

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** NetworkClient, MqttService and InlineVoiceRecorder against the stand-ins (stubs/start.sh). */
@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    private fun post(endpoint: String, params: Map<String, String>): Pair<Boolean, String?> {
        var result: Pair<Boolean, String?>? = null
        NetworkClient.post(endpoint, params) { ok, body ->
            assertEquals(Looper.getMainLooper(), Looper.myLooper())
            result = ok to body
        }
        awaitMain { result != null }
        return result!!
    }

    @Test
    fun sentMessageComesBackAndMissingEndpointFails() {
        NetworkClient.baseUrl = context.getString(R.string.server_base_url)
        val content = "hello ${System.nanoTime()}"
        val sent = mapOf("sender_id" to "901", "receiver_id" to "902", "message_content" to content,
            "message_type" to "TEXT", "timestamp" to "1")
        assertTrue(post("send_message.php", sent).first)
        val (ok, body) = post("get_messages.php", mapOf("user_id" to "902", "friend_id" to "901"))
        assertTrue(ok)
        val messages = JSONObject(body!!).getJSONArray("messages")
        val last = messages.getJSONObject(messages.length() - 1)
        assertEquals(content, last.getString("message_content"))
        assertEquals("901", last.getString("sender_id"))
        assertFalse(post("no_such_endpoint.php", mapOf()).first)
        assertFalse(JSONObject(post("get_messages.php", mapOf("user_id" to "902")).second!!).getBoolean("status"))
    }

    @Test
    fun subscribeBeforeConnectingReceivesAndResubscribeReplacesCallback() {
        val uri = context.getString(R.string.mqtt_broker_uri)
        val topic = "test/${System.nanoTime()}"
        val first = mutableListOf<String>()
        val second = mutableListOf<String>()
        val service = MqttService(uri)
        service.subscribe(topic) { t, payload ->
            assertEquals(topic, t)
            assertEquals(Looper.getMainLooper(), Looper.myLooper())
            first += payload
        }
        val other = MqttClient(uri, MqttClient.generateClientId(), MemoryPersistence())
        other.connect()
        // Retained, so it reaches the subscription whenever that is made.
        other.publish(topic, "one".toByteArray(), 1, true)
        awaitMain { first == listOf("one") }
        other.publish(topic, ByteArray(0), 1, true)
        service.subscribe(topic) { _, payload -> second += payload }
        other.publish(topic, "two".toByteArray(), 1, false)
        awaitMain { "two" in second }
        assertEquals(listOf("one"), first.filter { it.isNotEmpty() })
        other.disconnect()
    }

    @Test
    fun stopRecordingGivesTheRecordedPathOnce() {
        val recorder = InlineVoiceRecorder(context)
        assertNull(recorder.stopRecording())
        recorder.startRecording()
        val path = recorder.stopRecording()!!
        assertTrue(path.startsWith(context.cacheDir.path) && path.endsWith(".aac"))
        assertNull(recorder.stopRecording())
        val file = File(context.cacheDir, "audio.aac")
        recorder.start(file)
        assertEquals(file.absolutePath, recorder.stopRecording())
        recorder.start(file)
        file.writeText("voice")
        recorder.cancelRecording()
        assertFalse(file.exists())
        assertNull(recorder.stopRecording())
    }
}
