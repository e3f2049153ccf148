package com.example.jetpack

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import java.io.File

/**
 * Records voice messages as AAC files and plays voice messages from their URL. start and
 * startRecording share one recording, so either stop form ends whichever runs.
 */
class InlineVoiceRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var player: MediaPlayer? = null
    private var onDone: (() -> Unit)? = null

    fun start(file: File) {
        // Stops any running recording first, so a second start releases the old recorder instead
        // of leaving it holding the microphone.
        stop()
        this.file = file
        // MediaRecorder needs this order (source, format, encoder, output file, prepare, start),
        // or it throws IllegalStateException.
        recorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(file.absolutePath)
            prepare()
            start()
        }
    }

    fun stop() {
        recorder?.let {
            it.stop()
            it.release()
        }
        recorder = null
    }

    fun startRecording() = start(File(context.cacheDir, "voice_${System.currentTimeMillis()}.aac"))

    /** Returns the finished recording's path, or null when nothing was recording. */
    fun stopRecording(): String? {
        // Checked before stop() clears recorder, so a second call returns null rather than the
        // same path again.
        if (recorder == null) return null
        stop()
        return file?.absolutePath
    }

    fun cancelRecording() {
        if (recorder == null) return
        stop()
        // Runs only while recording, so cancelling after a stop never deletes a finished file.
        file?.delete()
    }

    /** onDone runs once this playback ends, is stopped or gives way to another. */
    fun startPlayback(url: String, onDone: () -> Unit = {}) {
        // Fires the previous playback's onDone before the new callback is stored.
        stopPlayback()
        this.onDone = onDone
        player = MediaPlayer().apply {
            setDataSource(url)
            setOnPreparedListener { it.start() }
            // Natural end goes through stopPlayback, so onDone also runs when a clip finishes.
            setOnCompletionListener { stopPlayback() }
            prepareAsync()
        }
    }

    fun stopPlayback() {
        player?.release()
        player = null
        onDone?.invoke()
        onDone = null
    }
}
