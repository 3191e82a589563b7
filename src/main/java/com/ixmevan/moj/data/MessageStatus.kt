package com.ixmevan.moj.data

/** Delivery steps of a user message, and the steps of the wait for a reply. */
enum class MessageStatus {
    SENDING, SENT, DELIVERED, READ, SYNCING, THINKING, TYPING
}
