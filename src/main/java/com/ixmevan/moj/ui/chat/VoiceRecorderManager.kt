/*
 * Records microphone audio to an AAC file in the app cache, lets the user play it back for review,
 * then either sends it as Base64 through onSendAudio or deletes it. startRecording opens a
 * MediaRecorder and starts a one-second counter. stopRecordingAndReview closes the recorder and
 * prepares a MediaPlayer on the same file, and togglePlayReview, send and discard then act on that
 * review state. The recorder, player, file and both coroutine jobs are shared mutable fields,
 * while the Compose state properties expose the phase and timings to the UI.
 */
package com.ixmevan.moj.ui.chat

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.util.Base64
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File

class VoiceRecorderManager(
    private val context: Context,
    private val scope: CoroutineScope,
    private val onSendAudio: (audioBase64: String, mimeType: String) -> Unit
) {
    /**
     * Compose snapshot state, so UI that reads these recomposes when they change; only this class
     * writes them.
     */
    var isRecording by mutableStateOf(false)
        private set
    var isReviewing by mutableStateOf(false)
        private set
    var isPlaying by mutableStateOf(false)
        private set
    /**
     * Counts whole seconds while recording. It is then overwritten with the player's length once
     * review starts.
     */
    var durationSec by mutableIntStateOf(0)
        private set
    var playPositionSec by mutableIntStateOf(0)
        private set

    private var recorder: MediaRecorder? = null
    private var mediaPlayer: MediaPlayer? = null
    private var audioFile: File? = null
    private var timerJob: Job? = null
    private var playTrackingJob: Job? = null

    fun startRecording() {
        releasePlayer()
        isReviewing = false
        playPositionSec = 0
        durationSec = 0
        try {
            val file = File(context.cacheDir, "moj_voice_${System.currentTimeMillis()}.m4a")
            // API 31 and later use the constructor that takes a Context; older versions use the
            // deprecated no-argument one.
            val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioSamplingRate(44100)
            r.setAudioEncodingBitRate(96000)
            r.setOutputFile(file.absolutePath)
            // A failed prepare or start releases the recorder before the error is reported.
            try { r.prepare(); r.start() } catch (e: Exception) { r.release(); throw e }
            // These fields are set only after start() succeeds, so a failed prepare or start
            // leaves recorder and audioFile unchanged. An earlier recording not sent is deleted.
            audioFile?.delete()
            audioFile = file
            recorder = r
            isRecording = true
            timerJob?.cancel()
            // Ticks once a second on scope. The inner isRecording check stops a tick that lands
            // after stopping from adding a second, so stopping at 3.5 s leaves 3.
            timerJob = scope.launch {
                while (isRecording) {
                    delay(1000)
                    if (isRecording) durationSec++
                }
            }
        } catch (e: Exception) {
            // Any failure ends here, including one rethrown from prepare or start.
            Toast.makeText(context, "ضبط صدا شروع نشد", Toast.LENGTH_SHORT).show()
            isRecording = false
        }
    }

    /**
     * stop and release are guarded separately, so a throwing stop still lets release run and the
     * fields get cleared.
     */
    fun stopRecordingAndReview() {
        timerJob?.cancel()
        val r = recorder
        try { r?.stop() } catch (_: Exception) {}
        try { r?.release() } catch (_: Exception) {}
        recorder = null
        isRecording = false

        val file = audioFile
        // A file of 800 bytes or fewer counts as no recording: it is deleted and review is not
        // entered.
        if (file == null || !file.exists() || file.length() <= 800) {
            Toast.makeText(context, "صدا ضبط نشد", Toast.LENGTH_SHORT).show()
            isReviewing = false
            try { file?.delete() } catch (_: Exception) {}
            audioFile = null
            return
        }
        isReviewing = true
        playPositionSec = 0
        try {
            val p = MediaPlayer()
            try { p.setDataSource(file.absolutePath); p.prepare() } catch (e: Exception) { p.release(); throw e }
            // Whole seconds, rounded down but at least 1: 2,500 ms gives 2 and 400 ms gives 1.
            durationSec = (p.duration / 1000).coerceAtLeast(1)
            // When playback ends, the position returns to 0 and polling stops.
            p.setOnCompletionListener {
                isPlaying = false
                playPositionSec = 0
                playTrackingJob?.cancel()
            }
            // Assigned only after prepare succeeds; otherwise mediaPlayer stays null and
            // togglePlayReview returns at once.
            mediaPlayer = p
        } catch (_: Exception) {
            // File exists but can't preview — still allow sending
        }
    }

    fun togglePlayReview() {
        val p = mediaPlayer ?: return
        try {
            if (p.isPlaying) {
                p.pause()
                isPlaying = false
                playTrackingJob?.cancel()
            } else {
                p.start()
                isPlaying = true
                playTrackingJob?.cancel()
                // Polls the position every 250 ms until pause, completion or releasePlayer clears
                // isPlaying or cancels the job.
                playTrackingJob = scope.launch {
                    while (isPlaying) {
                        val player = mediaPlayer
                        if (player != null && player.isPlaying) {
                            playPositionSec = player.currentPosition / 1000
                        }
                        delay(250)
                    }
                }
            }
        } catch (_: Exception) {
            isPlaying = false
        }
    }

    /**
     * Every resource is null-checked, so calling this while idle only resets the state.
     */
    fun discard() {
        timerJob?.cancel()
        playTrackingJob?.cancel()
        val r = recorder
        try { r?.stop() } catch (_: Exception) {}
        try { r?.release() } catch (_: Exception) {}
        recorder = null
        isRecording = false
        releasePlayer()
        isReviewing = false
        try { audioFile?.delete() } catch (_: Exception) {}
        audioFile = null
        durationSec = 0
        playPositionSec = 0
    }

    /**
     * The player is torn down first, then the file is checked with the same 800-byte rule as
     * stopRecordingAndReview.
     */
    fun send() {
        playTrackingJob?.cancel()
        releasePlayer()
        isReviewing = false
        val file = audioFile
        if (file != null && file.exists() && file.length() > 800) {
            try {
                // The whole file is read into memory and encoded as a single line.
                val b64 = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
                onSendAudio(b64, "audio/mp4")
            } catch (_: Exception) {
                Toast.makeText(context, "خواندن فایل صدا ممکن نشد", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(context, "فایل صدا معتبر نیست", Toast.LENGTH_SHORT).show()
        }
        // The file is deleted whether the callback ran, reading failed or the file was rejected.
        try { file?.delete() } catch (_: Exception) {}
        audioFile = null
        durationSec = 0
        playPositionSec = 0
    }

    fun release() {
        discard()
    }

    /**
     * Each step is guarded so that a failing stop cannot skip release.
     */
    private fun releasePlayer() {
        try { mediaPlayer?.stop() } catch (_: Exception) {}
        try { mediaPlayer?.release() } catch (_: Exception) {}
        mediaPlayer = null
        isPlaying = false
    }
}
