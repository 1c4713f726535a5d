package com.brinotra.lumingo.recognition

/**
 * Defaults match RECTIFY_DEST: the first line is at 60 and steps are 40, so 18 steps reach 780.
 */
data class Grid(
    val x0: Double = 60.0,
    val y0: Double = 60.0,
    val dx: Double = 40.0,
    val dy: Double = 40.0,
    val refined: Boolean = false,
)
