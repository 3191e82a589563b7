/*
 * Drives the chat screen from start to finish under Robolectric. Each test opens the chat tab,
 * acts through the Compose tree, then checks both the view model state and what the test server
 * recorded for the session. Every wait goes through until, which moves the main looper and the
 * Compose clock forward together, so work queued on either one gets to run. Recording, audio
 * tracks and playback are faked with shadows. The three shadow classes at the end are turned on
 * per test with Config, while ShadowMediaPlayer is set up inside the test bodies.
 */
package com.ixmevan.moj

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.media.AudioTrack
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import coil.imageLoader
import com.ixmevan.moj.data.ChatViewModel
import com.ixmevan.moj.data.MessageStatus
import com.ixmevan.moj.data.MojApi
import com.ixmevan.moj.service.MojMusicService
import com.ixmevan.moj.ui.MojColors
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast

/** The chat as a user goes through it, from Home's chat tab, against the stand-in server. */
class ChatJobsTest : MojTestBase(onboarded = true) {
    private val vm get() = ViewModelProvider(compose.activity)[ChatViewModel::class.java]
    /**
     * Read fresh on every access, so each check sees the latest uiState value.
     */
    private val state get() = vm.uiState.value
    /**
     * Finds the server's record for whatever session id is current. The non-null assertion fails
     * the test if the server has no record for it.
     */
    private val session get() = server.session(MojApi.sessionId)!!

    /** Runs the main looper's and Compose's clocks forward until [cond] holds. */
    private fun until(timeoutMs: Long = 20_000, cond: () -> Boolean) {
        // Real wall-clock deadline. Each turn sleeps 5 ms, so the default 20 s allows at most
        // about 4000 turns.
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            // check throws "timed out", which fails the test instead of looping forever.
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            compose.mainClock.advanceTimeBy(200)
            // The short real sleep lets work on other threads make progress between turns.
            Thread.sleep(5)
        }
        // A final waitForIdle lets Compose settle after the condition holds, so the next node
        // lookup sees the updated tree.
        compose.waitForIdle()
    }

    private fun openChat() {
        // The chat tab is clicked only after the state has loaded.
        until { state.isStateLoaded }
        click("گفتگو")
        waitFor("پیامت را بنویس")
    }

    private fun send(text: String) {
        // Counts the user messages first, so the wait below can tell when exactly one new one has
        // been added.
        val before = state.messages.count { it.isUser }
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("ارسال").performClick()
        // Also waits for quick replies and for loading to end, so the reply is complete before the
        // caller checks it.
        until { state.messages.count { it.isUser } == before + 1 && state.quickReplies.isNotEmpty() && !state.isLoading }
    }

    /**
     * Searches the unmerged tree, so icons whose descriptions are merged into a parent can still
     * be found by label.
     */
    private fun desc(label: String) = compose.onNodeWithContentDescription(label, useUnmergedTree = true)

    /** Leaves the app and comes back: the resume refetches the history, whose media comes as the server keeps it. */
    private fun refetch() {
        // Moving to CREATED and back to RESUMED takes the activity through a stop and a resume.
        // The wait then needs a companion message that has an image.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        until { state.messages.any { !it.isUser && it.imageUri != null } }
    }

    /** The size of the newest speech clip the stand-in made. */
    private fun lastVoiceBytes() = server.media.filterKeys { it.startsWith("/media/voice_") }
        .maxBy { it.key.filter(Char::isDigit).toInt() }.value.second.size

    @Test
    fun chatSendsStreamsSplitsAndQuotes() {
        openChat()
        // Pressing send with the field empty must not add a user message.
        desc("ارسال").performClick()
        assertEquals(0, state.messages.count { it.isUser })

        send("سلام. امروز روز خوبی بود؟")
        assertEquals(MessageStatus.READ, state.messages.first { it.isUser }.status)
        val replies = state.messages.filter { !it.isUser }
        // At least two companion messages show that the reply was split into several bubbles.
        assertTrue(replies.size >= 2)
        waitFor(replies.last().text.take(12))
        waitFor("بیشتر توضیح بده")

        // A 250 px swipe to the right over 300 ms on the last reply starts quoting it.
        waitFor(replies.last().text.take(12)).performTouchInput { swipe(center, center + Offset(250f, 0f), 300) }
        until { state.replyingToMessage != null }
        // Tapping the quick reply sends it as the second user message. That message must carry the
        // quoted message's id, and the server must count it.
        click("بیشتر توضیح بده")
        until { state.messages.count { it.isUser } == 2 && !state.isLoading }
        assertEquals(replies.last().id, state.messages.last { it.isUser }.replyToId)
        assertEquals(2, session.userMessages)
    }

    @Test
    fun doneEffectsReachTheScreen() {
        openChat()
        // The server's bond is set to 15 just before sending. The reply is then expected to take
        // it to 20 and the companion to level 2.
        session.bond = 15
        // The current accent is kept, so the theme change can be detected as a change in
        // MojColors.accent.
        val accent = MojColors.accent
        send("خیلی خوشحالم! اسمت رو بذار نیلو. تم اقیانوس رو بذار")
        until { state.levelUpCelebration != null }
        waitFor("سطح 2")
        assertEquals(2, state.companion.level)
        assertEquals(20, state.companion.bondScore)
        assertEquals("نیلو", state.companion.name)
        assertEquals("joy", state.currentEmotion)
        // The balance on screen must catch up with the server's balance.
        until { state.economy.balance == session.balance }
        until { MojColors.accent != accent }
        click("عالی")
        until { state.levelUpCelebration == null }
    }

    @Test
    fun imageGoesToTheServer() {
        openChat()
        // 2048 bytes counting up, where toByte wraps them within a byte. The server must receive
        // exactly their Base64 with no line breaks.
        val bytes = ByteArray(2048) { it.toByte() }
        val uri = Uri.parse("content://test/photo.jpg")
        // Registers the bytes under a content uri, so the app can open the picked image through
        // the content resolver.
        shadowOf(ctx.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        desc("فرستادن تصویر").performClick()
        // Answers the picker intent the app started with RESULT_OK and the uri.
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        until { state.messages.any { it.isUser && it.imagePreviewUri == uri.toString() } && !state.isLoading }
        assertEquals(android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP), session.lastImageData)
        waitFor("عکست را دیدم")
    }

    @Test
    @Config(shadows = [FakeRecorder::class])
    fun voiceMessageIsTranscribedAndSent() {
        // RECORD_AUDIO is granted up front, so recording starts without a permission prompt.
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openChat()
        // Each recording goes start, stop, send, and FakeRecorder leaves the given number of bytes
        // in the output file.
        fun record(bytes: Int) {
            FakeRecorder.bytes = bytes
            desc("ضبط صدا").performClick()
            desc("پایان ضبط").performClick()
            desc("ارسال صدا").performClick()
        }
        record(8000)
        until { state.messages.any { it.isUser && it.text.startsWith("پیام صوتی من") } && !state.isLoading }
        // The much smaller 900-byte recording is expected to end in the notice shown on screen
        // below, not in a transcript.
        record(900)
        waitFor("صدایت به گوشم نرسید")
    }

    @Test
    fun readAloudAutoVoiceAndVoiceSettings() {
        // Every MediaPlayer source reports 3000 ms, so playback lasts long enough to be seen
        // playing and then stopped.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        openChat()
        send("سلام")
        click("پخش")
        until { state.isVoicePlaying }
        click("توقف")
        until { !state.isVoicePlaying }

        // Turning auto-voice on makes the next reply play without a tap.
        desc("صدای خودکار خاموش").performClick()
        send("با صدا جواب بده")
        until { state.isVoicePlaying }

        desc("تنظیم صدا").performClick()
        click("مرد")
        // The speed slider is set to 20 through its SetProgress action.
        desc("سرعت صدا").performSemanticsAction(SemanticsActions.SetProgress) { it(20f) }
        click("ذخیره")
        // Saving is checked on the server, where gender and speed live in the session's voice
        // JSON.
        until { session.voice.optString("gender") == "male" }
        assertEquals(20, session.voice.optInt("speed"))

        // A play asks for the saved speed: the clip is shorter than the same words at speed 0.
        until { !state.isVoicePlaying }
        click("پخش")
        until { state.isVoicePlaying }
        val words = state.messages.first { it.id == state.playingVoiceMessageId }.text.trim()
        // The clip size minus 44 must be below (0.5 + 0.06 × characters) × 8000. For example, 50
        // characters give (0.5 + 3.0) × 8000 = 28000.
        assertTrue(lastVoiceBytes() - 44 < ((0.5 + words.length * 0.06) * 8000).toInt())
    }

    @Test
    fun musicPlaysThroughTheService() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        openChat()
        send("آهنگ باران بذار")
        // The song's entry is looked for only after the history has been refetched.
        refetch()
        waitFor("باران", substring = false)
        desc("پخش آهنگ").performClick()
        val app = shadowOf(ctx as Application)
        var play: Intent? = null
        // The play tap shows up as a started service intent. Robolectric does not run the service
        // on its own, so the test builds it with that intent and delivers the start command
        // itself.
        until { app.nextStartedService?.also { play = it } != null }
        val service = Robolectric.buildService(MojMusicService::class.java, play).create().startCommand(0, 1)
        until { state.isMusicPlaying && state.musicTitle == "باران" }
        // Exactly one notification must exist, and its title must be the song.
        val notification = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("باران", notification.extras.getString("android.title"))

        // Finds the slider by its current progress in 0..1 and sets it to 0.5. The seek then
        // arrives as another service intent.
        compose.onNode(androidx.compose.ui.test.hasProgressBarRangeInfo(androidx.compose.ui.semantics.ProgressBarRangeInfo(state.musicProgress, 0f..1f)))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        var seek: Intent? = null
        until { app.nextStartedService?.also { seek = it } != null }
        // The same service instance gets each later intent, with start ids 1, 2 and 3 in order.
        service.withIntent(seek).startCommand(0, 2)
        until { state.musicProgress == 0.5f }

        desc("توقف آهنگ").performClick()
        var stop: Intent? = null
        until { app.nextStartedService?.also { stop = it } != null }
        service.withIntent(stop).startCommand(0, 3)
        // Stopping must clear both the playing flag and the title.
        until { !state.isMusicPlaying && state.musicTitle.isEmpty() }
    }

    @Test
    @Config(shadows = [DevicePlayer::class])
    fun aPlaybackErrorReleasesThePlayer() {
        var player: ShadowMediaPlayer? = null
        // Keeps the shadow of the player the service creates, so its final state can be checked.
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        // Each source has an error scheduled 500 ms into its 3000 ms. With DevicePlayer, stop()
        // throws in the error state, and the END state expected below shows the player was
        // released after the error.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0).apply { scheduleErrorAtOffset(500, 1, 0) } }
        val play = Intent(ctx, MojMusicService::class.java).setAction(MojMusicService.ACTION_PLAY).putExtra(MojMusicService.EXTRA_URL, "${server.baseUrl}/media/rain.mp3")
        Robolectric.buildService(MojMusicService::class.java, play).create().startCommand(0, 1)
        // Waits first for playback to start and then for the error to end it.
        until { MojMusicService.isPlaying.value }
        until { !MojMusicService.isPlaying.value }
        assertEquals(ShadowMediaPlayer.State.END, player!!.state)
    }

    @Test
    fun imageViewerSavesToTheGallery() {
        openChat()
        send("یک نقاشی بکش")
        // Waits until a companion message carries a media url.
        until { state.messages.any { !it.isUser && !it.mediaUrl.isNullOrBlank() } }
        // The refetched bubble loads the picture from the server again.
        ctx.imageLoader.memoryCache!!.clear()
        refetch()
        // The picture counts as loaded again once the memory cache has a key for an art file from
        // the server.
        until { ctx.imageLoader.memoryCache!!.keys.any { it.key.startsWith("${server.baseUrl}/media/art_") } }
        desc("تصویر").performClick()
        waitFor("نگارهٔ گفتگو")
        val saved = java.io.ByteArrayOutputStream()
        // Gives the content resolver a stream to write to at the images uri with id 1 appended,
        // which is where the save is expected to write.
        shadowOf(ctx.contentResolver).registerOutputStream(android.content.ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved)
        click("ذخیره")
        until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("تصویر در گالری ذخیره شد ✓", ShadowToast.getTextOfLatestToast())
        // Exactly one insert must go to the external images table, and some bytes must have been
        // written.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(ctx.contentResolver).insertStatements.single().uri)
        assertTrue(saved.size() > 0)
    }

    @Test
    @Config(shadows = [CapturedTrack::class])
    fun awakeningRitualSealsAndCompletes() {
        openChat()
        // Sent without send, whose wait needs quick replies and a finished load. Here the test
        // waits for the ritual instead.
        compose.onNode(hasSetTextAction()).performTextInput("بیدار شو")
        compose.onNodeWithContentDescription("ارسال").performClick()
        until { state.showAwakeningRitual }
        waitFor("برای مهر کردن پیوند")
        // Only a press down on the seal is sent, with no release.
        desc("مهر پیوند").performTouchInput { down(center) }
        until { !state.showAwakeningRitual }
        // Sealing must put the companion's soul key on the clipboard.
        val clip = ctx.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(state.companion.soulKey, clip.getItemAt(0).text.toString())
        // The swoosh played, rising as stated: its pitch at 0.6-0.7 of the clip is 2.2 times that at 0.2-0.3.
        val pcm = CapturedTrack.samples
        // Counts sign changes between neighbouring samples in a slice of the clip, a count that
        // grows with pitch. For example, 0.2 to 0.3 of 10000 samples checks indices 2000 to 2999.
        fun crossings(from: Double, to: Double) = ((pcm.size * from).toInt() until (pcm.size * to).toInt()).count { (pcm[it - 1] < 0) != (pcm[it] < 0) }
        // The 0.4 tolerance accepts ratios from 1.8 to 2.6.
        assertEquals(2.2, crossings(0.6, 0.7).toDouble() / crossings(0.2, 0.3), 0.4)
    }

    @Test
    fun proactiveMessageArrives() {
        openChat()
        // The message is queued on the server after the chat is open. Moving the main looper on by
        // 60 s lets the delayed work queued on it run.
        server.queueProactive(MojApi.sessionId, "دلم برایت تنگ شده بود")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        until { state.messages.any { it.text == "دلم برایت تنگ شده بود" } }
        waitFor("دلم برایت تنگ شده بود")
    }

    @Test
    fun reminderIsSetOnTheDevice() {
        openChat()
        send("یادم بنداز ساعت 21:30 دارو بخورم")
        val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        until { alarms.scheduledAlarms.any { it.type == AlarmManager.RTC_WAKEUP } }
        // Exactly one RTC_WAKEUP alarm must be set, and it must be at 21:30 local time.
        val alarm = alarms.scheduledAlarms.single { it.type == AlarmManager.RTC_WAKEUP }
        val at = java.util.Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        assertEquals(21, at.get(java.util.Calendar.HOUR_OF_DAY))
        assertEquals(30, at.get(java.util.Calendar.MINUTE))
        // Waits until the server's pending alarm for the session has been cleared.
        until { session.pendingAlarm.isEmpty() }
        // Firing the alarm's PendingIntent and idling the looper lets the notification be posted.
        // Its title is checked below.
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val shown = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(shown.any { it.extras.getString("android.title") == "⏰ یادم بنداز ساعت 21:30 دارو بخورم" })
    }
}

/** A player whose stop() throws in the error state, as a device's does. */
@Implements(MediaPlayer::class)
class DevicePlayer : ShadowMediaPlayer() {
    /**
     * check throws IllegalStateException when stop() is called in ERROR. In any other state this
     * is the normal shadow stop.
     */
    @Implementation
    override fun _stop() { check(state != State.ERROR) { "stop() in the error state" }; super._stop() }
}

/** A track that keeps the samples written to it. */
@Implements(AudioTrack::class)
class CapturedTrack : ShadowAudioTrack() {
    /**
     * Shared by every instance and overwritten on each write, so samples holds only the data from
     * the latest write.
     */
    companion object { var samples = ShortArray(0) }

    /**
     * Copies just the written range, from offset to offset + size, and reports the whole size as
     * written.
     */
    @Implementation
    fun write(data: ShortArray, offset: Int, size: Int): Int { samples = data.copyOfRange(offset, offset + size); return size }
}

/** A recorder that leaves [bytes] bytes of audio in its output file when stopped. */
@Implements(MediaRecorder::class)
class FakeRecorder : ShadowMediaRecorder() {
    /**
     * Set by the test before each recording, and read when that recording stops.
     */
    companion object { var bytes = 0 }

    @Implementation
    override fun stop() {
        super.stop()
        // Written after the base stop, with byte values counting up and wrapping within a byte.
        File(outputPath).writeBytes(ByteArray(bytes) { it.toByte() })
    }
}
