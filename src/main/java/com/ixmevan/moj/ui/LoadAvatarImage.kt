package com.ixmevan.moj.ui

import android.content.Context
import coil.ImageLoader
import coil.request.ImageRequest
import coil.request.ImageResult

/**
 * Loads the given avatar using an isolated Coil instance with
 * [allowHardware] set to false. Returns a [Result] containing the [ImageResult]
 * on success or the underlying throwable on failure; a cancelled caller gets the cancellation.
 */
suspend fun loadAvatarImage(context: Context, avatar: String): Result<ImageResult> = runCatching {
    // Build a dedicated Coil loader; the request disables hardware bitmaps.
    val imageLoader = ImageLoader(context)
    // Hardware bitmaps keep pixels in GPU memory only; disabling them keeps the result's pixels
    // readable by the CPU.
    val request = ImageRequest.Builder(context)
        .data(avatar)
        .allowHardware(false)
        .build()
    // Coil reports a failed load as an ErrorResult, so it arrives as a successful Result, not a
    // failure.
    imageLoader.execute(request)
}.onFailure { if (it is kotlinx.coroutines.CancellationException) throw it }
