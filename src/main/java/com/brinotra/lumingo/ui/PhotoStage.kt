package com.brinotra.lumingo.ui

/**
 * Each value names one step of the photo flow.
 */
private enum class PhotoStage { PICK, LOADING, CONFIRM, MANUAL, ERROR }
