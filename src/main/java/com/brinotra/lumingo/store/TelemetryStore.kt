/*
 * Reads and accumulates lifetime usage counters in a private SharedPreferences file: an install ID
 * made on first access, search and visit counts, and analysis seconds. add reads the current
 * totals and writes back the sums in one asynchronously applied edit.
 */
package com.brinotra.lumingo.store

import android.content.Context
import java.util.UUID

/**
 * 累计使用统计的本地持久化:稳定安装 ID、累计查询数、累计来访数、累计分析秒数,
 * 存在 SharedPreferences "lumingo-telemetry"。
 */
internal class TelemetryStore(context: Context) {
    /**
     * The file and key names must match those in TelemetryKeys.kt.
     */
    private val prefs = context.getSharedPreferences("lumingo-telemetry", Context.MODE_PRIVATE)

    /** 安装 ID:首问首生,此后恒定。 */
    val installId: String
        get() {
            val have = prefs.getString("installId", "")
            // getString may give null; both null and empty mean no ID yet, so one is generated and
            // saved.
            if (!have.isNullOrEmpty()) return have
            val fresh = UUID.randomUUID().toString()
            prefs.edit().putString("installId", fresh).apply()
            return fresh
        }

    val searches: Long get() = prefs.getLong("searches", 0)
    val visits: Long get() = prefs.getLong("visits", 0)
    /**
     * Seconds are stored as a Float, so the Double loses precision on every round trip.
     */
    val analysisSeconds: Double get() = prefs.getFloat("analysisSeconds", 0f).toDouble()

    /** 累加一段增量;全为零则不写。 */
    fun add(totals: TelemetryTotals) {
        if (totals.searches == 0L && totals.visits == 0L && totals.analysisSeconds <= 0) return
        prefs.edit()
            .putLong("searches", searches + totals.searches)
            .putLong("visits", visits + totals.visits)
            .putFloat("analysisSeconds", (analysisSeconds + totals.analysisSeconds).toFloat())
            .apply()
    }
}
