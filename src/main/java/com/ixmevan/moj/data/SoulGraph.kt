package com.ixmevan.moj.data

// ── Soul Graph Data ──────────────────────────────────────────────────────────

data class SoulGraph(
    val nodes: List<SoulNode> = emptyList()
)
