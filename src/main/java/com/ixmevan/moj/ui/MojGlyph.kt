/*
 * Names a fixed set of glyphs as enum constants; each carries only its name and ordinal.
 */
package com.ixmevan.moj.ui

enum class MojGlyph {
    Scroll, Gallery, Camera, Soul, Key, Purse,
    User, Target, Spark, Home, Chat, Bell, Mic, Stop, Play, Pause, ArrowUp, Chevron,
    Moon,
    Feather,
    Eye,
    Volume,
    Mute,
    Close,
    Music,
    Film,
    Gift,
    Copy,
    Plus,
    Drop,
    Check,
    Reply,
    VoiceWaves,
    Trash,
}
