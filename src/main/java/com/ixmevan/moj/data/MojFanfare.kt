package com.ixmevan.moj.data

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

/** Short celebration sounds, played unless the sound-effects switch ("sfx") is off. */
object MojFanfare {

    fun levelUp(ctx: Context) = play(ctx, ToneGenerator.TONE_CDMA_CONFIRM, 900)

    fun achievement(ctx: Context) = play(ctx, ToneGenerator.TONE_PROP_ACK, 400)

    private fun play(ctx: Context, tone: Int, ms: Int) {
        if (!ctx.getSharedPreferences("moj_prefs", Context.MODE_PRIVATE).getBoolean("sfx", true)) return
        try {
            val gen = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
            gen.startTone(tone, ms)
            Handler(Looper.getMainLooper()).postDelayed({ gen.release() }, ms + 100L)
        } catch (_: Exception) { /* no audio device: stay silent */ }
    }
}
