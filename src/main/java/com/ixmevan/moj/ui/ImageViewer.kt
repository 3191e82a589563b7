/*
 * Shows one image URL in a full-screen dialog with gesture zoom, a retry overlay when loading
 * fails, and a top bar that closes the dialog or saves the image. The pinch and double-tap
 * handlers write into shared scale and offset holders, and the image's graphics layer reads those
 * same holders. A separate suspend function downloads the bytes and inserts them into the device's
 * image collection, returning false on any failure.
 */
package com.ixmevan.moj.ui

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.ixmevan.moj.data.MojApi
import com.ixmevan.moj.data.downloadBytes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Full-screen image: pinch and double-tap zoom, save to the gallery, retry a failed load. */
@Composable
fun ImageViewer(url: String, title: String, subtitle: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Scale and offset are MutableState holders rather than delegated vars, so the gesture helpers
    // can write them and the graphics layer reads the same instances.
    val scale = remember { mutableStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    // Kept as a holder so saveImageAction receives the state object itself rather than a copy of
    // its value.
    val isSaving = remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    var attempt by remember { mutableIntStateOf(0) }
    // With usePlatformDefaultWidth = false the dialog spans the whole screen width instead of the
    // platform's narrower dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            // Both detectors are keyed on Unit, so each is installed once. The pinch handler also
            // gets the box's pixel size.
            Box(
                modifier = Modifier.fillMaxSize()
                    .pointerInput(Unit) { detectPinchZoom(size.width.toFloat(), size.height.toFloat(), scale, offset) }
                    .pointerInput(Unit) { detectDoubleTapZoom(scale, offset) },
                contentAlignment = Alignment.Center,
            ) {
                // key(attempt) discards and rebuilds the AsyncImage whenever attempt changes,
                // which starts a fresh load of the same url. Without it, a retry would only hide
                // the overlay.
                key(attempt) { AsyncImage(
                    model = url,
                    contentDescription = title,
                    contentScale = ContentScale.Fit,
                    onError = { failed = true },
                    onSuccess = { failed = false },
                    modifier = Modifier.fillMaxSize().graphicsLayer {
                        // These reads happen inside the graphicsLayer block, so a zoom change
                        // redraws the layer rather than recomposing the image.
                        scaleX = scale.value
                        scaleY = scale.value
                        translationX = offset.value.x
                        translationY = offset.value.y
                    },
                ) }
                if (failed) {
                    // Tapping clears failed and then bumps attempt, for example from 0 to 1, which
                    // re-keys the image above.
                    Box(
                        modifier = Modifier.clip(RoundedCornerShape(16.dp)).background(Color.White.copy(alpha = 0.15f))
                            .clickable { failed = false; attempt++ },
                    ) { retryLabel() }
                }
            }
            Row(modifier = Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.5f)).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier.size(36.dp).clickable(onClick = onDismiss).semantics { contentDescription = "بستن" }, contentAlignment = Alignment.Center) {
                    MojIcon(MojGlyph.Close, size = 16.dp, color = Color.White)
                }
                Column(modifier = Modifier.weight(1f).padding(horizontal = 8.dp)) {
                    Text(title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text(subtitle, color = Color.White.copy(alpha = 0.7f), fontSize = 11.sp)
                }
                // While a save runs, the button is replaced by a spinner, so it cannot be pressed
                // twice.
                if (isSaving.value) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                    Spacer(Modifier.size(12.dp))
                } else {
                    // isSaving is set before launching so the spinner appears at once. The
                    // coroutine runs on the main dispatcher in this composition's scope.
                    TextButton(onClick = {
                        isSaving.value = true
                        scope.launch(Dispatchers.Main) { saveImageAction(context, url, isSaving) }
                    }) { Text("ذخیره", color = Color.White) }
                }
            }
        }
    }
}

/** Downloads the image and writes it into the device's Pictures through MediaStore. */
internal suspend fun saveImageToDeviceGallery(context: Context, url: String): Boolean {
    val bytes = MojApi.downloadBytes(url) ?: return false
    return withContext(Dispatchers.IO) {
        try {
            // PNG data begins with one byte followed by the letters PNG, so P at index 1 and N at
            // index 2 mark it as PNG. Anything else, including data of three bytes or fewer, is
            // saved as JPEG.
            val png = bytes.size > 3 && bytes[1] == 'P'.code.toByte() && bytes[2] == 'N'.code.toByte()
            val values = ContentValues().apply {
                // The name carries the current time in milliseconds, so successive saves get
                // distinct names.
                put(MediaStore.Images.Media.DISPLAY_NAME, "moj_${System.currentTimeMillis()}.${if (png) "png" else "jpg"}")
                put(MediaStore.Images.Media.MIME_TYPE, if (png) "image/png" else "image/jpeg")
                // RELATIVE_PATH exists only from API 29, so older versions get no folder hint.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Moj")
            }
            val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return@withContext false
            // use closes the stream after writing. Only a null stream returns false here; a thrown
            // error goes to the catch below.
            context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) } ?: return@withContext false
            true
        } catch (e: Exception) {
            // Any exception from insert or write becomes false instead of reaching the caller.
            false
        }
    }
}
