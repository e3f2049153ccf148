/*
 * Renders a column of attachment choices and an inline voice-recording panel, all driven by state
 * that the caller owns. Each of the three media buttons hands a MIME pattern to the content
 * launcher and closes the menu; the picked Uri goes to the result callback that the launcher was
 * registered with. The voice button sets isRecording and starts the recorder, which makes the
 * Send/Cancel panel appear. Send stops the recorder and, if it yields a path, passes that file to
 * sendMedia, whose callback appends the new message to the shared messages list.
 */
package com.example.jetpack

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.jetpack.models.ChatMessage
import com.example.jetpack.models.Friend
import java.io.File

// Attachment options: pick an image, video or audio file, or record a voice message inline.
internal class ChatScreenAttachmentContent(
    private val launcher: ManagedActivityResultLauncher<String, Uri?>,
    private val voiceRecorder: InlineVoiceRecorder,
    private val showAttachmentOptions: MutableState<Boolean>,
    private val isRecording: MutableState<Boolean>,
    private val userId: String,
    private val friend: Friend,
    private val mqttService: MqttService,
    private val context: Context,
    private val messages: MutableState<List<ChatMessage>>
) {

    /**
     * Reads isRecording.value, so Compose recomposes this whenever recording starts or stops.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            TextButton(
                onClick = {
                    launcher.launch("image/*")
                    showAttachmentOptions.value = false
                }, content = { Text("Image") })
            TextButton(
                onClick = {
                    launcher.launch("video/*")
                    showAttachmentOptions.value = false
                }, content = { Text("Video") })
            TextButton(
                onClick = {
                    launcher.launch("audio/*")
                    showAttachmentOptions.value = false
                }, content = { Text("Audio") })
            // Sets isRecording before starting the recorder, so the panel below shows on the next
            // recomposition.
            TextButton(
                onClick = {
                    isRecording.value = true
                    voiceRecorder.startRecording()
                    showAttachmentOptions.value = false
                }, content = { Text("Voice message") })
            // Both Send and Cancel clear isRecording, which hides this panel.
            if (isRecording.value) {
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .padding(all = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "\uD83C\uDFA4 Recording...",
                        color = Color.Red
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // Clears isRecording before stopping, so the panel hides even when
                    // stopRecording returns null, in which case nothing is sent.
                    Button(
                        onClick = {
                            isRecording.value = false
                            val path = voiceRecorder.stopRecording()
                            if (path != null) {
                                // The callback assigns a new list with msg appended, and that
                                // assignment triggers recomposition.
                                sendMedia(
                                    File(path),
                                    userId,
                                    friend.id.toString(),
                                    mqttService,
                                    context
                                ) { msg ->
                                    messages.value = messages.value + msg
                                }
                            }
                        }, content = { Text("Send") })
                    Spacer(modifier = Modifier.height(8.dp))
                    // Discards the recording and sends nothing.
                    OutlinedButton(
                        onClick = {
                            isRecording.value = false
                            voiceRecorder.cancelRecording()
                        }, content = { Text("Cancel") })
                }
            }
        }
    }
}
