/*
 * Draws a 19-line Go board in a Compose Canvas and turns taps back into board intersections.
 * GoBoard computes the same inset and spacing twice, once in the tap handler and once in the draw
 * block, so a tap rounds to the intersection drawn under it. Drawing runs in layers, each painting
 * over the last: plate, grid, stars, coordinates, stones with the last-move triangle, highlight
 * rings, then up to three numbered candidate markers. Stones are read from a flat row-major array
 * where 1 is black and 2 is white, and anything else is empty. Each layer builds fresh Paint
 * objects through small helpers.
 */
package com.brinotra.lumingo.ui

import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Build
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brinotra.lumingo.model.Candidate
import kotlin.math.max

/**
 * LAST is the highest 0-based line index, and spacing divides the span between the insets by it.
 */
private const val LAST = 18 // 19 路
/**
 * Labels are picked by column index 0..18, so this string needs at least 19 characters.
 */
private const val LETTERS = "ABCDEFGHJKLMNOPQRST" // 跳过 I
/**
 * STAR_X and STAR_Y are parallel arrays: pair i gives one star point, and the nine pairs cover
 * every mix of 3, 9 and 15.
 */
private val STAR_X = intArrayOf(3, 9, 15, 3, 9, 15, 3, 9, 15)
private val STAR_Y = intArrayOf(3, 3, 3, 9, 9, 9, 15, 15, 15)

/**
 * Canvas 绘制的 19 路棋盘：木色底板（圆角）+ 栅格线 + 星位 + 坐标小字
 * + 落子（径向渐变，白子描边）+ 最近一手三角 + 高亮环 + 候选 1-3 号标记。
 * side：整盘边长；stones 按 y * 19 + x 排列，1 为黑、2 为白。
 * interactive=false 时点击不做处理。
 */
@Composable
fun GoBoard(
    stones: IntArray,
    side: Dp,
    lastX: Int = -1,
    lastY: Int = -1,
    markers: List<Candidate> = emptyList(),
    highlights: Set<Int> = emptySet(),
    interactive: Boolean = true,
    onPointTap: (Int, Int) -> Unit = { _, _ -> },
    onTapCandidate: (Candidate) -> Unit = {},
) {
    Canvas(
        modifier = Modifier
            .shadow(4.dp, RoundedCornerShape(PLATE_RADIUS.dp), false, Color(PLATE_SHADOW), Color(PLATE_SHADOW))
            .size(side)
            .pointerInput(stones.size, markers.size, interactive) {
                // 与绘制相同的边距和格距换算
                val boardSide = size.width.toFloat()
                // The inset is the larger of 16dp and 4.5% of the side. For a 400px side at
                // density 1 that is max(16, 18) = 18, so spacing is (400 - 36) / 18 ≈ 20.2px.
                val inset = max(16.dp.toPx(), 0.045f * boardSide)
                val spacing = (boardSide - 2f * inset) / LAST
                detectTapGestures { offset ->
                    if (interactive) {
                        // interactive is checked at tap time, so a disabled board still consumes
                        // taps but ignores them.
                        tapBoard(offset.x, offset.y, inset, spacing, markers) { x, y, marker ->
                            if (marker != null) onTapCandidate(marker) else onPointTap(x, y)
                        }
                    }
                }
            }
    ) {
        // These formulas must stay identical to the ones in pointerInput, or taps will resolve to
        // a different point than the one drawn.
        val boardSide = size.width
        val inset = max(16.dp.toPx(), 0.045f * boardSide)
        val spacing = (boardSide - 2f * inset) / LAST

        drawPlate(boardSide)
        drawGrid(boardSide, inset, spacing)
        drawStars(inset, spacing)
        drawCoordinates(boardSide, inset, spacing)
        drawStones(inset, spacing, stones, lastX, lastY)
        drawHighlights(inset, spacing, highlights)
        drawMarkers(inset, spacing, markers)
    }
}

/** 点击换算：最近交点；命中前三个标记时输出该标记。 */
private fun tapBoard(
    x: Float, y: Float, inset: Float, spacing: Float,
    markers: List<Candidate>,
    onResult: (Int, Int, Candidate?) -> Unit,
) {
    // The tap rounds to the nearest line and is clamped to 0..18. For example, x = inset + 2.6 ×
    // spacing gives column 3, and taps in the margin snap to the edge lines.
    val nx = minOf(LAST, maxOf(0, Math.round((x - inset) / spacing)))
    val ny = minOf(LAST, maxOf(0, Math.round((y - inset) / spacing)))
    var index = 0
    // Only the first three markers can be hit, which matches what drawMarkers shows. If two
    // markers share a point, the earlier one wins.
    while (index < markers.size && index < 3) {
        val marker = markers[index]
        if (marker.x == nx && marker.y == ny) {
            onResult(nx, ny, marker)
            return
        }
        index++
    }
    // A null marker tells the caller this was a plain point tap.
    onResult(nx, ny, null)
}

private const val PLATE_RADIUS = 3f
private const val PLATE_SHADOW = 0x24000000L
private const val PLATE_STROKE = 1f
private const val FRAME_THICK = 1.35f
private const val GRID_THICK = 0.72f
private const val STONE_EDGE = 0.55f
private const val LAST_MOVE_MIN = 6f
private const val LAST_MOVE_RATIO = 0.36f
private const val MARKER_RING = 1.1f
private const val STAR_DIAMETER = 4.4f
private const val STONE_FRAME = 0.94f

private fun DrawScope.drawPlate(side: Float) {
    val canvas = drawContext.canvas.nativeCanvas
    val corner = PLATE_RADIUS.dp.toPx()
    // The rectangle sits half a pixel inside the bounds so the outline stroke is not clipped at
    // the edges.
    val edge = side - 0.5f
    val rect = RectF(0.5f, 0.5f, edge, edge)
    canvas.drawRoundRect(rect, corner, corner, fillPaint(WOOD))
    canvas.drawRoundRect(rect, corner, corner, strokePaint(WOOD_EDGE, PLATE_STROKE.dp))
}

private fun DrawScope.drawGrid(
    side: Float,
    inset: Float,
    spacing: Float,
) {
    val canvas = drawContext.canvas.nativeCanvas
    val line = strokePaint(GRID_LINE, GRID_THICK.dp)
    val frame = strokePaint(GRID_FRAME, FRAME_THICK.dp)
    // Each pass draws one horizontal and one vertical line at the same offset, giving 19 of each.
    repeat(19) { index ->
        val position = index * spacing + inset
        val end = side - inset
        canvas.drawLine(inset, position, end, position, line)
        canvas.drawLine(position, inset, position, end, line)
    }
    val end = side - inset
    // The frame is drawn after the grid, so its thicker stroke covers the outermost lines.
    canvas.drawRect(
        inset,
        inset,
        end,
        end,
        frame
    )
}

private fun DrawScope.drawStars(
    inset: Float,
    spacing: Float,
) {
    val canvas = drawContext.canvas.nativeCanvas
    val paint = fillPaint(STAR_POINT)
    val radius = STAR_DIAMETER.dp.toPx() / 2f
    STAR_X.indices.forEach { index ->
        canvas.drawCircle(
            STAR_X[index] * spacing + inset,
            STAR_Y[index] * spacing + inset,
            radius,
            paint
        )
    }
}

private fun DrawScope.drawCoordinates(
    side: Float,
    inset: Float,
    spacing: Float,
) {
    val canvas = drawContext.canvas.nativeCanvas
    val bigBoard = side > 500.dp.toPx()
    // Font size is 0.34 × spacing clamped between a floor and a cap. For a small board with 20px
    // spacing at density 1: max(6, 6.8) = 6.8, then min(8, 6.8) = 6.8px.
    val fontSize = minOf(
        (if (bigBoard) 13.dp else 8.dp).toPx(),
        maxOf((if (bigBoard) 8.dp else 6.dp).toPx(), 0.34f * spacing)
    )
    val paint = textPaint(COORDINATE, fontSize, mediumTypeface())
    // Labels are centred at 42% of the inset from each outer edge, on all four sides.
    val near = 0.42f * inset
    val far = side - near
    // ascent is negative, so this offset moves the baseline to centre the glyphs vertically on the
    // target y.
    val textOffset = -(paint.descent() + paint.ascent()) / 2f
    val lineCount = 19
    repeat(lineCount) { index ->
        val position = index * spacing + inset
        canvas.drawText(LETTERS[index].toString(), position, near + textOffset, paint)
        canvas.drawText(LETTERS[index].toString(), position, far + textOffset, paint)
        // Rows are numbered from 19 at the top down to 1 at the bottom, so index 0 is labelled
        // "19".
        val rowLabel = (lineCount - index).toString()
        canvas.drawText(rowLabel, near, position + textOffset, paint)
        canvas.drawText(rowLabel, far, position + textOffset, paint)
    }
}

private fun DrawScope.drawStones(
    inset: Float,
    spacing: Float,
    stones: IntArray,
    lastX: Int,
    lastY: Int,
) {
    val canvas = drawContext.canvas.nativeCanvas
    // The radius is 94% of half the spacing, which leaves a small gap between neighbouring stones.
    val radius = STONE_FRAME * spacing / 2f
    repeat(19) { y ->
        repeat(19) { x ->
            val color = stoneAt(stones, x, y)
            if (color == 1 || color == 2) {
                drawStone(
                    canvas,
                    inset + x * spacing,
                    inset + y * spacing,
                    radius,
                    color
                )
            }
        }
    }

    // With the default lastX = -1, stoneAt returns 0 and no triangle is drawn. The triangle also
    // appears only if a stone is actually at that point.
    val last = stoneAt(stones, lastX, lastY)
    if (last == 1 || last == 2) {
        drawLastMove(
            canvas,
            inset + lastX * spacing,
            inset + lastY * spacing,
            spacing,
            last
        )
    }
}

/**
 * Coordinates off the board, or an index past the end of a short array, count as empty.
 */
private fun stoneAt(stones: IntArray, x: Int, y: Int): Int =
    if (x !in 0..LAST || y !in 0..LAST) 0 else stones.getOrElse(y * 19 + x) { 0 }

private fun DrawScope.drawStone(
    canvas: android.graphics.Canvas,
    cx: Float,
    cy: Float,
    radius: Float,
    color: Int,
) {
    val isBlack = color == 1
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // The shadow is blurred 2dp and offset 1dp downward, with a colour chosen per stone
        // colour.
        setShadowLayer(
            2.dp.toPx(),
            0f,
            1.dp.toPx(),
            (if (isBlack) STONE_SHADOW_BLACK else STONE_SHADOW_WHITE).toArgb()
        )
        // The gradient runs from the highlight colour at the stone centre to the darker colour at
        // the rim.
        shader = RadialGradient(
            cx,
            cy,
            radius,
            intArrayOf(
                (if (isBlack) STONE_BLACK_HI else STONE_WHITE_HI).toArgb(),
                (if (isBlack) STONE_BLACK_LO else STONE_WHITE_LO).toArgb()
            ),
            floatArrayOf(0f, 1f),
            Shader.TileMode.CLAMP
        )
    }
    canvas.drawCircle(cx, cy, radius, paint)
    // Only white stones get the extra outline.
    if (!isBlack) {
        canvas.drawCircle(cx, cy, radius, strokePaint(STONE_WHITE_EDGE, STONE_EDGE.dp))
    }
}

private fun DrawScope.drawLastMove(
    canvas: android.graphics.Canvas,
    cx: Float,
    cy: Float,
    spacing: Float,
    color: Int,
) {
    // The triangle is at least 6dp or 36% of spacing. It is shifted down-right by 10% of spacing,
    // with its right angle at the bottom-right corner. Black stones get the light colour and white
    // stones the dark one, for contrast.
    val size = max(LAST_MOVE_MIN.dp.toPx(), LAST_MOVE_RATIO * spacing)
    val half = size / 2f
    val shift = spacing * 0.1f
    val x = cx + shift
    val y = cy + shift
    val path = Path().apply {
        moveTo(x + half, y + half)
        lineTo(x - half, y + half)
        lineTo(x + half, y - half)
        close()
    }
    canvas.drawPath(
        path,
        fillPaint(if (color == 1) STONE_WHITE_HI else STONE_BLACK_LO)
    )
}

private fun DrawScope.drawHighlights(
    inset: Float,
    spacing: Float,
    highlights: Set<Int>,
) {
    // Returns early so an empty set builds no paint.
    if (highlights.isEmpty()) return
    val canvas = drawContext.canvas.nativeCanvas
    val paint = strokePaint(NEGATIVE, 1.5f.dp)
    highlights.forEach { number ->
        canvas.drawCircle(
            (number % 19) * spacing + inset,
            (number / 19) * spacing + inset,
            0.2f * spacing,
            paint
        )
    }
}

private fun DrawScope.drawMarkers(
    inset: Float,
    spacing: Float,
    markers: List<Candidate>,
) {
    val canvas = drawContext.canvas.nativeCanvas
    val size = max(13.dp.toPx(), 0.88f * spacing)
    val radius = size / 2f
    // A marker with a negative coordinate is skipped but still uses up its number, so the label is
    // always index + 1.
    val count = minOf(3, markers.size)
    for (index in 0 until count) {
        val marker = markers[index]
        if (marker.x < 0 || marker.y < 0) continue
        val cx = marker.x * spacing + inset
        val cy = marker.y * spacing + inset
        val fill = fillPaint(
            when (index) {
                0 -> MARK_FIRST
                1 -> MARK_SECOND
                else -> MARK_THIRD
            }
        ).apply {
            setShadowLayer(1.5f.dp.toPx(), 0f, 1.dp.toPx(), MARK_SHADOW.toArgb())
        }
        canvas.drawCircle(cx, cy, radius, fill)
        canvas.drawCircle(cx, cy, radius, strokePaint(MARK_RING, MARKER_RING.dp))
        // Only the third marker uses a dark digit; the first two use the light colour.
        val digitPaint = textPaint(
            if (index == 2) STONE_BLACK_LO else STONE_WHITE_HI,
            max(11.dp.toPx(), 0.62f * size),
            boldTypeface()
        )
        val y = cy - (digitPaint.descent() + digitPaint.ascent()) / 2f
        canvas.drawText((index + 1).toString(), cx, y, digitPaint)
    }
}

private fun fillPaint(color: Color): Paint =
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color.toArgb()
    }

/**
 * Needs DrawScope to convert the dp width to pixels.
 */
private fun DrawScope.strokePaint(color: Color, width: Dp): Paint =
    fillPaint(color).apply {
        style = Paint.Style.STROKE
        strokeWidth = width.toPx()
    }

private fun textPaint(
    color: Color,
    size: Float,
    typeface: Typeface,
): Paint =
    fillPaint(color).apply {
        textSize = size
        this.typeface = typeface
        textAlign = Paint.Align.CENTER
    }

/**
 * Weight 500 is only available on API 28 and above; older versions fall back to the default
 * typeface.
 */
private fun mediumTypeface(): Typeface =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        Typeface.create(Typeface.DEFAULT, 500, false)
    } else {
        Typeface.DEFAULT
    }

private fun boldTypeface(): Typeface = Typeface.DEFAULT_BOLD
