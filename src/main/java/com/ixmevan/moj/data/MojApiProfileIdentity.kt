/*
 * Sends the user's profile and companion identity fields in a single JSON POST. It returns the
 * server's ok flag, or false when that flag is absent or the call throws.
 */
package com.ixmevan.moj.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

suspend fun MojApi.profileIdentity(
        userName: String? = null, companionName: String? = null, birthDate: String? = null,
        photoB64: String? = null, signatureB64: String? = null, avatarKind: String? = null,
        companionTone: String? = null, sadPref: String? = null,
        companionGender: String? = null, userGender: String? = null
): Boolean = withContext(Dispatchers.IO) {
        try {
                val body = JSONObject()
                // org.json removes a key when it is put with null, so a null name or birth date is
                // left out of the body, not sent as JSON null.
                body.put("user_name", userName)
                body.put("companion_name", companionName)
                body.put("birth_date", birthDate)
                // These optional fields are also skipped when blank, unlike the three above, where
                // an empty string is still sent.
                if (!photoB64.isNullOrBlank()) body.put("photo_b64", photoB64)
                if (!signatureB64.isNullOrBlank()) body.put("signature_b64", signatureB64)
                if (!avatarKind.isNullOrBlank()) body.put("avatar_kind", avatarKind)
                if (!companionTone.isNullOrBlank()) body.put("companion_tone", companionTone)
                if (!sadPref.isNullOrBlank()) body.put("sad_pref", sadPref)
                if (!companionGender.isNullOrBlank()) body.put("companion_gender", companionGender)
                if (!userGender.isNullOrBlank()) body.put("user_gender", userGender)
                val req =
                        Request.Builder()
                                .url("${BASE_URL}/api/profile/identity")
                                .header("X-Session-ID", sessionId)
                                .post(body.toString().toRequestBody("application/json".toMediaType()))
                                .build()
                val resp = client.newCall(req).execute()
                // The result comes only from the body's ok field, not the HTTP status; a body that
                // isn't JSON throws and ends as false.
                JSONObject(resp.body?.string() ?: "{}").optBoolean("ok", false)
        } catch (_: Exception) {
                false
        }
}
