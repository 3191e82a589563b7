package com.ixmevan.moj.ui

import com.ixmevan.moj.data.ChatViewModel
import com.ixmevan.moj.data.CompanionState

/** Waits for the companion avatar to resolve with a timeout. */
suspend fun awaitCompanionAvatar(viewModel: ChatViewModel): CompanionState =
    viewModel.awaitCompanionAvatar(45_000L)
