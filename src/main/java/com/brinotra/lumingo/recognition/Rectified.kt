package com.brinotra.lumingo.recognition

import org.opencv.core.Mat

/** A board cropped + flattened to a square, with the matrices tying it back to the source photo. */
data class Rectified(val warped: Mat, val matrix: Mat, val inverse: Mat)
