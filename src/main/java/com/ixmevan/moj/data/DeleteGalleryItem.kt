package com.ixmevan.moj.data

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun ChatViewModel.deleteGalleryItem(itemId: Int, onComplete: ((Boolean) -> Unit)? = null) {
    // Returns at once; onComplete runs later on viewModelScope, after the list update.
    viewModelScope.launch {
        val ok = MojApi.deleteGalleryItem(itemId)
        if (ok) {
            val list = _uiState.value.galleryList.filterNot { it.id == itemId }
            _uiState.value = _uiState.value.copy(galleryList = list)
        }
        onComplete?.invoke(ok)
    }
}
