package com.brinotra.lumingo.store

/**
 * 一段会话的遥测增量:查询数/来访数/分析秒的净增量。
 */
class TelemetryTotals(
    val searches: Long,
    val visits: Long,
    val analysisSeconds: Double,
)
