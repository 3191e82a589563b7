/*
 * Shows a modal bottom sheet with the companion's gallery images and biography from a ChatUiState,
 * and sends taps back to the caller through callbacks instead of changing that state itself. A tap
 * on an image hands its url to onOpen. A tap on its trash badge only stores the item in local
 * pendingDelete state, which brings up a confirm dialog composed beside the sheet. Only that
 * dialog's confirm button calls onDelete with the item id, and every way out of the dialog clears
 * pendingDelete. The fixed titles, icons, texts and button labels come from the shared
 * ChatBottomSheets object.
 */
package com.ixmevan.moj.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.ixmevan.moj.data.ChatUiState
import com.ixmevan.moj.data.GalleryItem
import com.ixmevan.moj.ui.MojColors
import com.ixmevan.moj.ui.MojGlyph
import com.ixmevan.moj.ui.MojIcon

/** The chat's gallery sheet: the companion's images, each opened or deleted after a confirm, then its biography. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatDiscoverSheet(state: ChatUiState, onDelete: (Int) -> Unit, onOpen: (String) -> Unit, onDismiss: () -> Unit) {
    // Holds the item waiting for confirmation, and null means no dialog is shown. It is kept with
    // remember, so it survives recomposition but is lost once this composable leaves the
    // composition.
    var pendingDelete by remember { mutableStateOf<GalleryItem?>(null) }
    // The sheet's own dismiss request and the round close button below both call onDismiss. The
    // sheet stays up for as long as the caller keeps composing it.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = MojColors.card, dragHandle = ChatBottomSheets.DragHandleStroke) {
        // The whole column scrolls, while the grid below gets a fixed 320.dp height. A lazy grid
        // inside a verticalScroll has to be given a bounded height, or measuring it with unbounded
        // constraints throws.
        Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the title all the width left after the 32.dp close button,
                // which pushes the button to the end of the row.
                Text("گالری", color = MojColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Box(modifier = Modifier.size(32.dp).clip(CircleShape).clickable(onClick = onDismiss), contentAlignment = Alignment.Center) {
                    ChatBottomSheets.CloseIcon()
                }
            }
            // When the list is empty, the hint text takes the place of the grid, so no blank
            // 320.dp block is drawn.
            if (state.galleryList.isEmpty()) {
                ChatBottomSheets.EmptyStateText()
            } else {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.fillMaxWidth().height(320.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Keying cells by id keeps each cell tied to its item when the list changes,
                    // for example after a delete. Two items with the same id would make the lazy
                    // grid throw.
                    items(state.galleryList, key = { it.id }) { item ->
                        Box(modifier = Modifier.height(104.dp).clip(RoundedCornerShape(12.dp)).clickable { onOpen(item.url) }) {
                            // ContentScale.Crop fills the 104.dp cell and cuts off whatever
                            // overflows. The caption serves as the image's accessibility
                            // description.
                            AsyncImage(model = item.url, contentDescription = item.caption, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxWidth().height(104.dp))
                            // The trash badge sits over the top-start corner of the image and has
                            // its own clickable. A tap on it therefore sets pendingDelete and does
                            // not reach the outer handler that opens the image.
                            Box(
                                modifier = Modifier.align(Alignment.TopStart).padding(4.dp).size(26.dp).clip(CircleShape)
                                    .clickable { pendingDelete = item }.semantics { contentDescription = "حذف نگاره" },
                                contentAlignment = Alignment.Center,
                            ) { MojIcon(MojGlyph.Trash, size = 14.dp, color = Color.White) }
                        }
                    }
                }
            }
            // When biography is null, the name, stats and chapters are all skipped.
            state.biography?.let { bio ->
                Text(bio.name, color = MojColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 14.dp))
                // The stats are joined into one line with middle dots, and each value is put in as
                // it is, with no formatting.
                Text(
                    "${bio.stats.days} روز · ${bio.stats.messages} پیام · ${bio.stats.memories} خاطره · ${bio.stats.creations} آفرینش · پیوند ${bio.stats.bond} · سطح ${bio.stats.level}",
                    color = MojColors.textTertiary, fontSize = 11.sp,
                )
                // Each chapter adds a title and body pair, in list order. An empty chapter list
                // adds nothing under the stats.
                bio.chapters.forEach { chapter ->
                    Text(chapter.title, color = MojColors.accent, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
                    Text(chapter.body, color = MojColors.textSecondary, fontSize = 12.sp)
                }
            }
            // The export notice is always shown last, whether or not there are images or a
            // biography.
            ChatBottomSheets.ExportNoticeBox()
        }
    }
    // The dialog is composed outside ModalBottomSheet and shows only while pendingDelete is set.
    // Confirm passes the captured item's id and then clears the state. Cancel and dismiss only
    // clear it, so nothing is deleted.
    pendingDelete?.let { item ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = ChatBottomSheets.DeleteTitle,
            text = ChatBottomSheets.DeleteWarning,
            confirmButton = { TextButton(onClick = { onDelete(item.id); pendingDelete = null }, content = ChatBottomSheets.DeleteButtonText) },
            dismissButton = { TextButton(onClick = { pendingDelete = null }, content = ChatBottomSheets.CancelButtonText) },
            containerColor = MojColors.card,
        )
    }
}
