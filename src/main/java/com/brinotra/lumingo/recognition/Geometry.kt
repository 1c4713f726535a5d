package com.brinotra.lumingo.recognition

import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * Corners span 60..780 in the 840x840 output, so 720 / 18 = 40 px per grid step, matching the Grid
 * defaults.
 */
val RECTIFY_DEST = arrayOf(Point(60.0, 60.0), Point(780.0, 60.0), Point(780.0, 780.0), Point(60.0, 780.0))

fun contourArea(points: Array<Point>): Double {
    var sum = 0.0
    for (i in points.indices) {
        val p1 = points[i]
        val p2 = points[(i + 1) % points.size]
        sum += p1.x * p2.y - p2.x * p1.y
    }
    // Signed shoelace area whose sign follows winding: (0,0),(1,0),(1,1),(0,1) gives +1, the
    // reverse order gives -1. Callers take abs.
    return sum / 2.0
}

private fun isConvex(points: Array<Point>): Boolean {
    var turnsRight = false
    var turnsLeft = false
    for (i in points.indices) {
        val p1 = points[i]
        val p2 = points[(i + 1) % points.size]
        val p3 = points[(i + 2) % points.size]
        val cross = (p2.x - p1.x) * (p3.y - p2.y) - (p2.y - p1.y) * (p3.x - p2.x)
        if (cross > 0) turnsRight = true
        if (cross < 0) turnsLeft = true
    }
    // Collinear triples (cross == 0) set neither flag, so they never reject a shape.
    return !(turnsRight && turnsLeft)
}

fun orderCorners(points: Array<Point>): Array<Point> {
    if (points.size != 4 || points.any { !it.x.isFinite() || !it.y.isFinite() }) throw RecognitionException("expected four finite points")
    val cx = points.map { it.x }.average()
    val cy = points.map { it.y }.average()
    // Ascending angle around the centroid; with y pointing down this runs clockwise on screen.
    val ccw = points.sortedBy { atan2(it.y - cy, it.x - cx) }
    // Start at the smallest x+y, the top-left in image coordinates, so the order lines up with
    // RECTIFY_DEST.
    val start = ccw.indices.minBy { ccw[it].x + ccw[it].y }
    val ordered = Array(4) { ccw[(start + it) % 4] }
    if (!isConvex(ordered) || abs(contourArea(ordered)) < 1.0) throw RecognitionException("invalid quadrilateral")
    return ordered
}

fun matOfPoints(points: Array<Point>) = MatOfPoint2f(*points.copyOf())

fun rectify(image: Mat, corners: Array<Point>): Rectified {
    val ordered = orderCorners(corners)
    val forward = Imgproc.getPerspectiveTransform(matOfPoints(ordered), matOfPoints(RECTIFY_DEST))
    val rectified = Mat()
    Imgproc.warpPerspective(image, rectified, forward, Size(840.0, 840.0))
    val inverse = Mat()
    // The inverse maps rectified coordinates back to image coordinates.
    Core.invert(forward, inverse, Core.DECOMP_LU)
    return Rectified(rectified, forward, inverse)
}

fun requireUnambiguousOrientation(corners: Array<Point>, minimumGap: Double = 0.10) {
    val sums = corners.map { it.x + it.y }.sorted()
    val sides = corners.indices.map { i ->
        val next = corners[(i + 1) % 4]
        hypot(corners[i].x - next.x, corners[i].y - next.y)
    }
    val cell = sides.average() / 18.0
    // Two corners with near-equal x+y make the top-left choice unstable. For example, sides of 360
    // give cell 20, so the gap must be at least 2 px.
    if (cell <= 0 || sums[1] - sums[0] < minimumGap * cell) {
        throw RecognitionException("ambiguous board orientation: rotate the image slightly")
    }
}

fun checkBounds(corners: Array<Point>, width: Int, height: Int) {
    if (corners.any { it.x < 0 || it.x >= width || it.y < 0 || it.y >= height })
        throw RecognitionException("corners out of image")
}

fun validateCorners(points: Array<Point>, width: Int, height: Int): Array<Point> {
    checkBounds(points, width, height)
    val area = abs(contourArea(points))
    val sides = points.indices.map { i ->
        val next = points[(i + 3) % 4]
        hypot(points[i].x - next.x, points[i].y - next.y)
    }
    // Requires area of at least 1% of the image, no side under 8 px, and a longest/shortest side
    // ratio of at most 8.
    if (area < 0.01 * width * height || sides.min() < 8.0 || sides.max() / sides.min() > 8.0)
        throw RecognitionException("no board found: implausible geometry")
    return points
}

// Per corner: mean of the two adjacent side lengths, in grid steps.
fun localSpacings(corners: Array<Point>): DoubleArray {
    val sides = DoubleArray(4) { i ->
        val point = corners[(i + 1) % 4]
        hypot(corners[i].x - point.x, corners[i].y - point.y) / 18.0
    }
    return DoubleArray(4) { i -> (sides[i] + sides[(i + 3) % 4]) / 2.0 }
}

fun perspectiveTransformPoints(points: Array<Point>, matrix: Mat): Array<Point> {
    val output = MatOfPoint2f()
    Core.perspectiveTransform(matOfPoints(points), output, matrix)
    return output.toArray()
}

fun floatMat(rows: Int, cols: Int, values: FloatArray): Mat {
    return Mat(rows, cols, CvType.CV_32F).also { it.put(0, 0, values) }
}
