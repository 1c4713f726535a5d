/*
 * Holds one candidate quadrilateral: its corner points and a confidence score.
 */
package com.brinotra.lumingo.recognition

import org.opencv.core.Point

internal data class Candidate(val confidence: Double, val corners: Array<Point>)
