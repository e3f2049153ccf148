package com.example.jetpack

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.CopyOnWriteArrayList
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until condition holds; the stand-ins answer on other threads. */
fun awaitMain(condition: () -> Boolean) {
    // Gives up after 10 seconds; the final assertion then fails with "timed out".
    val end = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < end) {
        // Runs posted main-thread work; the sleep gives the other threads time to answer.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    assertTrue("timed out", condition())
}

/** NetworkClient.post, waited for; its callback must run on the main thread. */
fun post(endpoint: String, params: Map<String, String>): Pair<Boolean, String?> {
    var result: Pair<Boolean, String?>? = null
    NetworkClient.post(endpoint, params) { ok, body ->
        assertEquals(Looper.getMainLooper(), Looper.myLooper())
        result = ok to body
    }
    awaitMain { result != null }
    return result!!
}

fun messagesBetween(userId: String, friendId: String): JSONArray =
    JSONObject(post("get_messages.php", mapOf("user_id" to userId, "friend_id" to friendId)).second!!).getJSONArray("messages")

/** Starts the app as a sign-in would, for userId, and waits until its home screen has loaded. */
fun ComposeTestRule.launchApp(userId: String): ActivityScenario<MainActivity> {
    val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
    val scenario = ActivityScenario.launch<MainActivity>(intent.putExtra("user_id", userId))
    // Waits for the friend list, so callers see a loaded home screen.
    awaitCalls()
    return scenario
}

/** Waits until NetworkClient's calls are answered and their callbacks have run. */
fun ComposeTestRule.awaitCalls() {
    // Idles first so LaunchedEffect has enqueued its call; zero running calls also holds before
    // that.
    waitForIdle()
    awaitMain { NetworkClient.client.dispatcher.runningCallsCount() == 0 }
    // Idles again so state set by the callbacks is composed.
    waitForIdle()
}

fun ComposeTestRule.shows(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

/** A second MQTT client, as another user's app would be. */
fun mqttClient(): MqttClient {
    val uri = ApplicationProvider.getApplicationContext<Context>().getString(R.string.mqtt_broker_uri)
    // Blocking client: connect returns once connected.
    return MqttClient(uri, MqttClient.generateClientId(), MemoryPersistence()).apply { connect() }
}

/** The payloads arriving on topic from now on. */
fun listen(topic: String): List<String> {
    // Thread-safe list: Paho's thread appends while the test thread reads.
    val received = CopyOnWriteArrayList<String>()
    // Blocks until subscribed, so anything published after listen returns is caught.
    mqttClient().subscribe(topic) { _, message -> received += String(message.payload) }
    return received
}
