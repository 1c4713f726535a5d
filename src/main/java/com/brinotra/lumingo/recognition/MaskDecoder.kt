package com.brinotra.lumingo.recognition

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfInt
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

fun decodeMaskSubpixel(heat80: FloatArray, transform: Letterbox): Pair<Array<Point>, Double> {
    val heat = floatMat(80, 80, heat80)
    val heat320 = Mat()
    // A 4x bilinear upsample gives the contour finer steps than the 80x80 heat cells.
    Imgproc.resize(heat, heat320, Size(320.0, 320.0), 0.0, 0.0, Imgproc.INTER_LINEAR)
    heat.release()
    val binary = Mat()
    Core.compare(heat320, Scalar(0.5), binary, Core.CMP_GE)
    val kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(3.0, 3.0))
    val closed = Mat()
    // Closing with a 3x3 kernel fills one-pixel gaps before the contour search.
    Imgproc.morphologyEx(binary, closed, Imgproc.MORPH_CLOSE, kernel)
    val contours = ArrayList<MatOfPoint>()
    Imgproc.findContours(closed, contours, Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE)
    // Mean heat inside the closed mask is returned as a score alongside the corners. It is taken
    // here so the masks are released before any of the failures below.
    val mean = Core.mean(heat320, closed).`val`[0]
    heat320.release()
    binary.release()
    closed.release()
    if (contours.isEmpty()) throw RecognitionException("no board region")
    // Never null, because the empty case was rejected above.
    val board = contours.maxByOrNull { Imgproc.contourArea(it) }!!
    // 800 px² at 320 scale is about 28x28.
    if (Imgproc.contourArea(board) < 800.0) throw RecognitionException("board region too small")

    val hullIndices = MatOfInt()
    Imgproc.convexHull(board, hullIndices, false)
    val raw = board.toArray()
    val hullPoints = hullIndices.toArray().map { raw[it] }.toTypedArray()
    val hullFloat = MatOfPoint2f(*hullPoints.copyOf())
    val perimeter = Imgproc.arcLength(hullFloat, true)
    var polygon: MatOfPoint2f? = null
    // Epsilon sweeps from 0.5% to 8% of the perimeter, and the first 4-vertex result wins, so the
    // tightest fit is kept.
    for (step in 0 until 40) {
        val epsilon = (0.005 + 0.075 / 39.0 * step) * perimeter
        val approximation = MatOfPoint2f()
        Imgproc.approxPolyDP(hullFloat, approximation, epsilon, true)
        if (approximation.rows() == 4) {
            polygon = approximation
            break
        }
        approximation.release()
    }
    val quadrilateral = polygon ?: throw RecognitionException("board region is not quadrilateral")
    val points320 = quadrilateral.toArray()
    val corners = points320.map { point ->
        Point((point.x - 1.5 - transform.left) / transform.sx, (point.y - 1.5 - transform.top) / transform.sy)
    }.toTypedArray()
    val ordered = orderCorners(corners)
    return ordered to mean
}

/** Element-wise logistic of mask logits; a NaN logit means the net failed on this input. */
fun sigmoid(logits: FloatArray): FloatArray = FloatArray(logits.size) { i ->
    val v = logits[i]
    if (v.isNaN()) throw RecognitionException("mask output is not a number")
    1f / (1f + kotlin.math.exp(-v))
}
