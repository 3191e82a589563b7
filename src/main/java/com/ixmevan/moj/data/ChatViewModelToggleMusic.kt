package com.ixmevan.moj.data

import android.app.Application
import com.ixmevan.moj.service.MojMusicService

internal suspend fun ChatViewModel.toggleMusic(
    key: String,
    directUrl: String?,
    title: String,
    artist: String,
    app: Application
) {
    MojMusicService.setLoadingState(key, true)
    // A usable direct URL is played as is (relative paths against the API base), otherwise the stream is resolved.
    val resolved = when {
        !directUrl.isNullOrBlank() && (directUrl.startsWith("http") || directUrl.startsWith("/")) ->
            if (directUrl.startsWith("http")) directUrl else MojApi.BASE_URL + directUrl
        else -> MojApi.resolveMusicStream(key, title, artist)
    }
    // A null or blank stream cannot play, so the loading flag is reset instead.
    if (!resolved.isNullOrBlank()) {
        MojMusicService.play(app, title, artist, key, resolved)
    } else {
        MojMusicService.setLoadingState(key, false)
    }
}
