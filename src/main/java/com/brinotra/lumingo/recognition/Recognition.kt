/*
 * Holds one recognition result: the board, three probabilities per point, the corners and their
 * confidence, the warp, and the grid. photoProbability and route stay mutable so they can be set
 * after construction.
 */
package com.brinotra.lumingo.recognition

import org.opencv.core.Mat
import org.opencv.core.Point

public data class Recognition(
    val board: IntArray,
    val probabilities: FloatArray,
    val corners: Array<Point>,
    val cornerConfidence: Double,
    val warped: Mat,
    val inverse: Mat,
    val grid: Grid,
    val selectionConfidence: Double?,
) {
    public var photoProbability: Double = 0.0
    public var route: String = ""

    public fun probabilitiesMaxMean(): Double {
        var total = 0.0
        // Expects at least 361*3 probabilities laid out three per point, and averages each point's
        // largest one.
        for (i in 0 until 361) {
            total += probabilities[i * 3]
                .coerceAtLeast(probabilities[i * 3 + 1])
                .coerceAtLeast(probabilities[i * 3 + 2])
        }
        return total / 361.0
    }
}
