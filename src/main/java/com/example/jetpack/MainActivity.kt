/*
 * Reads the user id from the launching intent, sets NetworkClient's base URL, opens one MQTT
 * connection and then renders a Compose tree that holds two pieces of state. The friend list is
 * fetched once per user id through get_friends.php and parsed from its JSON reply. While
 * chatFriend is null the home screen shows that list; picking a friend stores it in chatFriend,
 * which swaps in ChatScreen until that screen's back callback clears it again.
 */
package com.example.jetpack

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.example.jetpack.models.Friend
import org.json.JSONException
import org.json.JSONObject

/** Shows the signed-in user's friends, given by the launching intent's "user_id", and their chats. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty id, which is still sent to the server rather than
        // stopping the activity.
        val userId = intent.getStringExtra("user_id") ?: ""
        // Must be set before any post, since NetworkClient builds each URL as baseUrl plus the
        // endpoint.
        NetworkClient.baseUrl = getString(R.string.server_base_url)
        val mqttService = MqttService(getString(R.string.mqtt_broker_uri))
        setContent {
            var friends by remember { mutableStateOf(listOf<Friend>()) }
            var chatFriend by remember { mutableStateOf<Friend?>(null) }
            LaunchedEffect(userId) {
                // A failed call, an error status or a null body returns early and leaves friends
                // as it was, initially empty.
                NetworkClient.post("get_friends.php", mapOf("user_id" to userId)) { ok, body ->
                    if (!ok || body == null) return@post
                    try {
                        val obj = JSONObject(body)
                        // A false status keeps the old list; a missing key throws JSONException,
                        // which is only logged.
                        if (obj.getBoolean("status")) {
                            val arr = obj.getJSONArray("friends")
                            friends = (0 until arr.length()).map { i ->
                                val f = arr.getJSONObject(i)
                                Friend(f.getInt("id"), f.getString("name"), f.getString("username"), f.getString("profile_image"))
                            }
                        }
                    } catch (e: JSONException) {
                        Log.e("MAIN", "Error parsing friends: ${e.message}")
                    }
                }
            }
            // Copied to a local because a delegated state property cannot be smart-cast after the
            // null check.
            val friend = chatFriend
            if (friend != null) {
                ChatScreen(mqttService, userId, friend) { chatFriend = null }
            } else {
                HomeScreen(userId, friends, {}, {}, {}, { finish() }) { chatFriend = it }
            }
        }
    }
}
