/*
 * Plays one audio stream at a time in a foreground service and publishes its state through static
 * StateFlows in the companion object, so screens can observe the track, loading flag, play flag
 * and position without binding. The companion helpers wrap each command in an Intent with an
 * action and extras, and onStartCommand routes it to a handle method. handlePlay resets every
 * flow, shows a loading notification, enters the foreground and prepares a new MediaPlayer; its
 * listeners then start playback, the 300 ms progress poller and notification updates. handleStop
 * clears all flows and ends the service, and releasePlayer is the teardown shared by play, stop
 * and destruction.
 */
package com.ixmevan.moj.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import com.ixmevan.moj.MainActivity
import com.ixmevan.moj.R
import com.ixmevan.moj.data.MojApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * سرویس پس‌زمینه همدم موج
 * مدیریت پخش موزیک به‌عنوان یک پخش‌کننده صوتی مجزا که حتی در پس‌زمینه بماند
 * با نوتیفیکیشن اختصاصی، کنترل پخش/توقف، و همگام‌سازی پروگرس‌بار لایو.
 */
class MojMusicService : Service() {
    companion object {
        const val CHANNEL_ID = "moj_music_playback_v1"
        /**
         * The same id goes to startForeground and to notify, so every update replaces the
         * foreground notification instead of adding a second one.
         */
        const val NOTIFICATION_ID = 5050

        /**
         * onStartCommand matches on these strings; an intent with any other action, or none, is
         * ignored.
         */
        const val ACTION_PLAY = "com.ixmevan.moj.action.PLAY"
        const val ACTION_PAUSE = "com.ixmevan.moj.action.PAUSE"
        const val ACTION_RESUME = "com.ixmevan.moj.action.RESUME"
        const val ACTION_SEEK = "com.ixmevan.moj.action.SEEK"
        const val ACTION_STOP = "com.ixmevan.moj.action.STOP"

        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_ARTIST = "extra_artist"
        const val EXTRA_QUERY = "extra_query"
        const val EXTRA_URL = "extra_url"
        const val EXTRA_SEEK_FRAC = "extra_seek_frac"

        // --- State Flows global static ---
        private val _currentTrack = MutableStateFlow<TrackInfo?>(null)
        val currentTrack: StateFlow<TrackInfo?> = _currentTrack.asStateFlow()

        private val _isPlaying = MutableStateFlow(false)
        val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

        private val _isLoading = MutableStateFlow(false)
        val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

        /**
         * Holds a key only while loading is true and is set back to "" whenever loading ends.
         */
        private val _loadingKey = MutableStateFlow("")
        val loadingKey: StateFlow<String> = _loadingKey.asStateFlow()

        private val _progress = MutableStateFlow(0f) // 0.0 to 1.0
        val progress: StateFlow<Float> = _progress.asStateFlow()

        /**
         * Position and duration are in milliseconds, as reported by MediaPlayer.
         */
        private val _currentMs = MutableStateFlow(0)
        val currentMs: StateFlow<Int> = _currentMs.asStateFlow()

        private val _totalMs = MutableStateFlow(0)
        val totalMs: StateFlow<Int> = _totalMs.asStateFlow()

        // --- تابع‌های فراخوانی ساده برای کنترل سرویس ---
        fun play(context: Context, title: String, artist: String, query: String, url: String) {
            val intent = Intent(context, MojMusicService::class.java).apply {
                action = ACTION_PLAY
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_ARTIST, artist)
                putExtra(EXTRA_QUERY, query)
                putExtra(EXTRA_URL, url)
            }
            // startForegroundService requires the service to call startForeground soon after, and
            // handlePlay does so at once with the loading notification.
            context.startForegroundService(intent)
        }

        /**
         * Plays [url] when it is usable (http, or a path on the API host) and returns true; false
         * tells the caller to resolve a stream instead.
         */
        fun playUrl(context: Context, url: String?, title: String, artist: String, key: String): Boolean {
            // Example: a url starting with "/" is prefixed with BASE_URL, one starting with "http"
            // is used as is, and a blank or other value returns false without starting anything.
            if (url.isNullOrBlank() || !(url.startsWith("http") || url.startsWith("/"))) return false
            // key is passed in the query slot, so it becomes the track key in handlePlay unless it
            // is blank.
            play(context, title, artist, key, if (url.startsWith("http")) url else MojApi.BASE_URL + url)
            return true
        }

        fun pause(context: Context) {
            val intent = Intent(context, MojMusicService::class.java).apply {
                action = ACTION_PAUSE
            }
            // Pause, seek and stop use startService, which does not oblige the service to call
            // startForeground.
            context.startService(intent)
        }

        fun resume(context: Context) {
            val intent = Intent(context, MojMusicService::class.java).apply {
                action = ACTION_RESUME
            }
            context.startForegroundService(intent)
        }

        fun seek(context: Context, fraction: Float) {
            val intent = Intent(context, MojMusicService::class.java).apply {
                action = ACTION_SEEK
                putExtra(EXTRA_SEEK_FRAC, fraction)
            }
            context.startService(intent)
        }

        fun stop(context: Context) {
            val intent = Intent(context, MojMusicService::class.java).apply {
                action = ACTION_STOP
            }
            context.startService(intent)
        }

        /**
         * تنظیم وضعیت لودینگ برای یک کلید؛ در حالت لودینگ، پخش متوقف علامت‌گذاری می‌شود
         */
        fun setLoadingState(key: String, loading: Boolean) {
            // Example: setLoadingState("k", true) sets the key to "k" and the flag to true;
            // setLoadingState("k", false) sets the key to "" and the flag to false.
            _loadingKey.value = if (loading) key else ""
            _isLoading.value = loading
            // Starting a load forces isPlaying to false, while ending one leaves isPlaying as it
            // was.
            if (loading) {
                _isPlaying.value = false
            }
        }
    }

    /**
     * Replaced on each play and set back to null by releasePlayer.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * At most one poller runs, because startProgressTracker cancels this job before launching a
     * new one.
     */
    private var progressTrackerJob: Job? = null
    /**
     * The Main dispatcher means the poller reads the player and writes the flows on the main
     * thread.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + Job())

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground posts a notification on it.
        createNotificationChannel()
    }

    /**
     * Returning null means the service cannot be bound and is driven only by started intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            when (it.action) {
                ACTION_PLAY -> {
                    // Missing extras default to empty strings.
                    val title = it.getStringExtra(EXTRA_TITLE) ?: ""
                    val artist = it.getStringExtra(EXTRA_ARTIST) ?: ""
                    val query = it.getStringExtra(EXTRA_QUERY) ?: ""
                    val url = it.getStringExtra(EXTRA_URL) ?: ""
                    handlePlay(title, artist, query, url)
                }
                ACTION_PAUSE -> handlePause()
                ACTION_RESUME -> handleResume()
                ACTION_SEEK -> {
                    // A missing fraction defaults to 0f, which seeks to the start.
                    val frac = it.getFloatExtra(EXTRA_SEEK_FRAC, 0f)
                    handleSeek(frac)
                }
                ACTION_STOP -> handleStop()
            }
        }
        return START_NOT_STICKY // در صورت لغو شدن سرویس در پس‌زمینه، دیگر اتوماتیک ری‌استارت نشود
    }

    private fun createNotificationChannel() {
        val name = "پخش موسیقی همدم"
        val descriptionText = "پخش پیوسته موسیقی و قطعات صوتی در پس‌زمینه"
        // Low importance posts the notification without sound.
        val importance = NotificationManager.IMPORTANCE_LOW
        val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
            description = descriptionText
            setShowBadge(false)
        }
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager?.createNotificationChannel(channel)
    }

    private fun handlePlay(title: String, artist: String, query: String, url: String) {
        // Example: a blank query with title "Song" and a blank artist gives "Song " and then
        // "Song" after trim; a non-blank query is used, trimmed.
        val actualKey = query.ifBlank { "$title $artist" }.trim()
        val trackInfo = TrackInfo(key = actualKey, title = title, artist = artist, query = query, url = url)

        // All flows are reset before the player exists, so observers see the new track in loading
        // state at zero position.
        _currentTrack.value = trackInfo
        _isLoading.value = true
        _loadingKey.value = actualKey
        _isPlaying.value = false
        _progress.value = 0f
        _currentMs.value = 0
        _totalMs.value = 0

        // نمایش فوری لودینگ در نوتیف
        val notification = buildNotification(title, artist, isPlaying = false, isLoading = true)
        // The three-argument startForeground with a media playback type is only available from Q
        // on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }

        // The previous player and poller are torn down before a new player is created.
        releasePlayer()
        try {
            // Kept before setup, so a failing setDataSource leaves it for handleStop to release.
            MediaPlayer().also { mediaPlayer = it }.apply {
                setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
                setDataSource(url)
                prepareAsync()
                // Once preparation finishes, this clears loading, publishes the duration, starts
                // playback and begins polling.
                setOnPreparedListener { mp ->
                    _isLoading.value = false
                    _loadingKey.value = ""
                    _isPlaying.value = true
                    _totalMs.value = mp.duration
                    mp.start()

                    updateNotification(title, artist, isPlaying = true)
                    startProgressTracker()
                }
                // The player is kept after completion, so a later resume replays it from the
                // start, and the notification becomes dismissible because ongoing follows
                // isPlaying.
                setOnCompletionListener {
                    _isPlaying.value = false
                    _progress.value = 1f
                    _currentMs.value = _totalMs.value
                    progressTrackerJob?.cancel()
                    updateNotification(title, artist, isPlaying = false)
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                setOnErrorListener { _, _, _ ->
                    _isLoading.value = false
                    _loadingKey.value = ""
                    _isPlaying.value = false
                    progressTrackerJob?.cancel()
                    handleStop()
                    true
                }
            }
        } catch (e: Exception) {
            // A setup failure ends the service the same way a playback error does.
            _isLoading.value = false
            _loadingKey.value = ""
            _isPlaying.value = false
            handleStop()
        }
    }

    private fun handlePause() {
        try {
            // If pause throws, the later steps are skipped, so the flag and notification keep
            // their previous values.
            mediaPlayer?.pause()
            _isPlaying.value = false
            val track = _currentTrack.value
            updateNotification(track?.title ?: "", track?.artist ?: "", isPlaying = false)
        } catch (e: Exception) {}
    }

    private fun handleResume() {
        try {
            mediaPlayer?.start()
            _isPlaying.value = true
            val track = _currentTrack.value
            updateNotification(track?.title ?: "", track?.artist ?: "", isPlaying = true)
            // The poller's loop exits once isPlaying is false, so it has to be started again after
            // a pause.
            startProgressTracker()
        } catch (e: Exception) {}
    }

    private fun handleSeek(fraction: Float) {
        try {
            mediaPlayer?.let { mp ->
                val seekMs = (fraction.coerceIn(0f, 1f) * mp.duration).toInt()
                mp.seekTo(seekMs)
                _progress.value = fraction
                _currentMs.value = seekMs
            }
        } catch (e: Exception) {}
    }

    private fun handleStop() {
        // Releasing first cancels the poller, so it cannot overwrite the reset values written
        // below.
        releasePlayer()
        _isPlaying.value = false
        _isLoading.value = false
        _loadingKey.value = ""
        _currentTrack.value = null
        _progress.value = 0f
        _currentMs.value = 0
        _totalMs.value = 0
        
        // Removes the notification and ends the service; onDestroy then calls releasePlayer again,
        // which finds mediaPlayer already null.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun startProgressTracker() {
        progressTrackerJob?.cancel()
        progressTrackerJob = serviceScope.launch {
            // The loop ends when the job is cancelled or isPlaying turns false.
            while (isActive && _isPlaying.value) {
                try {
                    mediaPlayer?.let { mp ->
                        if (mp.isPlaying) {
                            val curr = mp.currentPosition
                            // coerceAtLeast(1) keeps the division defined when duration is 0 or
                            // negative; example: 30000 ms of 120000 ms gives progress 0.25.
                            val tot = mp.duration.coerceAtLeast(1)
                            _progress.value = (curr.toFloat() / tot.toFloat()).coerceIn(0f, 1f)
                            _currentMs.value = curr
                            _totalMs.value = tot
                        }
                    }
                } catch (e: Exception) {}
                delay(300) // همگام‌سازی در هر ۳۰۰ میلی‌ثانیه
            }
        }
    }

    private fun buildNotification(title: String, artist: String, isPlaying: Boolean, isLoading: Boolean = false): Notification {
        // بازگشت به برنامه با لمس نوتیف
        val intent = Intent(this, MainActivity::class.java).apply {
            // These flags bring an existing MainActivity to the top instead of stacking a new
            // instance.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // اکشن پخش/توقف
        val actionIntent = Intent(this, MojMusicService::class.java).apply {
            // The button sends the opposite of the current state: pause while playing, resume
            // otherwise.
            action = if (isPlaying) ACTION_PAUSE else ACTION_RESUME
        }
        // Request code 1 with FLAG_UPDATE_CURRENT refreshes the toggle PendingIntent on every
        // rebuild, while codes 0 and 2 keep the open and close intents separate.
        val actionPendingIntent = PendingIntent.getService(
            this, 1, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // اکشن بستن/توقف کامل سرویس
        val stopIntent = Intent(this, MojMusicService::class.java).apply {
            action = ACTION_STOP
        }
        val stopPendingIntent = PendingIntent.getService(
            this, 2, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // A blank title falls back to a fixed app label.
        val displayTitle = if (title.isBlank()) "موسیقی همدم" else title
        // The loading text takes precedence over the artist line.
        val displayText = if (isLoading) {
            "در حال دریافت قطعه صوتی..."
        } else if (artist.isNotBlank()) {
            "$artist • همدم موج"
        } else {
            "همدم موج • در حال پخش در پس‌زمینه"
        }

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(displayTitle)
            .setContentText(displayText)
            .setContentIntent(pendingIntent)
            .setOngoing(isPlaying) // وقتی متوقف است، نوتیف قابل پاکسازی شود
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        // While loading, the play/pause button is omitted and only the close action is shown.
        if (!isLoading) {
            builder.addAction(
                if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                if (isPlaying) "توقف" else "پخش",
                actionPendingIntent
            )
        }

        builder.addAction(
            android.R.drawable.ic_menu_close_clear_cancel,
            "بستن",
            stopPendingIntent
        )

        return builder.build()
    }

    private fun updateNotification(title: String, artist: String, isPlaying: Boolean) {
        val notification = buildNotification(title, artist, isPlaying)
        // The fixed NOTIFICATION_ID makes notify replace the current notification in place.
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIFICATION_ID, notification)
    }

    private fun releasePlayer() {
        progressTrackerJob?.cancel()
        progressTrackerJob = null
        // stop throws in the error state; release still runs, freeing the player and its wake lock.
        try {
            mediaPlayer?.stop()
        } catch (e: Exception) {}
        // release runs even when stop threw.
        mediaPlayer?.release()
        mediaPlayer = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only the player is released here; the static flows are reset only by handleStop, so a
        // destroy without it leaves their last values in place.
        releasePlayer()
    }
}
