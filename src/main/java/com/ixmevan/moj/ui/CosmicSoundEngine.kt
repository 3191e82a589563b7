package com.ixmevan.moj.ui

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.PI
import kotlin.math.sin
import kotlin.ranges.coerceIn

object CosmicSoundEngine {

    private const val SAMPLE_RATE = 44100

    /**
     * پخش صدای «بیداری»:
     * یک جاروب صوتی که در ۲.۶ ثانیه ساخته و پخش می‌شود.
     */
    suspend fun playAwakeningSwoosh() {
        // Synthesis runs on the Default dispatcher, keeping this loop off the caller's thread.
        withContext(Dispatchers.Default) {
            try {
                val durationSec = 2.6
                // 44,100 × 2.6 gives 114,660 samples of 16-bit mono.
                val totalSamples = (SAMPLE_RATE * durationSec).toInt()
                val pcmData = ShortArray(totalSamples)

                for (i in 0 until totalSamples) {
                    val timeSec = i.toDouble() / SAMPLE_RATE
                    // Runs from 0 to just below 1. Squaring it below keeps the sweep slow early
                    // and fast near the end.
                    val normalizedTime = i.toDouble() / totalSamples

                    // ۱. ایجاد انحنای فرکانسی بسیار آهسته و نرم (Sweeping from 130Hz to 680Hz)
                    val baseFreq = 130.0 + normalizedTime * normalizedTime * 550.0

                    // ۲. ترکیب هارمونیک‌های سینوسی نرم
                    // The phase is baseFreq integrated over time, 2π·t·(130 + 550·n²/3), so the pitch
                    // really ends at 680 Hz.
                    val phase = 2.0 * PI * timeSec * (baseFreq + 260.0) / 3.0
                    val rawWave = (
                            sin(phase) +
                                    0.4 * sin(phase * 1.5) +
                                    0.2 * sin(phase * 2.0)
                            )

                    // ۳. اعمال پاکت آمپلی‌تود
                    // تا ۲۰ درصد اول صدا بسیار آرام و نرم وارد می‌شود
                    // یک سطح ثابت در ۵۰ درصد وسط
                    // تا ۳۰ درصد آخر صدا به آرامی محو و ساکت می‌شود
                    val envelope = when {
                        // The ramps meet the plateau at 1.0 on both sides (0.2/0.2 and 0.3/0.3),
                        // so there is no click.
                        normalizedTime < 0.20 -> normalizedTime / 0.20
                        normalizedTime > 0.70 -> (1.0 - normalizedTime) / 0.30
                        else -> 1.0
                    }

                    // ۴. ضریب حجم نهایی (۷۰ درصد نقطه اوج)
                    val amplitude = 0.70
                    // Harmonics can sum to 1.6, and 1.6 × 0.7 = 1.12 exceeds full scale, so the
                    // next line clamps to Short range.
                    val finalSample = rawWave * envelope * amplitude * Short.MAX_VALUE
                    pcmData[i] = finalSample.toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
                }

                // تنظیمات پخش AudioTrack اندروید
                val audioTrack = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build()
                    )
                    .setBufferSizeInBytes(pcmData.size * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build()

                // The buffer holds 2 bytes per sample, so one write fits the whole clip. Static
                // mode needs it written before play().
                audioTrack.write(pcmData, 0, pcmData.size)
                // The track is released once its last sample has played.
                audioTrack.setNotificationMarkerPosition(pcmData.size)
                audioTrack.setPlaybackPositionUpdateListener(object : AudioTrack.OnPlaybackPositionUpdateListener {
                    override fun onMarkerReached(track: AudioTrack) = track.release()
                    override fun onPeriodicNotification(track: AudioTrack) {}
                })
                audioTrack.play()

            } catch (e: Exception) {
                // ignore
            }
        }
    }
}
