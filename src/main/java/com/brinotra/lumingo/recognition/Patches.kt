/*
 * Cuts a board image into 361 patches, one per intersection of a 19x19 grid, and classifies each
 * patch into three probabilities. extractPatches produces the patches, and classify turns them
 * into a batch with patchTensor and normalises its output with softmaxRows. When a glare network
 * is given, patches that look glared get a second opinion that can replace the primary answer.
 * meanMax and argmax summarise the rows.
 */
package com.brinotra.lumingo.recognition

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

public fun extractPatches(image: Mat, grid: Grid = Grid()): Array<Mat> {
    val padded = Mat()
    // Pads 32 px on every side by replicating the edge pixels, so a patch centred on a border
    // intersection stays in bounds.
    Core.copyMakeBorder(image, padded, 32, 32, 32, 32, Core.BORDER_REPLICATE)
    // 19x19 个交叉点，按行优先取块
    val patches = Array(361) { i ->
        val row = i / 19
        val col = i % 19
        val resized = Mat()
        // Math.rint rounds halves to even, for example 2.5 gives 2.
        val px = Math.rint(grid.x0 + grid.dx * col).toInt()
        val py = Math.rint(grid.y0 + grid.dy * row).toInt()
        // Point (px, py) sits at (px+32, py+32) in the padded image. The 56 px window from +4 to
        // +60 therefore spans 28 px either side of it. For example, px = 0 takes padded columns 4
        // to 59, which are image columns -28 to 27.
        Imgproc.resize(
            padded.submat(py + 4, py + 60, px + 4, px + 60),
            resized,
            Size(48.0, 48.0), 0.0, 0.0, Imgproc.INTER_AREA,
        )
        resized
    }
    // Each resized Mat holds its own data, so padded can be released after the loop.
    padded.release()
    return patches
}

public fun classify(patches: Array<Mat>, primary: OrtNet, glare: OrtNet?): Array<FloatArray> {
    val input = patchTensor(patches)
    // Produces one row of three softmax probabilities per patch, in patch order.
    val probs = softmaxRows(primary.run(input, longArrayOf(patches.size.toLong(), 3, 48, 48)), patches.size, 3)
    if (glare != null) {
        val glared = patches.indices.filter { i ->
            val mean = Core.mean(patches[i].submat(12, 36, 12, 36))
            // Tests the central 24x24 area. A patch is selected when the mean of channel 2 exceeds
            // the mean of channel 0 by more than 30, for example means of 150 and 110.
            mean.`val`[2] - mean.`val`[0] > 30.0
        }
        if (glared.isNotEmpty()) {
            val sub = FloatArray(glared.size * 3 * 48 * 48)
            glared.forEachIndexed { j, i ->
                val src = i * 3 * 48 * 48
                val dst = j * 3 * 48 * 48
                // Each patch takes 3*48*48 = 6912 floats, so patch i's slice at i*6912 is packed
                // into slot j of sub.
                input.copyInto(sub, dst, src, src + 3 * 48 * 48)
            }
            val alt = softmaxRows(
                glare.run(sub, longArrayOf(glared.size.toLong(), 3, 48, 48)),
                glared.size, 3,
            )
            glared.forEachIndexed { j, i ->
                if (argmax(alt[j]) != argmax(probs[i]) && alt[j].max() > 0.8f) probs[i] = alt[j]
            }
        }
    }
    return probs
}

/** The [patches] (equal-sized BGR Mats) as one batch tensor, each normalised like [imagenetTensor]. */
public fun patchTensor(patches: Array<Mat>): FloatArray {
    val tensors = patches.map { imagenetTensor(it) }
    val out = FloatArray(tensors.sumOf { it.size })
    var offset = 0
    for (t in tensors) {
        t.copyInto(out, offset)
        offset += t.size
    }
    return out
}

/** Splits [values] into [rows] rows of [cols] logits and softmaxes each row. */
public fun softmaxRows(values: FloatArray, rows: Int, cols: Int): Array<FloatArray> {
    if (values.size != rows * cols) throw RecognitionException("unexpected model output size ${values.size}")
    return Array(rows) { r ->
        val row = values.copyOfRange(r * cols, (r + 1) * cols)
        // Subtracting the row maximum keeps exp from overflowing without changing the result. For
        // example, [2, 1, 0] becomes about [0.665, 0.245, 0.090].
        val top = row.max()
        var sum = 0f
        for (i in row.indices) {
            row[i] = kotlin.math.exp(row[i] - top)
            sum += row[i]
        }
        for (i in row.indices) row[i] /= sum
        row
    }
}

/** Mean over rows of each row's largest value. */
public fun meanMax(rows: Array<FloatArray>): Double =
    if (rows.isEmpty()) 0.0 else rows.sumOf { it.max().toDouble() } / rows.size

/** Index of the largest value (the first one on ties). */
public fun argmax(values: FloatArray): Int {
    // Strict > keeps the first index on ties, and an empty array yields 0.
    var best = 0
    for (i in values.indices) if (values[i] > values[best]) best = i
    return best
}
