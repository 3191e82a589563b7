package com.ixmevan.moj.ui

import android.content.Context

/**
 * Keeps a saved profile in the local identity. The profile's name is the companion's; the tagline
 * has no local copy and comes back with the next state load.
 */
fun MojIdentity.updateUserProfile(ctx: Context, name: String, tagline: String) {
    updateCompanionName(ctx, name)
}
