package com.ixmevan.moj.update

import com.ixmevan.moj.data.AppUpdateInfo

/** Where an update for this build comes from. */
object UpdateChannel {
    /** The link the update notification opens: the direct download when the server gives one, else the store page. */
    fun notificationUrl(info: AppUpdateInfo): String = info.downloadUrl.ifBlank { info.bazaarUrl }
}
