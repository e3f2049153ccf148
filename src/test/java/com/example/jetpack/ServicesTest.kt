/*
 * Tests the services directly, with no activity. It covers a message round trip through
 * send_message.php and get_messages.php and an MQTT publish and subscription made before the
 * connection is up. It also covers the recorder's start, stop and cancel sequence. Values built
 * from System.nanoTime keep runs from reading each other's messages or topics.
 */
package com.example.jetpack

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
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

    @Test
    fun sentMessageComesBackAndMissingEndpointFails() {
        // Set here because no activity runs to set it.
        NetworkClient.baseUrl = context.getString(R.string.server_base_url)
        val content = "hello ${System.nanoTime()}"
        val sent = mapOf("sender_id" to "901", "receiver_id" to "902", "message_content" to content,
            "message_type" to "TEXT", "timestamp" to "1")
        assertTrue(post("send_message.php", sent).first)
        // Asked from the receiver's side, so the reply covers both directions; the message just
        // sent is expected last.
        val messages = messagesBetween("902", "901")
        val last = messages.getJSONObject(messages.length() - 1)
        assertEquals(content, last.getString("message_content"))
        assertEquals("901", last.getString("sender_id"))
        // An unknown endpoint answers with an error status, which post reports as false.
        assertFalse(post("no_such_endpoint.php", mapOf()).first)
    }

    @Test
    fun subscribeAndPublishBeforeConnectingWorkAndResubscribeReplacesCallback() {
        val uri = context.getString(R.string.mqtt_broker_uri)
        val topic = "test/${System.nanoTime()}"
        val first = mutableListOf<String>()
        val second = mutableListOf<String>()
        // Subscribed before the service exists, so the early publish can be heard once it is sent.
        val heard = listen("$topic/out")
        val service = MqttService(uri)
        // Published before the connection is up; the disconnected buffer sends it after
        // connecting.
        service.publish("$topic/out", "early")
        service.subscribe(topic) { t, payload ->
            assertEquals(topic, t)
            // Checks that callbacks are delivered on the main looper.
            assertEquals(Looper.getMainLooper(), Looper.myLooper())
            first += payload
        }
        val other = mqttClient()
        // Retained, so it reaches the subscription whenever that is made.
        other.publish(topic, "one".toByteArray(), 1, true)
        awaitMain { first == listOf("one") && heard == listOf("early") }
        // Clears the retained "one", so the second subscribe below does not receive it.
        other.publish(topic, ByteArray(0), 1, true)
        // Replaces the first callback for the topic, so later messages go only to second.
        service.subscribe(topic) { _, payload -> second += payload }
        other.publish(topic, "two".toByteArray(), 1, false)
        awaitMain { "two" in second }
        // The empty clearing payload may reach first and is filtered out; first must otherwise
        // hold only "one".
        assertEquals(listOf("one"), first.filter { it.isNotEmpty() })
        other.disconnect()
    }

    @Test
    fun stopRecordingGivesTheRecordedPathOnce() {
        val recorder = InlineVoiceRecorder(context)
        // Nothing has been recorded yet, so the result is null.
        assertNull(recorder.stopRecording())
        recorder.startRecording()
        val path = recorder.stopRecording()!!
        // startRecording names its file in the cache directory with an .aac suffix.
        assertTrue(path.startsWith(context.cacheDir.path) && path.endsWith(".aac"))
        // The first stop cleared the recorder, so a second stop gives null.
        assertNull(recorder.stopRecording())
        val file = File(context.cacheDir, "audio.aac")
        recorder.start(file)
        assertEquals(file.absolutePath, recorder.stopRecording())
        recorder.start(file)
        file.writeText("voice")
        recorder.cancelRecording()
        // cancelRecording deletes the output file.
        assertFalse(file.exists())
        // Cancelling also cleared the recorder, so nothing is left to stop.
        assertNull(recorder.stopRecording())
    }
}
