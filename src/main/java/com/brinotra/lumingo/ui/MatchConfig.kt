/*
 * One engine's settings; key joins backend and modelPath without separator.
 */
package com.brinotra.lumingo.ui

/**
 * 机机对弈中一方引擎的设定：后端、显示名与模型路径。
 * key 由后端与模型路径拼接而成。
 */
class MatchConfig(val backend: String, val label: String, val modelPath: String = "") {
    val key get() = backend + modelPath
}
