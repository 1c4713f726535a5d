package com.brinotra.lumingo.recognition

import org.opencv.core.Mat
import org.opencv.core.Point

/**
 * One pose model → grid + classifier.
 *
 * Coarse corners come from [corner] (with [refiner], when set) at [inferenceSize].
 * When [global] is set, a whole-board CNN re-estimates the corners from a warp of the
 * coarse quad. [globalAlternate], when set, is an optional second whole-board CNN, run
 * [globalAlternateIterations] times starting from the coarse quad. [globalPolicy] chooses
 * the selector:
 *  - "always"     — use [global]'s corners whenever it succeeds (candidates are still
 *    scored against each other when [globalAlternate] is set)
 *  - "confidence" — also put the coarse corners in the pool and keep whichever candidate
 *    scores best in [scoreCorners]
 * If the [global] stage throws a [RecognitionException], the coarse corners are used.
 */
class Recognizer(
    val corner: OrtNet,
    val classifier: OrtNet,
    val refiner: LocalRefiner? = null,
    val inferenceSize: Int = 320,
    val global: OrtNet? = null,
    val globalAlternate: OrtNet? = null,
    val globalAlternateIterations: Int = 1,
    val glare: OrtNet? = null,
    /**
     * When non-zero, adds `gridScoreWeight * gridEvidence(...)` to [scoreCorners]. Only
     * affects candidate scoring. See [gridEvidence].
     */
    val gridScoreWeight: Double = 0.0,
    val globalPolicy: String = "always",
) {

    fun recognize(image: Mat): Recognition {
        val (coarseCorners, confidence) = detectCornersMulticrop(
            image, corner, refiner, inferenceSize)

        // Global path only helps when it finds a usable quad — a failed detection here
        // keeps the coarse result.
        val corners = if (global == null) {
            coarseCorners
        } else {
            try {
                val refined = refineGlobal(image, coarseCorners, global)
                // Checked before pooling, so an out-of-bounds or crossed global quad throws into
                // the outer catch and falls back to the coarse corners.
                checkBounds(refined, image.cols(), image.rows())
                requireUnambiguousOrientation(refined)
                // "confidence" adds the coarse corners to the pool, and a set globalAlternate
                // adds its iterations; the candidate with the best scoreCorners wins.
                if (globalPolicy == "confidence" || globalAlternate != null) {
                    val pool = mutableListOf(refined)
                    if (globalPolicy == "confidence") pool.add(coarseCorners)
                    if (globalAlternate != null) {
                        try {
                            // Iterative refinement: feed each iteration's output
                            // back as the next iteration's input. Iterations added
                            // before a failure stay in the pool.
                            var alt = coarseCorners
                            // With globalAlternateIterations of zero or less, nothing runs and the
                            // alternate model adds no candidates.
                            repeat(globalAlternateIterations) {
                                alt = refineGlobal(image, alt, globalAlternate)
                                checkBounds(alt, image.cols(), image.rows())
                                requireUnambiguousOrientation(alt)
                                pool.add(alt)
                            }
                        } catch (e: RecognitionException) {
                            // Stop adding alternate candidates.
                        }
                    }
                    // The pool always starts with refined, so it is never empty and the !! cannot
                    // fail. maxByOrNull keeps the first of equal scores, so refined wins ties over
                    // the coarse and alternate candidates.
                    pool.maxByOrNull { scoreCorners(image, it) }!!
                } else {
                    refined
                }
            } catch (e: RecognitionException) {
                coarseCorners
            }
        }
        // Repeated for every path, because the coarse corners (no global model, or global failed)
        // have not been checked yet.
        checkBounds(corners, image.cols(), image.rows())
        // Final defense — recognizeAtCorners trusts the corners it's handed, so a
        // crossed/mirrored quad would silently return wrong-orientation stones
        // instead of failing here.
        requireUnambiguousOrientation(corners)
        return recognizeAtCorners(image, corners, confidence)
    }

    /**
     * Each candidate costs one rectify plus a full classification of the board. The score is the
     * mean of the per-cell maximum.
     */
    private fun scoreCorners(image: Mat, corners: Array<Point>): Double {
        val (warped, forward, inverse) = rectify(image, corners)
        val patches = extractPatches(warped)
        val probs = classify(patches, classifier, null)
        patches.forEach { it.release() }
        warped.release()
        forward.release()
        inverse.release()
        var score = meanMax(probs)
        // Skip the gridEvidence call when unused.
        if (gridScoreWeight != 0.0) {
            score += gridScoreWeight * gridEvidence(image, corners)
        }
        return score
    }

    fun recognizeAtCorners(
        image: Mat,
        corners: Array<Point>,
        confidence: Double = 0.0,
    ): Recognition {
        // warped and inverse go into the Recognition and are not released here.
        val (warped, _, inverse) = rectify(image, corners)
        val grid = Grid()
        val patches = extractPatches(warped, grid)
        // Classifier confidence without the glare model, only computed when one is installed.
        val selectionConfidence = glare?.let { meanMax(classify(patches, classifier, null)) }
        val cellProbs = classify(patches, classifier, glare)
        patches.forEach { it.release() }
        // The layout is cell-major: cell i's three values sit at i*3 through i*3+2. For example,
        // cell 2 uses indices 6 to 8.
        val probs = FloatArray(361 * 3).also { out ->
            for (i in cellProbs.indices) {
                System.arraycopy(cellProbs[i], 0, out, i * 3, 3)
            }
        }
        // 361 = 19×19 cells, one class index per cell.
        val classes = IntArray(361) { argmax(cellProbs[it]) }
        return Recognition(classes, probs, corners, confidence,
            warped, inverse, grid, selectionConfidence)
    }
}
