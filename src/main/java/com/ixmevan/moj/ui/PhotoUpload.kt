/*
 * Reads an image from a content URI and shrinks it so neither side exceeds 512 pixels. It then
 * encodes it as a base64 JPEG data URI and sends it, with the stored names and tone, through
 * MojApi.profileIdentity. A missing stream or undecodable image ends the upload silently, and any
 * exception inside is caught and discarded.
 */
package com.ixmevan.moj.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64

import com.ixmevan.moj.data.MojApi
import com.ixmevan.moj.data.profileIdentity

import java.io.ByteArrayOutputStream

import kotlin.math.min

internal suspend fun uploadPickedPhoto(context: Context, uri: Uri) {
        runCatching {
            val input = context.contentResolver.openInputStream(uri) ?: return@runCatching
            val decoded: Bitmap? = BitmapFactory.decodeStream(input)
            input.close()
            val original = decoded ?: return@runCatching
            // کوچک کردن تصویر تا هیچ ضلعی از maxPx بیشتر نشود
            val maxPx = 512
            // Taking the minimum with 1 stops small images from being enlarged. For example,
            // 1024x768 gives min(0.5, 0.667, 1) = 0.5, which produces 512x384.
            val scale = min(maxPx / original.width.toFloat(), min(maxPx / original.height.toFloat(), 1f))
            val resized = if (scale < 1f) {
                Bitmap.createScaledBitmap(original, (original.width * scale).toInt(), (original.height * scale).toInt(), true)
            } else original
            val out = ByteArrayOutputStream()
            resized.compress(Bitmap.CompressFormat.JPEG, 82, out)
            val base64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
            val name = MojIdentity.userName.ifBlank { "همراه" }
            val companion = MojIdentity.companionName.ifBlank { null }
            MojApi.profileIdentity(name, companion, "", "data:image/jpeg;base64,$base64", null, "real", MojIdentity.companionTone, null)
        }
    }
