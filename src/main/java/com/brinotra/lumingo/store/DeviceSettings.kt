/*
 * Keeps four device-level preferences in SharedPreferences and mirrors each one in a Compose
 * mutable state so the UI recomposes when it changes. Each state is seeded once at construction
 * from the stored value, or from a default when nothing is stored. Each setter updates the state
 * first, then queues a background write with apply().
 */
package com.brinotra.lumingo.store

import android.content.Context
import androidx.compose.runtime.mutableStateOf

/**
 * 设备级偏好设置——不随棋谱存储，只随设备保留。持久化到 SharedPreferences。
 * Compose 状态用 mutableStateOf，便于滑块 / 选择器响应。
 */
class DeviceSettings(context: Context) {
    /**
     * The file name and keys come from DeviceSettingsKeys.kt, and MODE_PRIVATE limits access to
     * this app.
     */
    private val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * getString is declared nullable, so the elvis fallback keeps the state non-null.
     */
    private val rulesState = mutableStateOf(prefs.getString(KEY_RULES, "Chinese") ?: "Chinese")
    private val paceState = mutableStateOf(prefs.getInt(KEY_PACE, DEFAULT_PACE))
    /**
     * SharedPreferences has no double type, so these values are stored as Float. After a restart
     * 0.04 reads back as 0.03999999910593033.
     */
    private val aggressionState = mutableStateOf(prefs.getFloat(KEY_AGGRESSION, DEFAULT_AGGRESSION.toFloat()).toDouble())
    private val breadthState = mutableStateOf(prefs.getFloat(KEY_BREADTH, DEFAULT_BREADTH.toFloat()).toDouble())

    var rules: String
        get() = rulesState.value
        set(v) { rulesState.value = v; prefs.edit().putString(KEY_RULES, v).apply() }

    var paceSeconds: Int
        get() = paceState.value
        set(v) { paceState.value = v; prefs.edit().putInt(KEY_PACE, v).apply() }

    var analysisAggression: Double
        get() = aggressionState.value
        set(v) { aggressionState.value = v; prefs.edit().putFloat(KEY_AGGRESSION, v.toFloat()).apply() }

    var analysisBreadth: Double
        get() = breadthState.value
        set(v) { breadthState.value = v; prefs.edit().putFloat(KEY_BREADTH, v.toFloat()).apply() }
}
