package com.ixmevan.moj.data

import kotlinx.coroutines.launch

fun ChatViewModel.deleteGalleryItem(itemId: Int, onComplete: ((Boolean) -> Unit)? = null) {
    // Returns at once; onComplete runs later on scope, after the list update.
    scope.launch {
        val ok = MojApi.deleteGalleryItem(itemId)
        if (ok) {
            val list = _uiState.value.galleryList.filterNot { it.id == itemId }
            _uiState.value = _uiState.value.copy(galleryList = list)
        }
        onComplete?.invoke(ok)
    }
}
