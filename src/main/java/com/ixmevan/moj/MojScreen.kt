package com.ixmevan.moj

/** The top-level screens MainActivity switches between. */
enum class MojScreen {
    SPLASH, ENTRY, DESC, IDENTITY, AWAKENING, WELCOME, HOME
}
