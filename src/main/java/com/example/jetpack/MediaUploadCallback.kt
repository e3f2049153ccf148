/*
 * Handles the reply to a media upload. When the JSON reply's "status" is true, it builds a
 * ChatMessage whose content is the returned "url", publishes a JSON notice over MQTT, and passes
 * the message to onSent. A false status or any parse failure shows a toast. UI work is posted
 * through mainHandler because OkHttp delivers callbacks on its own worker threads.
 */
package com.example.jetpack

import android.content.Context
import android.os.Handler
import android.util.Log
import android.widget.Toast

import com.example.jetpack.models.ChatMessage
import com.example.jetpack.models.MessageType

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONObject

class MediaUploadCallback(
    private val mainHandler: Handler,
    private val senderId: String,
    private val receiverId: String,
    private val type: MessageType,
    private val mqttService: MqttService,
    private val onSent: (ChatMessage) -> Unit,
    private val context: Context
) : Callback {

    /**
     * Network failures are only logged, with no toast, unlike the other error paths.
     */
    override fun onFailure(call: Call, e: IOException) {
        mainHandler.post {
            Log.e("MEDIA", "Upload failed", e)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // A missing body becomes an empty string, which JSONObject rejects, so it ends in the
        // parse-error toast.
        val body = response.body?.string() ?: ""
        try {
            val json = JSONObject(body)
            if (json.getBoolean("status")) {
                val url = json.getString("url")
                val finalMsg = ChatMessage(
                    senderId,
                    receiverId,
                    url,
                    type,
                    System.currentTimeMillis().toString()
                )

                // Publish MQTT notification
                val mqttPayload = JSONObject().apply {
                    put("sender_id", senderId)
                    put("receiver_id", receiverId)
                    put("content", url)
                    put("type", type.name)
                    put("timestamp", System.currentTimeMillis())
                }
                // The topic is per receiver, so receiverId "7" gives "messages/user_7". The
                // payload's numeric timestamp and the message's string timestamp come from
                // separate clock reads and may differ slightly.
                mqttService.publish("messages/user_$receiverId", mqttPayload.toString())

                mainHandler.post { onSent(finalMsg) }
            } else {
                 mainHandler.post { Toast.makeText(context, "Upload failed", Toast.LENGTH_SHORT).show() }
            }
        } catch (e: Exception) {
            // Also reached when "status" or "url" is absent or of the wrong type, since getBoolean
            // and getString throw.
            mainHandler.post { Toast.makeText(context, "Upload parse error", Toast.LENGTH_SHORT).show() }
            Log.e("MEDIA", "Upload parse error", e)
        }
    }
}
