/*
 * Finds a board's corners in a frame by running a mask network over the full frame and over square
 * crops slid along the longer side, in batches of up to 16. Each mask is sigmoid-decoded against a
 * 320 letterbox, validated in crop coordinates, shifted into frame coordinates and optionally
 * refined. A box that fails any step is dropped. The surviving candidates are ranked by confidence
 * plus small bonuses for relative area and for gridEvidence, which warps the quad and measures
 * gradient peaks at 19 evenly spaced lines per axis. median serves both scoring steps.
 */
package com.brinotra.lumingo.recognition

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/** Grid-ness of a warped candidate (38 line peaks, each against the median of 17 neighbouring profile values). */
fun gridEvidence(image: Mat, corners: Array<Point>): Double {
    // Board corners map to 30..390 in a 420 image, so the 30-pixel margin keeps each line's ±8
    // window inside the warp.
    val target = MatOfPoint2f(Point(30.0, 30.0), Point(390.0, 30.0), Point(390.0, 390.0), Point(30.0, 390.0))
    val matrix = Imgproc.getPerspectiveTransform(matOfPoints(orderCorners(corners)), target)

    val gray = Mat()
    Imgproc.cvtColor(image, gray, Imgproc.COLOR_BGR2GRAY)
    val warped = Mat()
    Imgproc.warpPerspective(gray, warped, matrix, Size(420.0, 420.0))
    gray.release()
    matrix.release()

    val gx = Mat()
    val gy = Mat()
    Imgproc.Sobel(warped, gx, CvType.CV_32F, 1, 0, 3)
    Imgproc.Sobel(warped, gy, CvType.CV_32F, 0, 1, 3)
    warped.release()
    val ax = Mat()
    val ay = Mat()
    // Taking absdiff against zero yields absolute gradient magnitudes, so light-to-dark and
    // dark-to-light edges count alike.
    Core.absdiff(gx, Scalar.all(0.0), ax)
    Core.absdiff(gy, Scalar.all(0.0), ay)
    gx.release(); gy.release()

    val colProfile = Mat()
    val rowProfile = Mat()
    // colProfile is the mean |gx| of each of the 420 columns over rows 30..390. rowProfile is the
    // mean |gy| of each row over columns 30..390. This keeps the margins beyond the board out of
    // both averages.
    Core.reduce(ax.submat(30, 391, 0, 420), colProfile, 0, Core.REDUCE_AVG, CvType.CV_32F)
    Core.reduce(ay.submat(0, 420, 30, 391), rowProfile, 1, Core.REDUCE_AVG, CvType.CV_32F)
    ax.release(); ay.release()

    val col = FloatArray(420)
    val row = FloatArray(420)
    colProfile.get(0, 0, col)
    rowProfile.get(0, 0, row)
    colProfile.release(); rowProfile.release()

    val scores = ArrayList<Double>(38)
    for (profile in listOf(col, row)) {
        for (line in 0 until 19) {
            // Line centres run 30, 50, ..., 390, giving 19 lines spaced 20 pixels apart.
            val c = 30 + 20 * line
            var peak = Float.NEGATIVE_INFINITY
            // Taking the max over ±2 pixels lets a line that is slightly off its expected centre
            // still score.
            for (k in c - 2..c + 2) peak = maxOf(peak, profile[k])
            // The background window c-8..c+8 includes the peak window. The median of 17 values
            // stays near the surrounding level despite those five.
            val background = DoubleArray(17) { profile[c - 8 + it].toDouble() }
            val bg = median(background)
            // The score is relative contrast, with +4 damping flat regions. For example, peak 24
            // and background 8 give 16/12 ≈ 1.33. A peak below the background scores 0.
            scores.add(max(0.0, (peak - bg).toDouble()) / (bg + 4.0))
        }
    }
    // The median over all 38 lines resists a few outlier lines, and the cap of 2 bounds its weight
    // in ranking.
    return min(2.0, median(scores.toDoubleArray()))
}

/** Runs the mask net on the full frame and on square sliding crops, then picks the best-scoring candidate. */
fun detectCornersMulticrop(
    image: Mat,
    net: OrtNet,
    refiner: LocalRefiner?,
    inferenceSize: Int,
): Pair<Array<Point>, Double> {
    val rows = image.rows()
    val cols = image.cols()
    val boxes = ArrayList<IntArray>()
    // whole frame as box
    boxes.add(intArrayOf(0, 0, cols, rows))
    // Only frames more than 1.2× taller than wide get vertical square crops of side cols. For
    // example, 1000×1500 gives n = 500, step 50 and offsets 0..500, which is 11 crops plus the
    // full frame.
    if (rows > cols * 1.2) {
        val n = rows - cols
        val offsets = buildSet {
            val step = max(1, cols / 20)
            var i = 0
            while (i <= n) { add(i); i += step }
            // Adding n makes the last crop reach the bottom edge. The set drops n as a duplicate
            // if the stepping already reached it.
            add(n)
        }
        for (oy in offsets) boxes.add(intArrayOf(0, oy, cols, oy + cols))
    } else if (cols > rows * 1.2) {
        // Wide frames get the mirrored horizontal sweep, using squares of side rows.
        val n = cols - rows
        val offsets = buildSet {
            val step = max(1, rows / 20)
            var i = 0
            while (i <= n) { add(i); i += step }
            add(n)
        }
        for (ox in offsets) boxes.add(intArrayOf(ox, 0, ox + rows, rows))
    }

    // The mask is a quarter of the input size per side. For example, a 320 input gives 80×80 =
    // 6400 logits per image.
    val maskView = inferenceSize / 4
    val planeSize = maskView * maskView
    val candidates = ArrayList<Candidate>()
    for (start in boxes.indices step 16) {
        val batch = boxes.subList(start, min(start + 16, boxes.size))
        val tensors = ArrayList<FloatArray>(batch.size)
        val lbs = ArrayList<Letterbox>(batch.size)
        for (box in batch) {
            val roi = image.submat(box[1], box[3], box[0], box[2])
            val lb = letterbox(roi, inferenceSize)
            // Decoding needs a 320 letterbox because masks are resampled to its 80×80 grid. Only its
            // transform is used, so its image is released at once.
            lbs.add(if (inferenceSize == 320) lb else letterbox(roi, 320).also { it.image.release() })
            tensors.add(imagenetTensor(lb.image))
            lb.image.release()
            roi.release()
        }
        val plane = 3 * inferenceSize * inferenceSize
        val batchInput = FloatArray(batch.size * plane)
        // Tensors are packed back to back to match the batch shape below, each taking 3·S·S
        // floats.
        tensors.forEachIndexed { i, t -> t.copyInto(batchInput, i * plane, 0, plane) }
        val logits = net.run(
            batchInput,
            longArrayOf(batch.size.toLong(), 3, inferenceSize.toLong(), inferenceSize.toLong()),
        )
        for ((bi, box) in batch.withIndex()) {
            val maskLogits = FloatArray(planeSize)
            // The logits are read as consecutive per-image planes, in batch order.
            logits.copyInto(maskLogits, 0, bi * planeSize, (bi + 1) * planeSize)
            val fed = if (inferenceSize == 320) maskLogits else {
                // Resample the mask logits to the 80×80 grid that a 320 input yields.
                try {
                    val m = floatMat(maskView, maskView, maskLogits)
                    val resized = Mat()
                    Imgproc.resize(m, resized, Size(80.0, 80.0), 0.0, 0.0, Imgproc.INTER_LINEAR)
                    m.release()
                    val grid = FloatArray(80 * 80)
                    resized.get(0, 0, grid)
                    resized.release()
                    grid
                } catch (e: RecognitionException) {
                    // This continue skips only the current box, so the other boxes can still yield
                    // candidates.
                    continue
                }
            }
            val prob = try {
                sigmoid(fed)
            } catch (e: RecognitionException) {
                continue
            }
            val decoded = try {
                val mask = decodeMaskSubpixel(prob, lbs[bi])
                // Validation uses the crop's width and height because the decoded corners are
                // still in crop coordinates.
                val validated = validateCorners(mask.first, box[2] - box[0], box[3] - box[1])
                Pair(validated, mask.second)
            } catch (e: RecognitionException) {
                continue
            }
            try {
                // Shifting by the box origin moves the corners into full-frame coordinates, so
                // refinement can work on the whole image.
                val deCropped = decoded.first.map { Point(it.x + box[0], it.y + box[1]) }.toTypedArray()
                // Refined corners are reordered and bounds-checked against the frame. A failure
                // there drops this candidate through the empty catch below.
                val refined = if (refiner != null) {
                    val r = orderCorners(refineCorners(image, deCropped, refiner))
                    checkBounds(r, cols, rows)
                    r
                } else deCropped
                candidates.add(Candidate(decoded.second, refined))
            } catch (e: RecognitionException) {
            }
        }
    }
    if (candidates.isEmpty()) throw RecognitionException("no board found")
    // The floor of 1.0 keeps the area ratio finite even when every quad has zero area.
    val bigArea = max(candidates.maxOf { abs(contourArea(it.corners)) }, 1.0)
    // Confidence dominates: area adds at most 0.08 and grid evidence at most 0.04. For example,
    // confidence 0.9, half the largest area and evidence 1.0 score 0.9 + 0.04 + 0.02 = 0.96.
    fun score(c: Candidate): Double =
        c.confidence + abs(contourArea(c.corners)) * 0.08 / bigArea +
            gridEvidence(image, c.corners) * 0.02
    val best = candidates.maxBy(::score)
    // Returns the winner's corners with its raw confidence, not the combined score.
    return best.corners to best.confidence
}

/** Median of [values] (mean of the middle two for an even count). */
fun median(values: DoubleArray): Double {
    // Empty input throws a RecognitionException.
    if (values.isEmpty()) throw RecognitionException("median of nothing")
    val sorted = values.sortedArray()
    val mid = sorted.size / 2
    // For example, [5, 1, 3] gives 3, and [7, 1, 5, 3] sorts to [1, 3, 5, 7] and gives (3 + 5) / 2
    // = 4.
    return if (sorted.size % 2 == 1) sorted[mid] else (sorted[mid - 1] + sorted[mid]) / 2.0
}
