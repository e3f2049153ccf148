/*
 * Renders a one-to-one chat with a friend and moves its messages between the screen, an MQTT
 * broker and PHP endpoints. ChatScreen subscribes to the user's own topic and loads history from
 * get_messages.php. Everything lands in one messages list, which the list view, the send button
 * and the media callbacks all append to or replace. Text is sent twice: it is saved through
 * send_message.php and published to the friend's topic. Gallery picks and voice notes go through
 * sendMedia, which turns a Uri into a cache file via getFileFromUri, picks a message type from the
 * file extension and uploads it on a background thread.
 */
package com.example.jetpack

import android.Manifest
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import com.example.jetpack.models.ChatMessage
import com.example.jetpack.models.Friend
import com.example.jetpack.models.MessageType
import java.io.File
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * userId and friend.id must be the same ids the server and other clients use, because they build
 * both MQTT topics and every request field below.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    mqttService: MqttService,
    userId: String,
    friend: Friend,
    onBack: () -> Unit
) {

    // ---- DEBUG: PASTIKAN ARGUMENT TERBACA ----
    Log.d("CHAT", "Opening ChatScreen with friend: ${friend.name}")

    val context = LocalContext.current
    // Only a denial is handled here: a refused RECORD_AUDIO shows a toast, and a grant triggers
    // nothing further.
    val micPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) {
            Toast.makeText(context, "Microphone permission required", Toast.LENGTH_SHORT).show()
        }
    }
    // Kita panggil sekali saja pas layar dibuka
    LaunchedEffect(Unit) {
        micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }
    var inputText by remember { mutableStateOf("") }
    // The state holders are kept as objects beside their delegates so that
    // ChatScreenAttachmentContent can receive them and write the same state the rest of the screen
    // reads.
    val messagesState = remember { mutableStateOf<List<ChatMessage>>(listOf()) }
    var messages by messagesState
    val recordingState = remember { mutableStateOf(false) }
    var isRecording by recordingState  // status perekaman voice note
    val scrollState = rememberLazyListState()

    // Remembered so that a recording started in one recomposition is stopped later on the same
    // recorder instance.
    val recorder = remember { InlineVoiceRecorder(context) }

    // One ExoPlayer is built per entry into composition and shared by every list item. The
    // remembered holder never changes as a key, so the DisposableEffect releases the player only
    // when ChatScreen leaves composition.
    val player = remember { mutableStateOf<ExoPlayer?>(ExoPlayer.Builder(context).build()) }
    DisposableEffect(player) {
        onDispose { player.value?.release() }
    }

    // The picker returns null when cancelled, in which case nothing is sent.
    val getContentLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let {
            Log.d("CHAT", "Selected media URI: $it")
            sendMedia(
                it,
                userId,
                friend.id.toString(),
                mqttService,
                context
            ) { msg ->
                Log.d("CHAT", "Media sent: ${msg.content}")
                // Reads the list when sendMedia's callback fires, so the media message is added to
                // whatever the list holds at that moment.
                messages = messages + msg
            }
        }
    }

    // This is the user's own incoming topic, mirroring how the send button publishes to
    // messages/user_<friend.id>; for example, userId "7" gives "messages/user_7".
    val topic = "messages/user_" + userId

    // Langganan dan load riwayat pesan awal dari server
    LaunchedEffect(topic) {
        Log.d("CHAT", "Subscribing to topic: $topic")
        // Each raw payload is parsed as JSON. Any parse error or missing required key drops only
        // that one message, through the catch below.
        mqttService.subscribe(topic) { t, raw ->
            try {
                val obj = JSONObject(raw)
                // The value is uppercased before matching, so "voice_note" or "mp3" both become
                // VOICE; a missing type and any unknown value both fall back to TEXT.
                val typeStr = obj.optString("type", "TEXT").uppercase()
                val type = when (typeStr) {
                    "IMAGE" -> MessageType.IMAGE
                    "VIDEO" -> MessageType.VIDEO
                    "AUDIO" -> MessageType.AUDIO
                    "VOICE" -> MessageType.VOICE
                    "VOICE_NOTE" -> MessageType.VOICE
                    "TEXT" -> MessageType.TEXT
                    "M4A", "MP3", "WAV" -> MessageType.VOICE // case variations
                    else -> MessageType.TEXT
                }

                // getString throws on a missing sender_id, receiver_id or content, sending the
                // payload to the catch. Only timestamp is optional and defaults to an empty
                // string.
                val senderId = obj.getString("sender_id")
                val receiverId = obj.getString("receiver_id")
                val content = obj.getString("content")
                val timestamp = obj.optString("timestamp", "")

                val message = ChatMessage(
                    senderId = senderId,
                    receiverId = receiverId,
                    content = content,
                    type = type,
                    timestamp = timestamp
                )
                // Keeps only messages from this friend that are not from the user, trimming the
                // incoming sender and userId but not the friend id. With userId "7" and friend.id
                // 12, sender "12" is shown, while " 7 " and "9" are skipped; "9" belongs to
                // another conversation on the same topic.
                if (message.senderId.trim() != userId.trim() && message.senderId.trim() == friend.id.toString()) {
                    // 3. Cegah Duplikat: Cek timestamp & content biar pesan ganda tidak muncul
                    val isDuplicate = messages.any { 
                        // Two messages count as the same when both timestamp and content match, so
                        // a repeated identical payload appears once, while two different texts
                        // with an equal timestamp both stay.
                        it.timestamp == message.timestamp && it.content == message.content 
                    }

                    if (!isDuplicate) {
                        Log.d("CHAT_DEBUG", "Received message: sender=${message.senderId}, content=${message.content}")
                        messages = messages + message
                        Log.d("CHAT", "Added message from ${message.senderId}: ${message.content}")
                    }
                }
            } catch (e: Exception) {
                Log.e("CHAT", "Error parsing MQTT: ${e.message}")
            }
        }

        // 4. Load Chat Lama dari Server
        NetworkClient.post(
            "get_messages.php",
            mapOf("user_id" to userId, "friend_id" to friend.id.toString())
        ) { ok, body ->
            if (ok && body != null) {
                // The history request is issued right after subscribing. Its body is parsed only
                // when ok is true and the body is non-null; otherwise the list is left as it is.
                try {
                    val obj = JSONObject(body)
                    // A false status leaves messages unchanged.
                    if (obj.getBoolean("status")) {
                        val arr = obj.getJSONArray("messages")
                        val list = mutableListOf<ChatMessage>()
                        for (i in 0 until arr.length()) {
                            val m = arr.getJSONObject(i)
                            // History rows use the keys message_type, message_content and
                            // created_at, where MQTT payloads use type, content and timestamp. The
                            // type mapping is the same as for live messages.
                            val typeStr = m.optString("message_type", "TEXT").uppercase()
                            val type = when (typeStr) {
                                "IMAGE" -> MessageType.IMAGE
                                "VIDEO" -> MessageType.VIDEO
                                "AUDIO" -> MessageType.AUDIO
                                "VOICE" -> MessageType.VOICE
                                "VOICE_NOTE" -> MessageType.VOICE
                                "TEXT" -> MessageType.TEXT
                                "M4A", "MP3", "WAV" -> MessageType.VOICE
                                else -> MessageType.TEXT
                            }

                            // Key JSON dari respons get_messages.php
                            list.add(
                                ChatMessage(
                                    senderId = m.getString("sender_id"),
                                    receiverId = m.getString("receiver_id"),
                                    content = m.getString("message_content"),
                                    type = type,
                                    timestamp = m.getString("created_at")
                                )
                            )
                        }
                        // The assignment replaces the whole list, so a live or sent message
                        // appended before this response arrives remains only if the server also
                        // returned it.
                        messages = list
                        Log.d("CHAT", "Loaded ${messages.size} old messages from server")
                    }
                } catch (e: Exception) {
                    Log.e("CHAT", "Error parsing old messages: ${e.message}")
                }
            }
        }
    }

    // Keyed on size, so each append scrolls to the last index; for example, 5 messages scroll to
    // item 4. Replacing the list with one of equal size does not scroll.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) {
            scrollState.animateScrollToItem(messages.size - 1)
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(friend.name, color = Color.White) },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = Color.White)
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color(0xFF6650A4),
                titleContentColor = Color.White
            )
        )

        // weight(1f) gives the list all the height left between the top bar and the input row.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .padding(8.dp),
            state = scrollState,
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Items are requested by index up to messages.size, and each index is rendered from
            // the current list, userId, context, recorder and the shared player.
            val itemContent = ChatMessageItemContent(messages, userId, context, recorder, player)
            items(messages.size, contentType = ChatScreenItemContentType(ChatScreenNullKey, messages)) { index ->
                itemContent(this, index)
            }
        }

        Row(
            modifier = Modifier.padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextField(
                value = inputText,
                onValueChange = { inputText = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Type a message...") }
            )
            Spacer(Modifier.width(4.dp))
            val dialogState = remember { mutableStateOf(false) }
            var showDialog by dialogState
            IconButton(onClick = {
                showDialog = true
            }) {
                Icon(Icons.Default.Add, contentDescription = "Add")
            }

            // Dialog pilihan media: galeri atau voice note
            // The attachment options clear the flag while recording a voice message.
            if (showDialog || isRecording) {
                AlertDialog(
                    onDismissRequest = { showDialog = false },
                    confirmButton = {},
                    title = { Text("Send Media") },
                    text = {
                        Column {
                            Button(onClick = {
                                showDialog = false
                                getContentLauncher.launch("*/*")
                            }) {
                                Text("Galery")
                            }
                            // The same button toggles: the first press starts recording into the
                            // cache file audio.aac, and the second stops it, closes the dialog and
                            // uploads it. The fixed name means each recording overwrites the
                            // previous one, and the .aac extension makes sendMedia tag it as
                            // VOICE.
                            Button(onClick = {
                                val file = File(context.cacheDir, "audio.aac")
                                if (!isRecording) {
                                    recorder.start(file)
                                    isRecording = true
                                } else {
                                    recorder.stop()
                                    isRecording = false
                                    showDialog = false
                                    sendMedia(
                                        file,
                                        userId,
                                        friend.id.toString(),
                                        mqttService,
                                        context
                                    ) { msg ->
                                        messages = messages + msg
                                    }
                                }
                            }) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Icon(Icons.Default.Mic, contentDescription = "Mic")
                                    Spacer(Modifier.width(8.dp))
                                    Text(if (isRecording) "Stop Recording" else "Record Voice Note")
                                }
                            }
                            // Receives state holders rather than plain values, so it can change
                            // the dialog, recording and message state directly. The returned
                            // content is invoked immediately inside the Column.
                            ChatScreenAttachmentContent(
                                getContentLauncher, recorder, dialogState, recordingState,
                                userId, friend, mqttService, context, messagesState
                            )()
                        }
                    }
                )
            }
            Spacer(Modifier.width(4.dp))

            // Blank or whitespace-only input is ignored and left in the field.
            Button(onClick = {
                if (inputText.isNotBlank()) {

                    // 1. Susun objek pesan lokal
                    val message = ChatMessage(
                        senderId = userId,
                        receiverId = friend.id.toString(),
                        content = inputText,
                        type = MessageType.TEXT,
                        timestamp = System.currentTimeMillis().toString()
                    )

                    // 2. Simpan ke server agar bisa diambil via get_messages.php
                    NetworkClient.post(
                        "send_message.php",
                        mapOf(
                            "sender_id" to message.senderId,
                            "receiver_id" to message.receiverId,
                            "message_content" to message.content,
                            "message_type" to "TEXT",
                            "timestamp" to message.timestamp
                        )
                    ) { success, _ ->
                        if (!success) {
                            // Berikan log saja jika gagal simpan ke DB, tapi biarkan proses MQTT di bawah tetap jalan
                            Log.e("CHAT_DB", "Failed to save text message")
                        }
                    }

                    // 3. Siapkan JSON untuk MQTT
                    val jsonPayload = JSONObject().apply {
                        // These keys match what the MQTT subscriber above parses, so the friend's
                        // screen reads this payload by the same rules. Its timestamp is an
                        // epoch-millisecond string.
                        put("sender_id", message.senderId)
                        put("receiver_id", message.receiverId)
                        put("content", message.content)
                        put("type", "TEXT")
                        put("timestamp", message.timestamp)
                    }.toString()

                    // 4. Kirim ke Topik User Tujuan
                    mqttService.publish("messages/user_${friend.id}", jsonPayload)

                    // 5. Update List Lokal untuk UI
                    messages = messages + message
                    // The field is cleared after publishing and appending locally. The server save
                    // is not awaited, so the text appears locally even if saving fails.
                    inputText = ""
                }
            }) {
                Icon(Icons.Default.Send, contentDescription = "Send")
            }
        }

    }
}

/**
 * Copies the content behind a Uri into a new cache file so it can be uploaded as a File. The
 * extension comes from the MIME type, and a null type becomes application/octet-stream and then
 * "bin"; for example, image/png gives upload_<millis>.png.
 */
fun getFileFromUri(context: Context, uri: Uri): File? {
    return try {
        val contentResolver = context.contentResolver
        val type = contentResolver.getType(uri) ?: "application/octet-stream"
        val ext = when (type) {
            "audio/aac" -> "aac"
            "audio/mp4" -> "m4a"
            "audio/mpeg" -> "mp3"
            "audio/wav" -> "wav"
            "image/jpeg" -> "jpg"
            "image/png" -> "png"
            "image/gif" -> "gif"
            "video/mp4" -> "mp4"
            "video/quicktime" -> "mov"
            else -> "bin"
        }
        val file = File(context.cacheDir, "upload_${System.currentTimeMillis()}.$ext")

        // If the resolver returns no stream, nothing is written, yet the File object is still
        // returned.
        contentResolver.openInputStream(uri)?.use { input ->
            file.outputStream().use { output ->
                input.copyTo(output)
            }
        }
        file
    } catch (e: Exception) {
        e.printStackTrace()
        // Any exception during lookup or copying is printed and reported to the caller as null.
        null
    }
}

/**
 * Accepts a Uri or a File. Any other type, or a Uri whose copy fails, ends the thread silently
 * without calling onSent.
 */
fun sendMedia(media: Any, senderId: String, receiverId: String, mqttService: MqttService, context: Context, onSent: (ChatMessage) -> Unit) {
    // This handler is bound to the main looper, created before the thread starts, and given to the
    // upload callback.
    val mainHandler = Handler(Looper.getMainLooper())
    // Copying and request building run on a new thread, so the calling click handler or launcher
    // callback is not blocked by file I/O.
    Thread {
        try {
            val file = when (media) {
                is Uri -> getFileFromUri(context, media)
                is File -> media
                else -> null
            } ?: return@Thread

            val fileExt = file.extension.lowercase()
            // The type is chosen from the lowercased extension: "audio.aac" gives VOICE,
            // "upload_123.png" gives IMAGE, and a "bin" file falls through to AUDIO.
            val msgType = when (fileExt) {
                "jpg", "jpeg", "png", "gif" -> MessageType.IMAGE
                "mp4", "mov" -> MessageType.VIDEO
                "aac", "m4a", "wav", "mp3" -> MessageType.VOICE
                else -> MessageType.AUDIO
            }

            // The file travels as FileRequestBody under the "file" part, named with the file's own
            // name, alongside both ids and a message_content that is always "upload".
            val requestFile = FileRequestBody(file)
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("sender_id", senderId)
                .addFormDataPart("receiver_id", receiverId)
                .addFormDataPart("message_content", "upload")
                .addFormDataPart("file", file.name, requestFile)
                .build()

            // The base URL from the string resource is joined to "upload_media.php" with no
            // separator added.
            val request = Request.Builder()
                .url(context.getString(R.string.server_base_url) + "upload_media.php")
                .post(body)
                .build()

            // A fresh OkHttpClient is created for each call to sendMedia.
            val client = OkHttpClient()
            // enqueue returns at once. The outcome is handled by MediaUploadCallback, which
            // receives the handler, both ids, the chosen type, mqttService, onSent and context.
            client.newCall(request).enqueue(
                MediaUploadCallback(mainHandler, senderId, receiverId, msgType, mqttService, onSent, context)
            )
        } catch (e: Exception) {
            // Only exceptions thrown before enqueue reach this log, and onSent is not called for
            // them.
            Log.e("MEDIA", "sendMedia error", e)
        }
    }.start()
}
