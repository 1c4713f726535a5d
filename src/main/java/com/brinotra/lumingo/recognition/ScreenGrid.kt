package com.brinotra.lumingo.recognition

import kotlin.math.abs
import kotlin.math.max
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/**
 * Finds a screenshot's 19×19 grid with plain OpenCV: thin dark strokes (adaptive threshold) are
 * kept only where they run long horizontally / vertically, projected onto the axes, and the 19
 * evenly spaced lines with the most support give the outer lines. Returns the corners TL, TR, BR,
 * BL and a confidence in 0..1 (the share of the 38 expected lines that were found).
 */
fun detectScreenGrid(image: Mat): Pair<Array<Point>, Double> {
    val gray = Mat()
    Imgproc.cvtColor(image, gray, Imgproc.COLOR_BGR2GRAY)
    val strokes = Mat()
    Imgproc.adaptiveThreshold(gray, strokes, 255.0, Imgproc.ADAPTIVE_THRESH_MEAN_C,
        Imgproc.THRESH_BINARY_INV, 15, 10.0)
    gray.release()
    val (x0, x1, foundX) = evenLines(linePositions(strokes, vertical = true))
    val (y0, y1, foundY) = evenLines(linePositions(strokes, vertical = false))
    strokes.release()
    val corners = arrayOf(Point(x0, y0), Point(x1, y0), Point(x1, y1), Point(x0, y1))
    return corners to (foundX + foundY) / 38.0
}

/** Centres of the long vertical (or horizontal) strokes, in pixels along the other axis. */
private fun linePositions(strokes: Mat, vertical: Boolean): DoubleArray {
    val length = max(10, (if (vertical) strokes.rows() else strokes.cols()) / 30)
    val kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT,
        if (vertical) Size(1.0, length.toDouble()) else Size(length.toDouble(), 1.0))
    val lines = Mat()
    Imgproc.morphologyEx(strokes, lines, Imgproc.MORPH_OPEN, kernel)
    val profileMat = Mat()
    // Vertical lines sum down each column; horizontal ones along each row.
    Core.reduce(lines, profileMat, if (vertical) 0 else 1, Core.REDUCE_SUM, CvType.CV_32F)
    lines.release()
    val profile = FloatArray(profileMat.total().toInt())
    profileMat.get(0, 0, profile)
    profileMat.release()
    val top = profile.maxOrNull() ?: 0f
    if (top <= 0f) throw RecognitionException("no screen grid")
    // Runs of neighbouring strong entries form one line, placed at their weighted centre.
    val centres = ArrayList<Double>()
    var i = 0
    while (i < profile.size) {
        if (profile[i] < 0.25f * top) { i++; continue }
        var weight = 0.0
        var sum = 0.0
        while (i < profile.size && profile[i] >= 0.25f * top) {
            weight += profile[i]; sum += profile[i] * i.toDouble(); i++
        }
        centres.add(sum / weight)
    }
    return centres.toDoubleArray()
}

/** The first and last of the 19 evenly spaced [positions] best supported, and how many matched. */
private fun evenLines(positions: DoubleArray): Triple<Double, Double, Int> {
    var best: Triple<Double, Double, Int>? = null
    for (a in positions.indices) for (b in a + 1 until positions.size) {
        val spacing = (positions[b] - positions[a]) / 18.0
        if (spacing < 4.0) continue
        val found = (0 until 19).count { k ->
            val expected = positions[a] + k * spacing
            positions.any { abs(it - expected) <= 0.2 * spacing }
        }
        // On equal support the wider grid wins.
        if (best == null || found > best.third ||
            (found == best.third && positions[b] - positions[a] > best.second - best.first)) {
            best = Triple(positions[a], positions[b], found)
        }
    }
    if (best == null || best.third < 15) throw RecognitionException("no screen grid")
    return best
}
