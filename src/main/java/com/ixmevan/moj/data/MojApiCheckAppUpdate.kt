package com.ixmevan.moj.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * A non-2xx status, a body without ok=true and any exception all return null, so callers cannot
 * tell these apart. The channel defaults to this build's flavor, the one the payment calls send.
 */
suspend fun MojApi.checkAppUpdate(versionCode: Int, channel: String = "full"): AppUpdateInfo? = withContext(Dispatchers.IO) {
    try {
        val req = Request.Builder()
            .url("${MojApi.BASE_URL}/api/app/check-update?version_code=$versionCode&channel=$channel")
            .header("X-Session-ID", MojApi.sessionId)
            .get()
            .build()

        val resp = MojApi.client.newCall(req).execute()
        // The status is checked before reading the body, so error responses are never parsed.
        if (!resp.isSuccessful) { resp.close(); return@withContext null }

        val text = resp.body?.string() ?: "{}"
        val j = JSONObject(text)

        if (!j.optBoolean("ok", false)) return@withContext null

        AppUpdateInfo(
            ok = true,
            hasUpdate = j.optBoolean("has_update", false),
            currentClientCode = j.optInt("current_client_code", versionCode),
            latestVersionCode = j.optInt("latest_version_code", versionCode),
            latestVersionName = j.optString("latest_version_name", "1.0.0"),
            changelog = j.optString("changelog", ""),
            isMandatory = j.optBoolean("is_mandatory", false),
            downloadUrl = j.optString("download_url", ""),
            bazaarUrl = j.optString("bazaar_url", "bazaar://details?id=com.ixmevan.moj")
        )
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
