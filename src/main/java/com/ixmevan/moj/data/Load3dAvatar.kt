package com.ixmevan.moj.data

suspend fun ChatViewModel.load3dAvatar(imageUrl: String) {
    // A null result keeps the previous model3dBytes; nothing is cleared.
    MojApi.generate3dAvatar(imageUrl)?.let { bytes ->
        _uiState.value = _uiState.value.copy(model3dBytes = bytes)
    }
}
