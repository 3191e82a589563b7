/*
 * Carries an update-check reply: success flag, current and latest version codes, changelog,
 * mandatory flag and download links.
 */
package com.ixmevan.moj.data

data class AppUpdateInfo(
    val ok: Boolean,
    val hasUpdate: Boolean,
    val currentClientCode: Int,
    val latestVersionCode: Int,
    val latestVersionName: String,
    val changelog: String,
    val isMandatory: Boolean,
    val downloadUrl: String = "",
    val bazaarUrl: String
)
