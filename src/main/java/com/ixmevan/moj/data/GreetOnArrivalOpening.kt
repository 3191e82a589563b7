package com.ixmevan.moj.data

/** Fetches the companion opening for the given tone. */
suspend fun greetOpening(tone: String): Pair<String, String>? = MojApi.getOpening(tone)
