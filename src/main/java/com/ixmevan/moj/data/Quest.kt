/*
 * Quest progress toward a target, with its reward and claim state.
 */
package com.ixmevan.moj.data

data class Quest(
    val key: String,
    val title: String,
    val progress: Int,
    val target: Int,
    val reward: Int,
    val claimed: Boolean,
    val complete: Boolean,
)
