/*
 * Draws one chat message as a bubble inside a lazy list item, choosing the layout by message type:
 * plain text, an image thumbnail that opens a larger preview dialog, a play tile that opens a
 * dialog bound to a shared ExoPlayer, or a voice row that toggles playback through the recorder.
 * The class holds the message list, the current user's id, a Context for image requests, the
 * recorder and a MutableState holding the player. Each video or audio dialog reads the same
 * currentExoPlayer, so opening one replaces the media that player holds. The caller must put a
 * player into that state before a dialog opens, or the dialog stays empty.
 */
package com.example.jetpack

import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.jetpack.models.ChatMessage
import com.example.jetpack.models.MessageType

/**
 * Built once with the list and its collaborators, then invoked once per list position; the same
 * currentExoPlayer state is shared by every item this instance draws.
 */
class ChatMessageItemContent(
    private val items: List<ChatMessage>,
    private val userId: String,
    private val context: Context,
    private val voiceRecorder: InlineVoiceRecorder,
    private val currentExoPlayer: MutableState<ExoPlayer?>
) {


    /**
     * As an operator, the object can be called like a function from an items block, for example
     * content(this, index).
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie in 0 until items.size, or the lookup throws IndexOutOfBoundsException.
        val message = items[index]

        // Apply full screen width alignment
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = if (message.senderId == userId) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Messages whose senderId equals userId get the light purple fill and are pushed to
            // the end of the row; all others get white at the start. Padding comes after
            // background, so the 8dp inset sits inside the coloured shape.
            Box(
                modifier = Modifier
                    .background(if (message.senderId == userId) Color(0xFFE6E0F0) else Color.White, RoundedCornerShape(12.dp))
                    .padding(8.dp),
                contentAlignment = Alignment.TopStart
            )
            {
                when (message.type) {
                    // For text the content is the body itself; every other branch hands content on
                    // as a media location.
                    MessageType.TEXT -> Text(text = message.content)
                    MessageType.IMAGE -> {
                        // This remembered flag lives only while the item stays composed, so a
                        // preview left open is dropped when the item scrolls out of the list.
                        val isImageShown = remember { mutableStateOf(false) }
                        // The content string is given to Coil as the request data, so it can be
                        // any model Coil can load, such as a URL.
                        val imageRequest = ImageRequest.Builder(context)
                            .data(message.content)
                            .crossfade(true)
                            .build()
                        // sizeIn caps the thumbnail at 200 by 200 dp, and Crop fills that box by
                        // cutting the overflow. Tapping sets the flag that composes the dialog
                        // below.
                        AsyncImage(
                            model = imageRequest,
                            contentDescription = "Image",
                            modifier = Modifier
                                .sizeIn(maxWidth = 200.dp, maxHeight = 200.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .clickable { isImageShown.value = true },
                            contentScale = ContentScale.Crop
                        )

                        // Full-Screen Dialog for image preview
                        if (isImageShown.value) {
                            // Dismissing by back press or an outside tap clears the flag, which
                            // removes the dialog from composition.
                            Dialog(onDismissRequest = { isImageShown.value = false }) {

                                // A second request for the same content is built here. With Fit
                                // and full width, the whole image is scaled to the dialog's width
                                // instead of being cropped.
                                val imageDialogRequest = ImageRequest.Builder(context)
                                    .data(message.content)
                                    .crossfade(true)
                                    .build()
                                AsyncImage(
                                    model = imageDialogRequest,
                                    contentDescription = "Full Image",
                                    modifier = Modifier.fillMaxWidth(),
                                    contentScale = ContentScale.Fit
                                )
                            }
                        }
                    }
                    // Video and audio share one black tile and the same player dialog.
                    MessageType.VIDEO, MessageType.AUDIO -> {
                        val isVideoShown = remember { mutableStateOf(false) }
                        // clip comes before background and clickable, so both the fill and the
                        // touch ripple keep the 12dp rounded corners.
                        Box(
                            modifier = Modifier
                                .width(220.dp)
                                .height(60.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(Color.Black)
                                .clickable { isVideoShown.value = true },
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Default.PlayArrow,
                                contentDescription = "Play",
                                modifier = Modifier.size(32.dp),
                                tint = Color.White
                            )
                        }

                        // Full-screen Dialog for video playback
                        if (isVideoShown.value) {
                            // Dismissing also calls stop on the shared player, which halts
                            // playback without releasing it, so a later dialog can reuse the same
                            // instance.
                            Dialog(
                                onDismissRequest = {
                                    isVideoShown.value = false
                                    currentExoPlayer.value?.stop()
                                }
                            )
                            {
                                // When no player is held, the dialog composes nothing inside it.
                                currentExoPlayer.value?.let {
                                    // factory runs only when the view is created, so the
                                    // PlayerView stays bound to the player it captured here. When
                                    // the view is released, onRelease detaches that player.
                                    AndroidView(
                                        factory = { ctx ->
                                            PlayerView(ctx).apply {
                                                player = it
                                                useController = true  // Enable playback controls
                                                layoutParams = FrameLayout.LayoutParams(
                                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                                    ViewGroup.LayoutParams.MATCH_PARENT
                                                )
                                                // RESIZE_MODE_FIT keeps the video's aspect ratio
                                                // inside the full-size view, and the black
                                                // background fills the leftover bands.
                                                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                                                setBackgroundColor(Color.Black.toArgb())
                                            }
                                        },
                                        onRelease = { view -> view.player = null },
                                        modifier = Modifier.fillMaxSize()
                                    )

                                    // Start playing the media
                                    LaunchedEffect(message.content) {
                                        // Keyed on content, this effect runs each time the dialog
                                        // enters composition. It loads the item's URI into the
                                        // shared player, prepares it and starts playback once
                                        // ready.
                                        currentExoPlayer.value!!.setMediaItem(MediaItem.fromUri(Uri.parse(message.content)))
                                        currentExoPlayer.value!!.prepare()
                                        currentExoPlayer.value!!.playWhenReady = true
                                    }
                                }
                            }
                        }
                    }
                    // Voice messages play through voiceRecorder instead of ExoPlayer.
                    MessageType.VOICE -> {
                        // This flag is local to this item. voiceRecorder clears it when
                        // playback ends or another voice message starts.
                        val playing = remember { mutableStateOf(false) }

                        // Keyed on voiceRecorder and message, the toggle lambda is rebuilt only
                        // when either changes, and it always writes to this item's playing flag.
                        val toggleVoice = remember(voiceRecorder, message) {
                            {
                                // Example: the first tap starts playback and sets playing to true,
                                // so the row shows Pause and "Playing...". A second tap stops
                                // playback and restores PlayArrow and "Voice message".
                                if (playing.value) {
                                    voiceRecorder.stopPlayback()
                                    playing.value = false
                                } else {
                                    // The completion callback passed here sets the flag back to
                                    // false, so the row returns to its idle look without another
                                    // tap.
                                    voiceRecorder.startPlayback(message.content) { playing.value = false }
                                    playing.value = true
                                }
                            }
                        }
                        // clickable comes before padding, so the horizontal padding is part of the
                        // tappable 200 by 50 dp area.
                        Row(
                            modifier = Modifier
                                .width(200.dp)
                                .height(50.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(Color(0xFFEEEEEE))
                                .clickable { toggleVoice() }
                                .padding(horizontal = 8.dp, vertical = 0.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The icon and the label both read playing.value, so a change to the
                            // flag recomposes them together.
                            Icon(
                                imageVector = if (playing.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                                contentDescription = "Play Voice",
                                modifier = Modifier.size(28.dp),
                                tint = Color(0xFF555555)
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                text = if (playing.value) "Playing..." else "Voice message",
                                color = Color.Black
                            )
                        }
                    }
                }
            }
        }
    }

}
