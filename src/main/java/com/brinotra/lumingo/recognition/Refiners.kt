package com.brinotra.lumingo.recognition

import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/** Crop a square centered on [center], [contextGrids]×[spacing] wide, resampled to
 *  64×64 — what a [LocalRefiner] reads. Areas outside the image repeat the edge pixels. */
fun cornerPatch(image: Mat, center: Point, spacing: Double,
                contextGrids: Double): Mat {
    if (spacing < 1) throw RecognitionException("invalid grid spacing")
    // z is source pixels per patch pixel. For example, contextGrids 2 and spacing 32 give z = 1.
    val z = contextGrids * spacing / 64.0
    val m = Mat(2, 3, CvType.CV_32F)
    // With WARP_INVERSE_MAP this maps patch → image. The 31.5 offset puts the patch center
    // (between pixels 31 and 32) on [center].
    m.put(0, 0,
        z, 0.0, center.x - z * 31.5,
        0.0, z, center.y - z * 31.5)  // row-major: [[z,0,tx],[0,z,ty]], patch → image
    val patch = Mat()
    Imgproc.warpAffine(image, patch, m, Size(64.0, 64.0),
        Imgproc.INTER_LINEAR or Imgproc.WARP_INVERSE_MAP, Core.BORDER_REPLICATE)
    m.release()
    return patch
}

/** Run the [refiner] on each corner patch; apply its spacing-relative offset predictions
 *  back in image pixels. */
fun refineCorners(image: Mat, corners: Array<Point>, refiner: LocalRefiner): Array<Point> {
    val spacings = localSpacings(corners)
    val patches = Array(4) { i ->
        cornerPatch(image, corners[i], spacings[i], refiner.contextGrids)
    }
    // One batch of 4 patches. The output holds a (dx, dy) pair per corner, in grid spacings.
    val out = refiner.net.run(patchTensor(patches), longArrayOf(4, 3, 64, 64))
    patches.forEach { it.release() }
    // Offsets are scaled by each corner's own spacing. For example, 0.1 at spacing 20 moves the
    // corner 2 px.
    return Array(4) { i ->
        Point(corners[i].x + out[2 * i] * spacings[i],
              corners[i].y + out[2 * i + 1] * spacings[i])
    }
}

/** Warp the whole board to 160×160, run the global pose CNN, and map its 4 board-space
 *  outputs (offsets from [GLOBAL_DEST] in grid spacings) back to the original image
 *  through the inverse warp. */
fun refineGlobal(image: Mat, corners: Array<Point>, net: OrtNet): Array<Point> {
    val (input, forward) = warpBoard(image, corners)
    val out = net.run(imagenetTensor(input), longArrayOf(1, 3, GLOBAL_INPUT_SIZE.toLong(), GLOBAL_INPUT_SIZE.toLong()))
    input.release()
    val boardPoints = Array(4) { i ->
        Point(GLOBAL_DEST[i].x + out[2 * i] * GLOBAL_SPACING,
              GLOBAL_DEST[i].y + out[2 * i + 1] * GLOBAL_SPACING)
    }
    val invWarp = Mat()
    // warpBoard returns the forward image→board matrix, so it is inverted here to carry the board
    // points back to the image.
    Core.invert(forward, invWarp)
    forward.release()
    val result = perspectiveTransformPoints(boardPoints, invWarp)
    invWarp.release()
    return orderCorners(result)
}

/** Board corners in the 160×160 warp: a 136px square inset by 12px, top-left clockwise. */
private val GLOBAL_DEST = arrayOf(
    Point(12.0, 12.0), Point(148.0, 12.0),
    Point(148.0, 148.0), Point(12.0, 148.0),
)
/**
 * 19 lines make 18 gaps, so about 7.56 px per cell.
 */
private const val GLOBAL_SPACING = 136.0 / 18
private const val GLOBAL_INPUT_SIZE = 160

/** Perspective-correct 160×160 board crop + the forward image→board matrix — the
 *  input every global model reads. */
fun warpBoard(image: Mat, corners: Array<Point>): Pair<Mat, Mat> {
    // Corners are ordered first so that corner i lands on GLOBAL_DEST[i].
    val m = Imgproc.getPerspectiveTransform(
        matOfPoints(orderCorners(corners)), matOfPoints(GLOBAL_DEST))
    val input = Mat()
    Imgproc.warpPerspective(image, input, m,
        Size(GLOBAL_INPUT_SIZE.toDouble(), GLOBAL_INPUT_SIZE.toDouble()),
        Imgproc.INTER_LINEAR, Core.BORDER_REPLICATE)
    return input to m
}
