/*
 * Holds the fixed home module order plus a Compose-observed set of hidden module names.
 */
package com.ixmevan.moj.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object HomeRegistry {
    val layout: List<HomeModule> = listOf(HomeModule.PRESENCE, HomeModule.BENTO)
    var hidden: Set<String> by mutableStateOf(emptySet())
    @JvmName("applyHidden")
    fun setHidden(names: Set<String>) { hidden = names }
    /**
     * Compares enum names, so unmatched strings hide nothing and the order stays fixed.
     */
    fun getVisible(): List<HomeModule> = layout.filter { it.name !in hidden }
}
