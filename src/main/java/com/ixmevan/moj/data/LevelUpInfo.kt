/*
 * Carries an old level, a new level and a reward amount, and none of these three properties has a
 * default.
 */
package com.ixmevan.moj.data

data class LevelUpInfo(
    val oldLevel: Int,
    val newLevel: Int,
    val reward: Int,
)
