/*
 * Alarm time and label, defaulting to 7:00 with a fixed label.
 */
package com.ixmevan.moj.data

data class PendingAlarmInfo(
    val hour: Int = 7,
    val minute: Int = 0,
    val label: String = "یادآور موج",
)
