/*
 * Draws small monochrome icons on a Compose Canvas from a string name, with LuminGlyph dispatching
 * each known name to one private DrawScope drawing routine. Every routine places its points as
 * fractions of the canvas width through the shared helpers (point, rect, line, dotAt), and most
 * use the same stroke weight and round-capped outline style so the icons look alike. A name with
 * no branch draws a small centered dot instead of failing. Several glyphs fake a cut-out by
 * painting over their shape in CARD_BACKGROUND or FIELD_SURFACE, so those only look right on a
 * surface of that colour; houseFilled instead makes a true hole with an even-odd fill.
 */
package com.brinotra.lumingo.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import kotlin.math.cos
import kotlin.math.sin

/**
 * Path-drawn text glyphs. All coordinates are fractions of each Canvas'
 * width. Unknown names render a centered dot so a missing glyph is visible
 * rather than crashing the tree.
 */
const val GLYPH_CHEVRON_BACKWARD = "chevron_backward"
/**
 * These string constants are the only keys the when in LuminGlyph matches; any other string,
 * including a near miss in spelling or case, falls through to the dot.
 */
const val GLYPH_CHEVRON_FORWARD = "chevron_forward"
const val GLYPH_CHEVRON_DOWN = "chevron_down"
const val GLYPH_TURN_UP_LEFT = "arrowshape_turn_up_left"
/**
 * Drawn by the same branch as GLYPH_CHEVRON_FORWARD, so the two names give identical pictures.
 */
const val GLYPH_CHEVRON_RIGHT = "chevron_right"
const val GLYPH_MERGES = "merges"
const val GLYPH_SQUARE_GRID_2X2 = "square_grid_2x2"
const val GLYPH_CHEVRON_UP_CHEVRON_DOWN =
    "chevron_up_chevron_down"
const val GLYPH_ARROW_CLOCKWISE = "arrow_clockwise"
const val GLYPH_ELLIPSIS_CIRCLE = "ellipsis_circle"
const val GLYPH_PLUS = "plus"
const val GLYPH_MINUS = "minus"
const val GLYPH_DOC_PLAINTEXT = "doc_plaintext"
const val GLYPH_RECTANGLE_STACK = "rectangle_stack"
const val GLYPH_XMARK_CIRCLE_FILL = "xmark_circle_fill"
const val GLYPH_ARROW_DOWN_CIRCLE = "arrow_down_circle"
const val GLYPH_EXCLAMATION_TRIANGLE = "exclamationmark_triangle_fill"
const val GLYPH_ELLIPSIS = "ellipsis"

const val GLYPH_FOLDER = "folder"
const val GLYPH_BOOKS_VERTICAL_FILL = "books_vertical_fill"
const val GLYPH_SQUARE_AND_ARROW_UP = "square_and_arrow_up"
const val GLYPH_SQUARE_AND_ARROW_DOWN = "square_and_arrow_down"
const val GLYPH_XMARK = "xmark"
const val GLYPH_TRASH = "trash"
const val GLYPH_GEARSHAPE = "gearshape"
const val GLYPH_CAMERA_FILL = "camera_fill"
const val GLYPH_STAR = "star"
const val GLYPH_STAR_FILL = "star_fill"
const val GLYPH_LIST_BULLET = "list_bullet"
const val GLYPH_HOUSE_FILL = "house_fill"
const val GLYPH_MAGNIFYINGGLASS = "magnifyingglass"
const val GLYPH_BOOKMARK = "bookmark"
const val GLYPH_DOC_BADGE_PLUS = "doc_badge_plus"
const val GLYPH_SQUARE_AND_PENCIL = "square_and_pencil"
const val GLYPH_VIEWFINDER = "viewfinder"
const val GLYPH_PHOTO_STACK = "photo_stack"
const val GLYPH_DOC = "doc"
const val GLYPH_PERSON_2_FILL = "person_2_fill"
const val GLYPH_GEARSHAPE_FILL = "gearshape_fill"
const val GLYPH_LOCK_SHIELD = "lock_shield"
const val GLYPH_SPARKLES = "sparkles"

const val GLYPH_PLAY_FILL = "play_fill"
const val GLYPH_STOP_FILL = "stop_fill"
const val GLYPH_STOP_CIRCLE_FILL = "stop_circle_fill"
const val GLYPH_FORWARD_END_FILL = "forward_end_fill"

/**
 * Opaque light gray used only by xmarkCircleFilled to paint its X over the filled disc; the X
 * reads as a hole only when the glyph sits on a surface of this same colour.
 */
private val FIELD_SURFACE = Color(0xFFE6E6EA)

/**
 * Sizes a Canvas to size in both dimensions, then picks a drawing routine by exact string match on
 * name and passes color to it; each routine paints straight into the Canvas DrawScope and returns
 * nothing.
 */
@Composable
fun LuminGlyph(
    name: String,
    size: Dp,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // Modifier.size sets width and height together, which keeps the width-based scale below
    // correct for vertical coordinates as well.
    Canvas(modifier.size(size)) {
        when (name) {
            GLYPH_CHEVRON_BACKWARD -> chevron(color, forward = false)
            GLYPH_CHEVRON_FORWARD -> chevron(color, forward = true)
            GLYPH_CHEVRON_RIGHT -> chevron(color, forward = true)
            GLYPH_CHEVRON_DOWN -> chevronDown(color)
            GLYPH_TURN_UP_LEFT -> turnUpLeft(color)
            GLYPH_MERGES -> merges(color)
            GLYPH_SQUARE_GRID_2X2 -> squareGrid(color)
            GLYPH_CHEVRON_UP_CHEVRON_DOWN -> chevronUpDown(color)
            GLYPH_ARROW_CLOCKWISE -> arrowClockwise(color)
            GLYPH_ELLIPSIS_CIRCLE -> ellipsisCircle(color)
            GLYPH_PLUS -> plus(color)
            GLYPH_MINUS -> minus(color)
            GLYPH_DOC_PLAINTEXT -> docPlaintext(color)
            GLYPH_RECTANGLE_STACK -> rectangleStack(color)
            GLYPH_XMARK_CIRCLE_FILL -> xmarkCircleFilled(color)
            GLYPH_ARROW_DOWN_CIRCLE -> arrowDownCircle(color)
            GLYPH_EXCLAMATION_TRIANGLE -> warningTriangle(color)
            GLYPH_ELLIPSIS -> ellipsis(color)
            GLYPH_FOLDER -> folder(color)
            GLYPH_BOOKS_VERTICAL_FILL -> booksVertical(color)
            GLYPH_SQUARE_AND_ARROW_UP -> squareAndArrowUp(color)
            GLYPH_SQUARE_AND_ARROW_DOWN -> squareAndArrowDown(color)
            GLYPH_XMARK -> cross(color)
            GLYPH_TRASH -> trash(color)
            GLYPH_GEARSHAPE -> gear(color)
            GLYPH_CAMERA_FILL -> cameraFilled(color)
            // One star routine serves both names; the filled flag only switches between a solid
            // fill and the shared outline stroke.
            GLYPH_STAR -> star(color, filled = false)
            GLYPH_STAR_FILL -> star(color, filled = true)
            GLYPH_LIST_BULLET -> listBullet(color)
            GLYPH_HOUSE_FILL -> houseFilled(color)
            GLYPH_MAGNIFYINGGLASS -> magnifyingGlass(color)
            GLYPH_BOOKMARK -> bookmark(color)
            GLYPH_DOC_BADGE_PLUS -> docBadgePlus(color)
            GLYPH_SQUARE_AND_PENCIL -> squareAndPencil(color)
            GLYPH_VIEWFINDER -> viewfinder(color)
            GLYPH_PHOTO_STACK -> photoStack(color)
            GLYPH_DOC -> doc(color)
            GLYPH_PERSON_2_FILL -> person2Filled(color)
            GLYPH_GEARSHAPE_FILL -> gearFilled(color)
            GLYPH_LOCK_SHIELD -> lockShield(color)
            GLYPH_SPARKLES -> sparkles(color)
            GLYPH_PLAY_FILL -> playFilled(color)
            GLYPH_STOP_FILL -> stopFilled(color)
            GLYPH_STOP_CIRCLE_FILL -> stopCircle(color)
            GLYPH_FORWARD_END_FILL -> forwardEnd(color)
            else -> dot(color)
        }
    }
}

// Geometry helpers: coordinates are fractions of the canvas width.
private val DrawScope.scale get() = size.width

/**
 * Both axes multiply by the width, so y fractions rely on the square canvas: at a 24 px width,
 * point(0.32, 0.80) gives (7.68, 19.2).
 */
private fun DrawScope.point(x: Float, y: Float) = Offset(x * scale, y * scale)

/**
 * Same width-based scaling as point, for left, top, right and bottom edges.
 */
private fun DrawScope.rect(l: Float, t: Float, r: Float, b: Float) =
    Rect(l * scale, t * scale, r * scale, b * scale)

/**
 * Shared line weight of 8.5% of the width, about 2.04 px at 24 px; line and outline both use it,
 * so changing it thickens nearly every glyph at once.
 */
private val DrawScope.strokeWidth get() = scale * 0.085f

/**
 * Builds a fresh Stroke on each access; the round cap and join soften open path ends and corners
 * the way line's round caps do.
 */
private val DrawScope.outline
    get() = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round)

/**
 * Filled circle whose radius r is also a fraction of the width, e.g. r 0.075 at 48 px is 3.6 px.
 */
private fun DrawScope.dotAt(color: Color, x: Float, y: Float, r: Float) =
    drawCircle(color, r * scale, point(x, y))

/**
 * Single round-capped segment at the shared stroke width; most glyphs are built from several of
 * these meeting at shared endpoints.
 */
private fun DrawScope.line(color: Color, x0: Float, y0: Float, x1: Float, y1: Float) =
    drawLine(color, point(x0, y0), point(x1, y1), strokeWidth, StrokeCap.Round)

/**
 * Mirrors one V about x 0.50: forward puts the tip at 0.68 with the open ends at 0.32, and
 * backward swaps the two, so both point at mid-height 0.50.
 */
private fun DrawScope.chevron(color: Color, forward: Boolean) {
    // Open V, tip at mid-height pointing forward/backward.
    val tip = if (forward) 0.68f else 0.32f
    val back = if (forward) 0.32f else 0.68f
    line(color, back, 0.20f, tip, 0.50f)
    line(color, tip, 0.50f, back, 0.80f)
}

/**
 * Tip at (0.50, 0.62) below the arms' ends at y 0.38, so the V opens upward and points down.
 */
private fun DrawScope.chevronDown(color: Color) {
    line(color, 0.28f, 0.38f, 0.50f, 0.62f)
    line(color, 0.50f, 0.62f, 0.72f, 0.38f)
}

/**
 * Two Vs sharing the x range 0.28 to 0.72: the upper tip at y 0.14 points up and the lower tip at
 * y 0.86 points down.
 */
private fun DrawScope.chevronUpDown(color: Color) {
    line(color, 0.28f, 0.36f, 0.50f, 0.14f)
    line(color, 0.50f, 0.14f, 0.72f, 0.36f)
    line(color, 0.28f, 0.64f, 0.50f, 0.86f)
    line(color, 0.50f, 0.86f, 0.72f, 0.64f)
}

private fun DrawScope.turnUpLeft(color: Color) {
    // Open corner, then an arrowhead pointing left.
    val corner = Path().apply {
        moveTo(0.84f * scale, 0.76f * scale)
        lineTo(0.84f * scale, 0.40f * scale)
        lineTo(0.26f * scale, 0.40f * scale)
    }
    drawPath(corner, color, style = outline)
    line(color, 0.26f, 0.40f, 0.46f, 0.20f)
    line(color, 0.26f, 0.40f, 0.46f, 0.60f)
}

/**
 * Both source strokes end at (0.50, 0.52), where the trunk begins; the two short strokes from the
 * trunk end at y 0.86 back up to y 0.68 form a downward arrowhead.
 */
private fun DrawScope.merges(color: Color) {
    // Two sources converge into a trunk that exits downward.
    line(color, 0.22f, 0.20f, 0.50f, 0.52f)
    line(color, 0.78f, 0.20f, 0.50f, 0.52f)
    line(color, 0.50f, 0.52f, 0.50f, 0.86f)
    line(color, 0.50f, 0.86f, 0.34f, 0.68f)
    line(color, 0.50f, 0.86f, 0.66f, 0.68f)
}

/**
 * Each cell is 0.30 wide at origins 0.15 and 0.55, leaving a 0.10 gap between cells and a 0.15
 * margin on every side, since 0.55 + 0.30 = 0.85.
 */
private fun DrawScope.squareGrid(color: Color) {
    // 2×2 rounded squares.
    for (row in 0..1) for (col in 0..1) {
        val x = 0.15f + col * 0.40f
        val y = 0.15f + row * 0.40f
        val cell = Path().apply {
            addRoundRect(
                RoundRect(
                    rect(x, y, x + 0.30f, y + 0.30f),
                    CornerRadius(0.07f * scale, 0.07f * scale),
                ),
            )
        }
        drawPath(cell, color, style = outline)
    }
}

/**
 * Compose arc angles start at 3 o'clock and grow clockwise, so starting at -30° and sweeping 300°
 * ends at 270°, the top of the circle; the circle's centre is 0.50 and radius 0.34, so the top is
 * at (0.50, 0.16), where the arrowhead tip sits.
 */
private fun DrawScope.arrowClockwise(color: Color) {
    // 300° stroke arc + arrowhead at the gap.
    drawArc(
        color = color,
        startAngle = -30f,
        sweepAngle = 300f,
        useCenter = false,
        topLeft = point(0.16f, 0.16f),
        size = Size(0.68f * scale, 0.68f * scale),
        style = outline,
    )
    // Both head strokes run left from the tip, to y 0.24 and y 0.08, so the head points right
    // along the clockwise direction at the top.
    line(color, 0.50f, 0.16f, 0.35f, 0.24f)
    line(color, 0.50f, 0.16f, 0.35f, 0.08f)
}

/**
 * The ring uses a plain Stroke without round caps; a closed circle has no ends, so only the width
 * matters; the dots sit 0.21 apart along the centre line.
 */
private fun DrawScope.ellipsisCircle(color: Color) {
    // Outlined circle with three dots.
    drawCircle(color, 0.42f * scale, point(0.50f, 0.50f), style = Stroke(width = strokeWidth))
    dotAt(color, 0.29f, 0.50f, 0.075f)
    dotAt(color, 0.50f, 0.50f, 0.075f)
    dotAt(color, 0.71f, 0.50f, 0.075f)
}

private fun DrawScope.plus(color: Color) {
    line(color, 0.50f, 0.18f, 0.50f, 0.82f)
    line(color, 0.18f, 0.50f, 0.82f, 0.50f)
}

private fun DrawScope.minus(color: Color) = line(color, 0.18f, 0.50f, 0.82f, 0.50f)

private fun DrawScope.cross(color: Color) { // xmark
    line(color, 0.24f, 0.24f, 0.76f, 0.76f)
    line(color, 0.76f, 0.24f, 0.24f, 0.76f)
}

/**
 * Lid line across y 0.22, a three-segment handle above it, then an open can outline that narrows
 * from x 0.24–0.76 at the lid to 0.28–0.72 at the base.
 */
private fun DrawScope.trash(color: Color) {
    // Lid with handle, tapered can, two ribs.
    line(color, 0.14f, 0.22f, 0.86f, 0.22f)
    line(color, 0.36f, 0.22f, 0.38f, 0.10f)
    line(color, 0.38f, 0.10f, 0.62f, 0.10f)
    line(color, 0.62f, 0.10f, 0.64f, 0.22f)
    val can = Path().apply {
        moveTo(0.24f * scale, 0.22f * scale)
        lineTo(0.28f * scale, 0.88f * scale)
        lineTo(0.72f * scale, 0.88f * scale)
        lineTo(0.76f * scale, 0.22f * scale)
    }
    drawPath(can, color, style = outline)
    // The ribs lean by 0.01 so they roughly follow the can's taper.
    line(color, 0.42f, 0.36f, 0.43f, 0.74f)
    line(color, 0.58f, 0.36f, 0.57f, 0.74f)
}

/**
 * The closed page outline cuts the top-right corner on a diagonal from (0.60, 0.02) to (0.89,
 * 0.31); the two lines that follow add the fold's inner edges to that corner.
 */
private fun DrawScope.doc(color: Color) {
    // "doc": page outline with upper-right fold.
    val page = Path().apply {
        moveTo(0.11f * scale, 0.02f * scale)
        lineTo(0.60f * scale, 0.02f * scale)
        lineTo(0.89f * scale, 0.31f * scale)
        lineTo(0.89f * scale, 0.98f * scale)
        lineTo(0.11f * scale, 0.98f * scale)
        close()
    }
    drawPath(page, color, style = outline)
    line(color, 0.60f, 0.02f, 0.60f, 0.31f)
    line(color, 0.60f, 0.31f, 0.89f, 0.31f)
}

/**
 * drawRect with the shared outline gives rounded joins at the page corners; the third text line
 * stops at 0.56 instead of 0.66, making the ragged edge.
 */
private fun DrawScope.docPlaintext(color: Color) {
    // Page with three ragged text lines.
    val page = rect(0.22f, 0.10f, 0.78f, 0.90f)
    drawRect(color, page.topLeft, page.size, style = outline)
    line(color, 0.34f, 0.32f, 0.66f, 0.32f)
    line(color, 0.34f, 0.50f, 0.66f, 0.50f)
    line(color, 0.34f, 0.68f, 0.56f, 0.68f)
}

/**
 * The path holds three subpaths joined by moveTo: right edge plus fold, fold edges, then left and
 * bottom edges. The right edge stops at y 0.52 and the bottom at x 0.48 because the badge of
 * radius 0.22 at (0.72, 0.76) spans x 0.50–0.94 and y 0.54–0.98 and fills that corner.
 */
private fun DrawScope.docBadgePlus(color: Color) {
    // Page outline with fold, plus badge at the lower right.
    val page = Path().apply {
        moveTo(0.24f * scale, 0.10f * scale)
        lineTo(0.56f * scale, 0.10f * scale)
        lineTo(0.72f * scale, 0.26f * scale)
        lineTo(0.72f * scale, 0.52f * scale)
        moveTo(0.72f * scale, 0.26f * scale)
        lineTo(0.56f * scale, 0.26f * scale)
        lineTo(0.56f * scale, 0.10f * scale)
        moveTo(0.24f * scale, 0.10f * scale)
        lineTo(0.24f * scale, 0.86f * scale)
        lineTo(0.48f * scale, 0.86f * scale)
    }
    drawPath(page, color, style = outline)
    drawCircle(color, 0.22f * scale, point(0.72f, 0.76f))
    // Plus arms reach 0.12 either side of the badge centre and are painted in CARD_BACKGROUND, so
    // they read as cut into the badge only on that background.
    line(CARD_BACKGROUND, 0.72f, 0.64f, 0.72f, 0.88f)
    line(CARD_BACKGROUND, 0.60f, 0.76f, 0.84f, 0.76f)
}

/**
 * The back frame (x 0.24–0.76, y 0.10–0.62) is drawn first and the wider front frame (x 0.14–0.86,
 * y 0.34–0.90) second; both are outlines, so the overlapping edges of both stay visible.
 */
private fun DrawScope.rectangleStack(color: Color) {
    // Two offset rounded rects.
    val radius = CornerRadius(0.07f * scale, 0.07f * scale)
    drawRoundRect(
        color,
        point(0.24f, 0.10f),
        Size(0.52f * scale, 0.52f * scale),
        radius,
        style = outline,
    )
    drawRoundRect(
        color,
        point(0.14f, 0.34f),
        Size(0.72f * scale, 0.56f * scale),
        radius,
        style = outline,
    )
}

/**
 * Back frame spans x 0.08–0.68, y 0.12–0.60; front frame spans x 0.26–0.92, y 0.34–0.88, and the
 * sun at (0.44, 0.50) and the hills, whose base is at y 0.84, both fall inside the front frame.
 */
private fun DrawScope.photoStack(color: Color) {
    // Two offset rounded frames, sun dot and filled hills in the front one.
    val radius = CornerRadius(0.06f * scale, 0.06f * scale)
    drawRoundRect(
        color,
        point(0.08f, 0.12f),
        Size(0.60f * scale, 0.48f * scale),
        radius,
        style = outline,
    )
    drawRoundRect(
        color,
        point(0.26f, 0.34f),
        Size(0.66f * scale, 0.54f * scale),
        radius,
        style = outline,
    )
    drawCircle(color, 0.05f * scale, point(0.44f, 0.50f))
    val hills = Path().apply {
        moveTo(0.30f * scale, 0.84f * scale)
        lineTo(0.50f * scale, 0.62f * scale)
        lineTo(0.62f * scale, 0.74f * scale)
        lineTo(0.74f * scale, 0.60f * scale)
        lineTo(0.88f * scale, 0.84f * scale)
        close()
    }
    drawPath(hills, color)
}

/**
 * Square spans 0.12–0.68; the single pencil stroke starts inside it at (0.62, 0.44) and leaves
 * past its top-right corner.
 */
private fun DrawScope.squareAndPencil(color: Color) {
    val square = Path().apply {
        addRect(rect(0.12f, 0.30f, 0.68f, 0.86f))
    }
    drawPath(square, color, style = outline)
    line(color, 0.62f, 0.44f, 0.88f, 0.18f) // pencil: tip corner toward box interior
}

/**
 * Open tray whose sides rise to y 0.44; the shaft runs from 0.62 up to 0.10, and both head strokes
 * fan down from that top point.
 */
private fun DrawScope.squareAndArrowUp(color: Color) {
    val open = Path().apply {
        moveTo(0.16f * scale, 0.44f * scale)
        lineTo(0.16f * scale, 0.88f * scale)
        lineTo(0.84f * scale, 0.88f * scale)
        lineTo(0.84f * scale, 0.44f * scale)
    }
    drawPath(open, color, style = outline)
    line(color, 0.50f, 0.62f, 0.50f, 0.10f)
    line(color, 0.50f, 0.10f, 0.34f, 0.26f)
    line(color, 0.50f, 0.10f, 0.66f, 0.26f)
}

/**
 * Mirror of squareAndArrowUp: the shaft runs down from 0.12 to 0.62 and the head strokes rise from
 * the lower end, so the arrow points into the tray.
 */
private fun DrawScope.squareAndArrowDown(color: Color) {
    val open = Path().apply {
        moveTo(0.14f * scale, 0.46f * scale)
        lineTo(0.14f * scale, 0.86f * scale)
        lineTo(0.86f * scale, 0.86f * scale)
        lineTo(0.86f * scale, 0.46f * scale)
    }
    drawPath(open, color, style = outline)
    line(color, 0.50f, 0.12f, 0.50f, 0.62f)
    line(color, 0.50f, 0.62f, 0.34f, 0.46f)
    line(color, 0.50f, 0.62f, 0.66f, 0.46f)
}

/**
 * Eight teeth at 45° steps on a radius of 0.40; y grows downward, so i = 0 lands at (0.90, 0.50)
 * and i = 2 at (0.50, 0.90). A tooth's inner edge at 0.325 clears the ring's outer edge at 0.24 +
 * 0.0425, so teeth and ring stay separate.
 */
private fun DrawScope.gear(color: Color) {
    drawCircle(color, 0.24f * scale, point(0.50f, 0.50f), style = Stroke(width = strokeWidth))
    for (i in 0 until 8) {
        val angle = Math.toRadians(45.0 * i)
        val cx = 0.50f + 0.40f * cos(angle).toFloat()
        val cy = 0.50f + 0.40f * sin(angle).toFloat()
        dotAt(color, cx, cy, 0.075f)
    }
}

/**
 * Ten vertices alternate an outer radius of 0.44 and an inner radius of 0.20 at 36° steps; the
 * -90° offset puts i = 0 at (0.50, 0.06), and i = 1 lands near (0.618, 0.338).
 */
private fun DrawScope.star(color: Color, filled: Boolean) {
    // Five-point star alternating outer and inner radius, first point at the top.
    val path = Path()
    for (i in 0 until 10) {
        val r = if (i % 2 == 0) 0.44f else 0.20f
        val angle = Math.toRadians(i * 36.0 - 90.0)
        val x = 0.50f + r * cos(angle).toFloat()
        val y = 0.50f + r * sin(angle).toFloat()
        // Only the first vertex starts the contour; the other nine connect to it in order, and
        // close draws the last edge back.
        if (i == 0) {
            path.moveTo(x * scale, y * scale)
        } else {
            path.lineTo(x * scale, y * scale)
        }
    }
    path.close()
    if (filled) {
        drawPath(path, color)
    } else {
        drawPath(path, color, style = outline)
    }
}

/**
 * The hump is drawn before the body; its base at y 0.30 lies below the body's top at 0.28, so the
 * two fills join without a seam. The lens and flash are painted over the body in CARD_BACKGROUND,
 * not cut out.
 */
private fun DrawScope.cameraFilled(color: Color) {
    // Filled body with a viewfinder hump; lens and flash dot in the card background.
    val hump = Path().apply {
        moveTo(0.30f * scale, 0.30f * scale)
        lineTo(0.36f * scale, 0.17f * scale)
        lineTo(0.64f * scale, 0.17f * scale)
        lineTo(0.70f * scale, 0.30f * scale)
        close()
    }
    drawPath(hump, color)
    val body = Path().apply {
        addRoundRect(
            RoundRect(
                rect(0.08f, 0.28f, 0.92f, 0.84f),
                CornerRadius(0.09f * scale, 0.09f * scale),
            ),
        )
    }
    drawPath(body, color)
    drawCircle(CARD_BACKGROUND, 0.18f * scale, point(0.50f, 0.56f))
    drawCircle(CARD_BACKGROUND, 0.045f * scale, point(0.80f, 0.38f))
}

/**
 * Closed outline whose bottom edges rise to a notch at (0.50, 0.68), giving the ribbon's forked
 * tail.
 */
private fun DrawScope.bookmark(color: Color) {
    val ribbon = Path().apply {
        moveTo(0.26f * scale, 0.14f * scale)
        lineTo(0.74f * scale, 0.14f * scale)
        lineTo(0.74f * scale, 0.88f * scale)
        lineTo(0.50f * scale, 0.68f * scale)
        lineTo(0.26f * scale, 0.88f * scale)
        close()
    }
    drawPath(ribbon, color, style = outline)
}

/**
 * Rows at y 0.25, 0.50 and 0.75, each a bullet dot at x 0.20 followed by a stroke from 0.38 to
 * 0.86.
 */
private fun DrawScope.listBullet(color: Color) {
    for (i in 0 until 3) {
        val y = 0.25f + i * 0.25f
        dotAt(color, 0.20f, y, 0.07f)
        line(color, 0.38f, y, 0.86f, y)
    }
}

/**
 * The outer contour is the roof from peak (0.50, 0.10) out to eaves at x 0.08 and 0.92, then the
 * walls at x 0.20 and 0.80 down to 0.88. The door is added as a second contour inside it.
 */
private fun DrawScope.houseFilled(color: Color) {
    val house = Path().apply {
        moveTo(0.50f * scale, 0.10f * scale)
        lineTo(0.92f * scale, 0.46f * scale)
        lineTo(0.80f * scale, 0.46f * scale)
        lineTo(0.80f * scale, 0.88f * scale)
        lineTo(0.20f * scale, 0.88f * scale)
        lineTo(0.20f * scale, 0.46f * scale)
        lineTo(0.08f * scale, 0.46f * scale)
        close()
        // door cut out (EvenOdd sub-contour reads as a hole)
        val door = Path().apply {
            moveTo(0.42f * scale, 0.88f * scale)
            lineTo(0.42f * scale, 0.60f * scale)
            lineTo(0.58f * scale, 0.60f * scale)
            lineTo(0.58f * scale, 0.88f * scale)
            close()
        }
        addPath(door)
        // Under even-odd filling, the area covered by both contours is left unpainted, so the door
        // is a real hole that shows whatever lies behind, unlike the overpainted holes in other
        // glyphs. The fill type applies to the whole path when it is drawn.
        fillType = PathFillType.EvenOdd
    }
    drawPath(house, color)
}

/**
 * The lens rim meets the diagonal near (0.604, 0.604), since 0.26 / √2 ≈ 0.184 is added to 0.42;
 * the handle starts just outside it at 0.62.
 */
private fun DrawScope.magnifyingGlass(color: Color) {
    drawCircle(color, 0.26f * scale, point(0.42f, 0.42f), style = Stroke(width = strokeWidth))
    line(color, 0.62f, 0.62f, 0.86f, 0.86f)
}

/**
 * Only reached from the else branch of LuminGlyph.
 */
private fun DrawScope.dot(color: Color) = dotAt(color, 0.50f, 0.50f, 0.12f) // unknown glyph

/** Three filled 4-point sparkles. */
private fun DrawScope.sparkles(color: Color) {
    // Builds one four-point sparkle from four quadratic curves that run clockwise through the top,
    // right, bottom and left points. Each control point sits only inner (18% of r) from the
    // centre, which pulls every side inward into a concave edge; for r 0.30, inner is 0.054.
    fun sparkle(cx: Float, cy: Float, r: Float) {
        val inner = r * 0.18f
        val path = Path().apply {
            moveTo(cx * scale, (cy - r) * scale)
            quadraticTo(
                (cx + inner) * scale, (cy - inner) * scale,
                (cx + r) * scale, cy * scale,
            )
            quadraticTo(
                (cx + inner) * scale, (cy + inner) * scale,
                cx * scale, (cy + r) * scale,
            )
            quadraticTo(
                (cx - inner) * scale, (cy + inner) * scale,
                (cx - r) * scale, cy * scale,
            )
            quadraticTo(
                (cx - inner) * scale, (cy - inner) * scale,
                cx * scale, (cy - r) * scale,
            )
            close()
        }
        drawPath(path, color)
    }
    // A large sparkle at lower left and two smaller ones at upper and lower right, with radii
    // 0.30, 0.15 and 0.10.
    sparkle(0.40f, 0.60f, 0.30f)
    sparkle(0.74f, 0.24f, 0.15f)
    sparkle(0.80f, 0.74f, 0.10f)
}

/**
 * Unlike ellipsisCircle, the three dots stand alone and are larger (0.085) and wider apart (0.28).
 */
private fun DrawScope.ellipsis(color: Color) {
    dotAt(color, 0.22f, 0.50f, 0.085f)
    dotAt(color, 0.50f, 0.50f, 0.085f)
    dotAt(color, 0.78f, 0.50f, 0.085f)
}

/**
 * The disc has radius 0.44; the X strokes are drawn over it in FIELD_SURFACE at the shared stroke
 * width, from 0.31 to 0.69 on each diagonal.
 */
private fun DrawScope.xmarkCircleFilled(color: Color) {
    drawCircle(color, 0.44f * scale, point(0.50f, 0.50f))
    // X cut into the disc in the field surface — reads as a hole against the chip
    val hole = FIELD_SURFACE
    line(hole, 0.31f, 0.31f, 0.69f, 0.69f)
    line(hole, 0.69f, 0.31f, 0.31f, 0.69f)
}

/**
 * Ring radius 0.42; the shaft runs from 0.24 down to 0.62, and both head strokes rise from that
 * lower end to y 0.48.
 */
private fun DrawScope.arrowDownCircle(color: Color) {
    drawCircle(color, 0.42f * scale, point(0.50f, 0.50f), style = Stroke(width = strokeWidth))
    line(color, 0.50f, 0.24f, 0.50f, 0.62f)
    line(color, 0.50f, 0.62f, 0.34f, 0.48f)
    line(color, 0.50f, 0.62f, 0.66f, 0.48f)
}

/**
 * The outline's apex is at (0.50, 0.14) and its base at y 0.84; the mark is a stroke from 0.40 to
 * 0.60 with a dot below it at 0.72.
 */
private fun DrawScope.warningTriangle(color: Color) {
    val triangle = Path().apply {
        moveTo(0.50f * scale, 0.14f * scale)
        lineTo(0.90f * scale, 0.84f * scale)
        lineTo(0.10f * scale, 0.84f * scale)
        close()
    }
    drawPath(triangle, color, style = outline)
    line(color, 0.50f, 0.40f, 0.50f, 0.60f)
    dotAt(color, 0.50f, 0.72f, 0.055f)
}

/**
 * A single closed contour: the top edge runs to x 0.42, then steps down along a slope to y 0.42
 * before continuing to the right edge, which forms the tab.
 */
private fun DrawScope.folder(color: Color) {
    // Outline folder with a shallow tab.
    val body = Path().apply {
        moveTo(0.10f * scale, 0.30f * scale)
        lineTo(0.42f * scale, 0.30f * scale)
        lineTo(0.52f * scale, 0.42f * scale)
        lineTo(0.90f * scale, 0.42f * scale)
        lineTo(0.90f * scale, 0.82f * scale)
        lineTo(0.10f * scale, 0.82f * scale)
        close()
    }
    drawPath(body, color, style = outline)
}

/**
 * Spines start at x 0.12, 0.33 and 0.54, each 0.16 wide and standing on y 0.88; heights are scaled
 * by the width like every other coordinate, so the 0.74 spine's top is at 0.14. The last spine
 * ends at x 0.70, and the leaning book begins at 0.74.
 */
private fun DrawScope.booksVertical(color: Color) {
    // Filled books bundle: three upright spines plus a leaning book on the right.
    val spines = listOf(0.60f, 0.74f, 0.66f) // fraction of height, left → right
    for ((i, h) in spines.withIndex()) {
        val x = 0.12f + i * 0.21f
        val spine = Path().apply {
            addRoundRect(
                RoundRect(
                    rect(x, 0.88f - h, x + 0.16f, 0.88f),
                    CornerRadius(0.03f * scale, 0.03f * scale),
                ),
            )
        }
        drawPath(spine, color)
    }
    val lean = Path().apply {
        moveTo(0.74f * scale, 0.88f * scale)
        lineTo(0.86f * scale, 0.20f * scale)
        lineTo(0.98f * scale, 0.24f * scale)
        lineTo(0.88f * scale, 0.88f * scale)
        close()
    }
    drawPath(lean, color)
}

private fun DrawScope.viewfinder(color: Color) {
    // Four corner brackets with an open center, round caps and joins.
    val thick = Stroke(0.10f * scale, cap = StrokeCap.Round, join = StrokeJoin.Round)
    // Each list holds three points (end, corner, end) for one bracket; the middle pair is always
    // the canvas corner at 0.14 or 0.86.
    for (corner in listOf(
        listOf(0.36f, 0.14f, 0.14f, 0.14f, 0.14f, 0.36f),
        listOf(0.64f, 0.14f, 0.86f, 0.14f, 0.86f, 0.36f),
        listOf(0.14f, 0.64f, 0.14f, 0.86f, 0.36f, 0.86f),
        listOf(0.86f, 0.64f, 0.86f, 0.86f, 0.64f, 0.86f),
    )) {
        val bracket = Path().apply {
            moveTo(corner[0] * scale, corner[1] * scale)
            lineTo(corner[2] * scale, corner[3] * scale)
            lineTo(corner[4] * scale, corner[5] * scale)
        }
        drawPath(bracket, color, style = thick)
    }
}

/**
 * The single-value CornerRadius sets equal x and y radii of 0.12 of the width on the 0.56-wide
 * square.
 */
private fun DrawScope.stopFilled(color: Color) {
    // Filled rounded stop square.
    val square = Path().apply {
        addRoundRect(
            RoundRect(rect(0.22f, 0.22f, 0.78f, 0.78f), CornerRadius(0.12f * scale)),
        )
    }
    drawPath(square, color)
}

/**
 * The square is painted in CARD_BACKGROUND over the disc rather than cut out with a fill type, so
 * the hole matches only that background.
 */
private fun DrawScope.stopCircle(color: Color) {
    // Disc with a square drawn in the card background so it reads as a hole.
    drawCircle(color, 0.42f * scale, point(0.50f, 0.50f))
    val hole = Path().apply {
        addRect(rect(0.36f, 0.36f, 0.64f, 0.64f))
    }
    drawPath(hole, CARD_BACKGROUND)
}

/**
 * The triangle's tip at x 0.62 leaves a 0.12 gap before the bar, which spans x 0.74–0.86 over the
 * same height, 0.18 to 0.82.
 */
private fun DrawScope.forwardEnd(color: Color) {
    // Play triangle + end bar.
    val triangle = Path().apply {
        moveTo(0.14f * scale, 0.18f * scale)
        lineTo(0.14f * scale, 0.82f * scale)
        lineTo(0.62f * scale, 0.50f * scale)
        close()
    }
    drawPath(triangle, color)
    val bar = Path().apply {
        addRect(rect(0.74f, 0.18f, 0.86f, 0.82f))
    }
    drawPath(bar, color)
}

/**
 * Tall side at x 0.24 from 0.16 to 0.84, tip at (0.86, 0.50).
 */
private fun DrawScope.playFilled(color: Color) {
    val triangle = Path().apply {
        moveTo(0.24f * scale, 0.16f * scale)
        lineTo(0.24f * scale, 0.84f * scale)
        lineTo(0.86f * scale, 0.50f * scale)
        close()
    }
    drawPath(triangle, color)
}

/**
 * arcTo with forceMoveTo starts a new contour at the arc's left end (180°) and sweeps clockwise
 * over the top to the right end. A fill closes it along the chord, giving a half ellipse with a
 * flat base at t + h/2; for (0.54, 0.58, 0.42, 0.26) that base is at y 0.71.
 */
private fun DrawScope.personShoulders(
    l: Float, t: Float, w: Float, h: Float,
): Path {
    // Shoulder arc: upper half of an ellipse, filled.
    return Path().apply {
        arcTo(
            rect = rect(l, t, l + w, t + h),
            startAngleDegrees = 180f,
            sweepAngleDegrees = 180f,
            forceMoveTo = true,
        )
    }
}

/**
 * Right figure: shoulders at x 0.54–0.96 and a head of radius 0.12 at (0.72, 0.38). Left figure:
 * wider shoulders at x 0.18–0.66 with a base at 0.69, and a head of radius 0.14 at (0.42, 0.33).
 * All four shapes use one colour, so overlaps merge into a single silhouette.
 */
private fun DrawScope.person2Filled(color: Color) {
    // Right figure drawn first, left figure with the larger head on top.
    drawPath(personShoulders(0.54f, 0.58f, 0.42f, 0.26f), color)
    drawCircle(color, 0.12f * scale, point(0.72f, 0.38f))
    drawPath(personShoulders(0.18f, 0.54f, 0.48f, 0.30f), color)
    drawCircle(color, 0.14f * scale, point(0.42f, 0.33f))
}

/**
 * Teeth of radius 0.11 on a 0.36 ring reach out to 0.47 and in to 0.25, inside the 0.34 core, so
 * core and teeth fuse into one solid. The hole of radius 0.14 is painted last in CARD_BACKGROUND
 * so that it covers the core.
 */
private fun DrawScope.gearFilled(color: Color) {
    // Solid gear: round teeth, filled core wheel and a center hole in the card background.
    val tooth = 0.11f
    for (i in 0 until 8) {
        val angle = Math.toRadians(45.0 * i)
        val cx = 0.50f + 0.36f * cos(angle).toFloat()
        val cy = 0.50f + 0.36f * sin(angle).toFloat()
        dotAt(color, cx, cy, tooth)
    }
    drawCircle(color, 0.34f * scale, point(0.50f, 0.50f))
    drawCircle(CARD_BACKGROUND, 0.14f * scale, point(0.50f, 0.50f))
}

/**
 * The shield rises from shoulders at y 0.20 to a point at (0.50, 0.08), has straight sides down to
 * 0.48, and ends in two quadratic curves that meet at (0.50, 0.92).
 */
private fun DrawScope.lockShield(color: Color) {
    // Outlined tapered shield with an outlined padlock inside.
    val shield = Path().apply {
        moveTo(0.50f * scale, 0.08f * scale)
        lineTo(0.86f * scale, 0.20f * scale)
        lineTo(0.86f * scale, 0.48f * scale)
        quadraticBezierTo(0.86f * scale, 0.74f * scale, 0.50f * scale, 0.92f * scale)
        quadraticBezierTo(0.14f * scale, 0.74f * scale, 0.14f * scale, 0.48f * scale)
        lineTo(0.14f * scale, 0.20f * scale)
        close()
    }
    drawPath(shield, color, style = outline)
    // Padlock: shackle arc + rounded body.
    drawArc(
        color = color,
        startAngle = 180f,
        sweepAngle = 180f,
        useCenter = false,
        topLeft = point(0.38f, 0.28f),
        size = Size(0.24f * scale, 0.24f * scale),
        style = outline,
    )
    // The body spans x 0.36–0.64 and y 0.40–0.66, wider than the shackle's 0.24, so the shackle
    // ends meet its top edge inside its corners.
    drawRoundRect(
        color,
        point(0.36f, 0.40f),
        Size(0.28f * scale, 0.26f * scale),
        CornerRadius(0.05f * scale, 0.05f * scale),
        style = outline,
    )
}
