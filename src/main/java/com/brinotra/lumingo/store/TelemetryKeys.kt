/*
 * Declares the preferences file name and key names for the lifetime usage counters.
 */
@file:JvmName("TelemetryStoreKt")

package com.brinotra.lumingo.store

// prefs 文件名 + 键。
private const val TELEMETRY_FILE = "lumingo-telemetry"
private const val KEY_INSTALL_ID = "installId"
private const val KEY_SEARCHES = "searches"
private const val KEY_VISITS = "visits"
private const val KEY_SECONDS = "analysisSeconds"
