/*
 * Drives MainActivity under Robolectric with the real NetworkClient and MqttService, talking to
 * the local server and broker. Before each test the stored messages file is deleted so the history
 * starts empty. A test then launches the app and opens the chat. It checks what the screen shows,
 * what get_messages.php returns and what a second MQTT client hears on messages/user_2. Media
 * input comes from a registered content provider, Robolectric's media player and dialog shadows,
 * and a file written to the cache directory.
 */
package com.example.jetpack

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** User 1's chat with budi (user 2), against the stand-ins, from an empty history. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class ChatScreenTest {
    /**
     * Empty rule because each test launches the activity itself through launchApp.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Upload URLs share server_base_url with the app, e.g. base plus "uploads/cat.png".
     */
    private val uploads = ApplicationProvider.getApplicationContext<Context>().getString(R.string.server_base_url) + "uploads/"

    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun emptyHistory() {
        // Resolved against the test's working directory; deleting it empties the history between
        // user 1 and budi.
        File("stubs/data/messages.json").delete()
    }

    /** Closing the activity releases the chat's player, which would keep later tests from idling. */
    @After
    fun close() = scenario.close()

    private fun launch() {
        scenario = rule.launchApp("1")
    }

    /**
     * The timestamp is content plus type, e.g. "hello budiTEXT", so messages within one test get
     * different timestamps.
     */
    private fun store(from: String, to: String, content: String, type: String) =
        assertTrue(post("send_message.php", mapOf("sender_id" to from, "receiver_id" to to,
            "message_content" to content, "message_type" to type, "timestamp" to "$content$type")).first)

    private fun openChat() {
        launch()
        rule.onNodeWithText("budi").performClick()
        // Waits for the history request that opening the chat sends.
        rule.awaitCalls()
    }

    /** The one message the stand-in holds between user 1 and budi. */
    private fun onlyStored(): JSONObject {
        // Asked as user 1 about user 2; historyShowsOnOpening relies on the reply covering both
        // directions.
        val stored = messagesBetween("1", "2")
        assertEquals(1, stored.length())
        return stored.getJSONObject(0)
    }

    /**
     * Counts nodes, so a duplicate shows up as 2 where a presence check would pass.
     */
    private fun count(description: String) = rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().size

    @Test
    fun historyShowsOnOpening() {
        // Launched before storing, so the messages can only appear through the request made when
        // the chat opens.
        launch()
        store("1", "2", "hello budi", "TEXT")
        store("2", "1", "hi alice", "TEXT")
        store("2", "1", uploads + "cat.png", "IMAGE")
        store("1", "2", uploads + "note.aac", "VOICE")
        // Sent to user 3, to check that the history is limited to the pair.
        store("1", "3", "hello citra", "TEXT")
        rule.onNodeWithText("budi").performClick()
        rule.awaitCalls()
        assertTrue(rule.shows("hello budi") && rule.shows("hi alice") && rule.shows("Voice message"))
        assertEquals(1, count("Image"))
        assertFalse(rule.shows("hello citra"))
    }

    @Test
    fun sendTextStoresAndPublishes() {
        val published = listen("messages/user_2")
        openChat()
        val input = rule.onNode(hasSetTextAction())
        // Blank input is sent first; the single published and single stored message below show it
        // was dropped.
        input.performTextInput("   ")
        rule.onNodeWithContentDescription("Send").performClick()
        input.performTextReplacement("how are you")
        rule.onNodeWithContentDescription("Send").performClick()
        rule.onNodeWithText("how are you").assertExists()
        // The publish arrives on another client's thread; awaitMain keeps idling the main looper
        // until it lands.
        awaitMain { published.isNotEmpty() }
        rule.awaitCalls()
        // single() fails if more than one message was published, including the blank one.
        val json = JSONObject(published.single())
        assertEquals(listOf("1", "2", "how are you", "TEXT"), listOf("sender_id", "receiver_id", "content", "type").map(json::getString))
        assertEquals("how are you", onlyStored().getString("message_content"))
    }

    @Test
    fun receivedMessagesShowOnceAndOthersAreIgnored() {
        openChat()
        val friend = mqttClient()
        fun message(from: String, content: String, time: String) =
            """{"sender_id":"$from","receiver_id":"1","content":"$content","type":"TEXT","timestamp":"$time"}""".toByteArray()
        // Retained, so it arrives whenever the app's subscription is made.
        friend.publish("messages/user_1", message("2", "ping", "1"), 1, true)
        awaitMain { rule.shows("ping") }
        // An empty retained payload clears the retained message, so it is not delivered again on
        // later subscriptions.
        friend.publish("messages/user_1", ByteArray(0), 1, true)
        // Same sender, content and timestamp as the first ping; the count below requires it to be
        // dropped as a duplicate.
        friend.publish("messages/user_1", message("2", "ping", "1"), 1, false)
        // This and the next two, from user 1 itself, not JSON, and from user 3, must all be
        // ignored.
        friend.publish("messages/user_1", message("1", "from me", "2"), 1, false)
        friend.publish("messages/user_1", "not json".toByteArray(), 1, false)
        friend.publish("messages/user_1", message("3", "from citra", "4"), 1, false)
        // Sent last, so waiting for pong gives the earlier messages time to be handled before the
        // assertions.
        friend.publish("messages/user_1", message("2", "pong", "3"), 1, false)
        awaitMain { rule.shows("pong") }
        assertEquals(1, rule.onAllNodesWithText("ping").fetchSemanticsNodes().size)
        assertFalse(rule.shows("from me") || rule.shows("not json") || rule.shows("from citra"))
        friend.disconnect()
    }

    /** A gallery's content URI with its MIME type; its bytes are registered with the resolver. */
    class Gallery : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every URI reports image/png; queries return no cursor and writes change nothing.
         */
        override fun getType(uri: Uri) = "image/png"
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun pickedImageIsUploadedShownAndPublished() {
        val published = listen("messages/user_2")
        openChat()
        val image = "png bytes".toByteArray()
        val uri = Uri.parse("content://gallery/cat")
        // Registered under the authority gallery, which is the host of the URI above.
        Robolectric.setupContentProvider(Gallery::class.java, "gallery")
        // Content read through the activity's resolver for this URI comes from these bytes.
        scenario.onActivity { shadowOf(it.contentResolver).registerInputStream(uri, image.inputStream()) }
        rule.onNodeWithContentDescription("Add").performClick()
        rule.onNodeWithText("Image").performClick()
        scenario.onActivity {
            // The picker was started for a result; its MIME filter is checked, then it is answered
            // with the gallery URI as if the user had picked it.
            val picker = shadowOf(it).nextStartedActivityForResult.intent
            assertEquals("image/*", picker.type)
            shadowOf(it).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        }
        awaitMain { count("Image") == 1 && published.isNotEmpty() }
        val json = JSONObject(published.single())
        assertEquals("IMAGE", json.getString("type"))
        val url = json.getString("content")
        // Downloads the uploaded file from the server to confirm the bytes arrived unchanged.
        assertArrayEquals(image, URL(url).readBytes())
        val stored = onlyStored()
        assertEquals(listOf(url, "IMAGE"), listOf(stored.getString("message_content"), stored.getString("message_type")))
    }

    @Test
    fun recordedVoiceIsSentAndCancelledVoiceIsNot() {
        openChat()
        rule.onNodeWithContentDescription("Add").performClick()
        rule.onNodeWithText("Voice message").performClick()
        // Cancel on the first dialog must close it without recording or sending.
        rule.onNodeWithText("Cancel").performClick()
        assertFalse(rule.shows("Cancel") || rule.shows("Send Media"))
        rule.onNodeWithContentDescription("Add").performClick()
        rule.onNodeWithText("Record Voice Note").performClick()
        // Robolectric's recorder writes nothing: these bytes stand in for the microphone's.
        scenario.onActivity { File(it.cacheDir, "audio.aac").writeText("aac bytes") }
        rule.onNodeWithText("Stop Recording").performClick()
        awaitMain { rule.shows("Voice message") }
        assertFalse(rule.shows("Send Media"))
        // onlyStored also proves that the cancelled attempt stored nothing.
        assertEquals("VOICE", onlyStored().getString("message_type"))
    }

    @Test
    fun tappingMediaOpensIt() {
        launch()
        store("2", "1", uploads + "cat.png", "IMAGE")
        store("2", "1", uploads + "clip.mp4", "VIDEO")
        store("2", "1", uploads + "note.aac", "VOICE")
        // Gives Robolectric's MediaPlayer a 1000 ms duration with no preparation delay for this
        // URL, so the voice message can be prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uploads + "note.aac"), ShadowMediaPlayer.MediaInfo(1000, 0))
        rule.onNodeWithText("budi").performClick()
        rule.awaitCalls()
        rule.onNodeWithContentDescription("Image").performClick()
        rule.onNodeWithContentDescription("Full Image").assertExists()
        // Play on the video opens a dialog whose PlayerView is located below.
        rule.onNodeWithContentDescription("Play").performClick()
        rule.waitForIdle()
        // Depth-first search of the view tree that returns the first PlayerView found.
        fun find(view: View): PlayerView? = view as? PlayerView
            ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val view = find(ShadowDialog.getLatestDialog().window!!.decorView)!!
        assertEquals(uploads + "clip.mp4", view.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        // Closing the dialog unbinds its view from the shared player.
        ShadowDialog.getLatestDialog().onBackPressed()
        rule.waitForIdle()
        assertNull(view.player)
        // Tapping the voice message starts playback and shows "Playing..."; tapping that stops it
        // and the label returns.
        rule.onNodeWithText("Voice message").performClick()
        rule.onNodeWithText("Playing...").performClick()
        rule.onNodeWithText("Voice message").assertExists()
    }

    @Test
    fun refusedMicrophoneShowsToast() {
        // Opening the chat requests RECORD_AUDIO; the test answers the request itself with a
        // denial.
        openChat()
        scenario.onActivity {
            val request = shadowOf(it).lastRequestedPermission
            assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions)
            it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        rule.waitForIdle()
        assertEquals("Microphone permission required", ShadowToast.getTextOfLatestToast())
    }
}
