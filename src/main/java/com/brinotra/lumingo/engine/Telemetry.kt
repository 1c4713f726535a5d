package com.brinotra.lumingo.engine

// Telemetry values: model/backend and device identity, timing, search counts and results.
internal data class Telemetry(
    val modelId: String, val backendId: String, val platform: String,
    val deviceModel: String, val osVersion: String,
    val wallSeconds: Double, val positions: Int, val visits: Int,
    val measuredRate: Double, val blackWinRate: Double?, val blackLead: Double?
)
