/*
 * Visible tab keys as Compose state; setEnabled replaces the whole set.
 */
package com.ixmevan.moj.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Which bottom tabs are visible. */
object MojTabs {
    var enabled by mutableStateOf(setOf("home", "chat", "me", "inbox"))
    /**
     * Renamed because the property's generated setter already has this JVM signature.
     */
    @JvmName("applyEnabled")
    fun setEnabled(tabs: Set<String>) { enabled = tabs }
}
