/*
 * Enumerates the five PhotoStage values: pick, loading, confirm, manual and error.
 */
package com.brinotra.lumingo.ui

internal enum class PhotoStage { PICK, LOADING, CONFIRM, MANUAL, ERROR }
