package com.brinotra.lumingo.recognition

import org.opencv.core.CvException
import org.opencv.core.Mat
import org.opencv.core.Point

/**
 * Screenshot Router: 320² source classifier → expected pose model →
 * full pipeline, falling back to the other model, then the fallback recognizer.
 */
class Router(
    val source: OrtNet,
    val screen: Recognizer,
    val photo: Recognizer,
    val photoAlternate: Recognizer?,
    val fallback: Recognizer?,
    // Optional 3-class cell classifier that scores a screen recognition's 361
    // cells (mean-max). null → use the recognition's own probabilitiesMaxMean.
    val screenGridSelector: OrtNet?,
    // When set, a low-confidence screen read is retried at the OpenCV-detected
    // screen grid (see [recognizeScreen]).
    val screenGridFallback: Boolean,
) {

    fun recognize(image: Mat): Recognition {
        val letterboxed = letterbox(image).image
        val input = imagenetTensor(letterboxed)
        // Two-class softmax over the single batch row. Index 1 is the photo probability.
        val sourceProbs = softmaxRows(
            source.run(input, longArrayOf(1, 3, 320, 320)), 1, 2)[0]
        letterboxed.release()
        // Photo probability of 0.5 or more routes to the photo model.
        var route = if (sourceProbs[1] >= 0.5) "photo" else "screenshot"

        var result = attempt {
            if (route == "photo") recognizePhoto(image) else recognizeScreen(image)
        }
        // Second line of defense: route the other way before the fallback.
        if (result == null) {
            val other = attempt {
                if (route == "photo") recognizeScreen(image) else recognizePhoto(image)
            }
            if (other != null) {
                result = other
                // The label follows the model that actually succeeded.
                route = if (route == "photo") "screenshot" else "photo"
            }
        }
        // The fallback is not wrapped in attempt, so its exceptions propagate to the caller.
        val finalResult = result ?: fallback?.recognize(image)?.also {
            route = "photo_fallback"
        } ?: throw RecognitionException("no board found")
        finalResult.route = route
        // The source probability is recorded even when the route was switched or the fallback was
        // used.
        finalResult.photoProbability = sourceProbs[1].toDouble()
        return finalResult
    }

    /** Recognize at the given corners with the pose model that matches [route]. */
    fun recognizeAtCorners(image: Mat, corners: Array<Point>, route: String): Recognition {
        val rec = if (route == "screenshot") screen else photo
        // Any route other than "screenshot", including "photo_fallback", uses the photo model.
        return rec.recognizeAtCorners(image, corners).also { it.route = route }
    }

    /**
     * Run the primary and alternate photo models and keep the higher-confidence
     * board; either one failing leaves the other.
     */
    fun recognizePhoto(image: Mat): Recognition {
        if (photoAlternate == null) return photo.recognize(image)
        val results = listOf(attempt { photo.recognize(image) },
            attempt { photoAlternate.recognize(image) }).filterNotNull()
        // When both models fail this throws, which the caller's attempt turns into a failed route.
        if (results.isEmpty()) throw RecognitionException("no board found")
        // selectionConfidence when the recognition carries one, else its mean-max.
        return results.maxByOrNull { it.selectionConfidence ?: it.probabilitiesMaxMean() }!!
    }

    /**
     * When [screenGridFallback] is set and the screen model's read scores below 0.98,
     * try the OpenCV-detected screen grid shifted by up to one cell in each direction,
     * and keep the best in-bounds candidate only if it beats the original read by
     * more than 0.01.
     */
    fun recognizeScreen(image: Mat): Recognition {
        val primary = screen.recognize(image)
        if (!screenGridFallback) return primary
        val primaryConfidence = selectorConfidence(primary)
        // Computed once, because selectorConfidence may run the selector network.
        if (primaryConfidence >= 0.98) return primary
        val shifted = try {
            val (gridCorners, gridConfidence) = detectScreenGrid(image)
            // One cell, measured along the top edge.
            val spacing = (gridCorners[1].x - gridCorners[0].x) / 18.0
            val cols = image.cols()
            val rows = image.rows()
            val candidates = mutableListOf<Recognition>()
            for (dx in -1..1) {
                for (dy in -1..1) {
                    val moved = Array(4) { i ->
                        Point(gridCorners[i].x + dx * spacing, gridCorners[i].y + dy * spacing)
                    }
                    // A coordinate equal to cols or rows counts as outside. The dx = dy = 0
                    // candidate is the detected grid itself.
                    val inside = moved.none { it.x < 0.0 || it.x >= cols || it.y < 0.0 || it.y >= rows }
                    if (inside) {
                        // The shifted grid skips the orientation check that recognize performs.
                        // gridConfidence becomes the candidate's confidence. A shift that fails
                        // drops only its own candidate.
                        attempt { screen.recognizeAtCorners(image, moved, gridConfidence) }?.let { candidates.add(it) }
                    }
                }
            }
            if (candidates.isEmpty()) {
                null
            } else {
                val best = candidates.maxByOrNull { selectorConfidence(it) }!!
                // For example, a primary read of 0.95 needs a candidate above 0.96 to replace it.
                if (selectorConfidence(best) > primaryConfidence + 0.01) best else null
            }
        } catch (e: RecognitionException) {
            null
        } catch (e: CvException) {
            null
        }
        return shifted ?: primary
    }

    /** Mean of the per-cell max probability from [screenGridSelector], or the
     *  recognition's own probabilitiesMaxMean when no selector is set. */
    private fun selectorConfidence(result: Recognition): Double {
        val selector = screenGridSelector ?: return result.probabilitiesMaxMean()
        val patches = extractPatches(result.warped, result.grid)
        val probs = softmaxRows(
            selector.run(patchTensor(patches), longArrayOf(361, 3, 48, 48)),
            361, 3)
        patches.forEach { it.release() }
        return meanMax(probs)
    }

    /** null = route failed → caller tries the other route. */
    private inline fun <T> attempt(block: () -> T): T? = try {
        block()
    } catch (e: RecognitionException) {
        null
    } catch (e: CvException) {
        // OpenCV failures also count as a failed route.
        null
    }
}
