/*
 * Called by EngineService before the OpenCL probe; errors on one file are skipped or logged and
 * the loop moves on to the rest.
 */
package com.brinotra.lumingo.engine

import android.content.Context
import android.util.Log

import java.io.File
import java.io.FileOutputStream

import kotlin.jvm.JvmStatic

// 把 assets 里自带的 OpenCL 调优文件拷到 filesDir/DIR;只有大小和 asset 不同时才重写。
object GpuTuneFiles {
    const val DIR = ".katago/opencltuning"
    private const val ASSET_DIR = "opencltuning"
    @JvmStatic
    fun seed(context: Context) {
        // A missing, unlistable or empty asset directory makes seeding a no-op.
        val names = runCatching { context.assets.list(ASSET_DIR) }.getOrNull() ?: return
        if (names.isEmpty()) return
        val dir = File(context.filesDir, DIR)
        for (n in names) {
            val asset = "$ASSET_DIR/$n"
            // available() on the opened asset is taken as its size; assets that fail to open are
            // skipped.
            val size = runCatching { context.assets.open(asset).use { it.available().toLong() } }
                .getOrNull() ?: continue
            val dst = File(dir, n)
            // A missing destination has length 0, so it is written unless the asset is empty.
            if (dst.length() == size) continue
            runCatching {
                dir.mkdirs()
                context.assets.open(asset).use { i -> FileOutputStream(dst).use { o -> i.copyTo(o) } }
            }.onFailure { Log.w("LuminGoProbe", "tune seed failed: $n", it) }
        }
    }
}
