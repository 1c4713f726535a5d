/*
 * Provides small shared pieces for the engine: a thread count clamped to 2..8, lists of candidate
 * paths for the TF3 files, a text key that identifies a position, an empty probe position, and
 * number formatting.
 */
package com.brinotra.lumingo.engine

import com.brinotra.lumingo.js.numberToString
import com.brinotra.lumingo.model.sgfCoord
import com.brinotra.lumingo.sgf.SgfPosition

import java.util.Locale

private const val CPU_THREADS_MAX = 8
private const val CPU_THREADS_MIN = 2
// 中文规则贴目 7.5。
private const val PROBE_KOMI = 7.5

/**
 * Each list holds two paths: one under the device temp directory and one under the app's external
 * files directory.
 */
internal val TF3_RAW_CANDIDATES = listOf(
    "/data/local/tmp/lumingo-tf3.bin.gz",
    "/storage/emulated/0/Android/data/com.brinotra.lumingo/files/lumingo-tf3.bin.gz",
)
internal val TF3_NPU_MANIFEST_CANDIDATES = listOf(
    "/data/local/tmp/lumingo-tf3-npu.mobile-katago.json",
    "/storage/emulated/0/Android/data/com.brinotra.lumingo/files/lumingo-tf3-npu.mobile-katago.json",
)
internal val TF3_NPU_FP16_MANIFEST_CANDIDATES = listOf(
    "/data/local/tmp/lumingo-tf3-npu-fp16.mobile-katago.json",
    "/storage/emulated/0/Android/data/com.brinotra.lumingo/files/lumingo-tf3-npu-fp16.mobile-katago.json",
)

// CPU 线程数:可用处理器数,限制在 [CPU_THREADS_MIN, CPU_THREADS_MAX]。
internal fun cpuThreads(): Int = Runtime.getRuntime().availableProcessors().coerceIn(CPU_THREADS_MIN, CPU_THREADS_MAX)

// 局面键:规则、贴目、先手、摆子与着法序列拼成的字符串。
internal fun positionKey(pos: SgfPosition): String = buildString {
    append(pos.rules)
    append(' ').append(pos.komi.jsString())
    append(' ').append(pos.firstPlayer)
    // Setup is indexed y * 19 + x, so index 60 gives sgfCoord(3, 3). A value of 0 is skipped, 1 is
    // written as B and any other value as W.
    pos.setup.forEachIndexed { at, color ->
        if (color != 0) append(' ').append(if (color == 1) 'B' else 'W').append(sgfCoord(at % 19, at / 19))
    }
    // Passes are written as "-", so a pass and a played move never produce the same key.
    for (m in pos.moves) append(' ').append(if (m.pass) "-" else sgfCoord(m.x, m.y))
}

// 探针局面:空盘、黑先、中文规则、贴目 7.5。
internal fun probePosition(): SgfPosition =
    SgfPosition().also { it.firstPlayer = 1; it.komi = PROBE_KOMI; it.rules = "Chinese" }

/**
 * Locale.US keeps the decimal point a dot on any device; for example, 7.5.toFixed(2) gives "7.50".
 */
internal fun Double.toFixed(digits: Int): String = String.format(Locale.US, "%." + digits + "f", this)
private fun Double.jsString(): String = numberToString(this)
