package com.brinotra.lumingo.engine

import com.brinotra.lumingo.model.Analysis

// 一次引擎读数:分析结果、速率、读取时的墙钟时刻,以及引擎上报的已用秒数。
internal data class EngineReading(
    val analysis: Analysis,
    val rate: Double,
    val wallNowMs: Long = System.currentTimeMillis(),
    val elapsedSeconds: Double = 0.0,
)
