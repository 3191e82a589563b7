package com.ixmevan.moj.ui

/**
 * Private, so only code in this file can build steps.
 */
private data class Step(
    val n: String,
    val icon: String,
    val title: String,
    val body: String
)
