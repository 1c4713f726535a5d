package com.brinotra.lumingo.engine

// 开始分析的结果:是否已开始、开始时刻,以及失败时的问题描述。
internal data class BeginResult(val started: Boolean, val startedAt: Long, val problem: String)
