package com.ixmevan.moj.data

suspend fun ChatViewModel.load3dAvatar(imageUrl: String) {
    // A null result keeps the previous avatarBytes; nothing is cleared.
    MojApi.generate3dAvatar(imageUrl)?.let { bytes ->
        _uiState.value = _uiState.value.copy(avatarBytes = bytes)
    }
}
