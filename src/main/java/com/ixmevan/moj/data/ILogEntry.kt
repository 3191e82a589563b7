/*
 * Immutable log record that pairs a time string with content and a mood, and all three values are
 * required.
 */
package com.ixmevan.moj.data

data class ILogEntry(val time: String, val content: String, val mood: String)
