package com.brinotra.lumingo.engine

// 当前引擎配置:后端、模型名、模型标识与后端标识。
internal data class EngineConfig(val backend: String, val modelName: String, val modelId: String, val backendId: String)
