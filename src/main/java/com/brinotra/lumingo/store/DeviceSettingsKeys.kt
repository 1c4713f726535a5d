/*
 * Holds the preference file name, keys and defaults for DeviceSettings. JvmName makes Java callers
 * see them as DeviceSettingsKt statics.
 */
@file:JvmName("DeviceSettingsKt")

package com.brinotra.lumingo.store

// 偏好键名、默认值。
internal const val FILE = "lumingo-device"
internal const val KEY_RULES = "rules"
internal const val KEY_PACE = "paceSeconds"
internal const val KEY_AGGRESSION = "analysisAggression"
internal const val KEY_BREADTH = "analysisBreadth"

internal const val DEFAULT_PACE = 4
const val DEFAULT_AGGRESSION = 0.0
const val DEFAULT_BREADTH = 0.04
