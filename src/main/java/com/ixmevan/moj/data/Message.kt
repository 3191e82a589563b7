package com.ixmevan.moj.data

import java.util.UUID

/**
 * One chat bubble. A new message gets a random id; messages from the server keep theirs.
 */
data class Message(
    val id: String = UUID.randomUUID().toString(),
    val text: String,
    val isUser: Boolean = false,
    val time: String = "",
    val rawTime: String = "",
    val imageUri: String? = null,
    val imagePreviewUri: String? = null,
    val mediaUrl: String? = null,
    val mediaType: String = "",
    val isMediaLoading: Boolean = false,
    val caption: String? = null,
    val replyToId: String? = null,
    val replyToText: String? = null,
    val replyToSender: String? = null,
    val sender: String? = null,
    val isGreeting: Boolean = false,
    val isError: Boolean = false,
    val type: String = "",
    val status: MessageStatus = MessageStatus.READ,
)
