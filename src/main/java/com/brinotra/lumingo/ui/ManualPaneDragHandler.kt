package com.brinotra.lumingo.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp
import org.opencv.core.Point

/**
 * Pointer handler behind the manual-calibration pane. A press grabs the nearest corner handle
 * if it lies within the grab radius, and the loupe is shown at the press point. Dragging a
 * grabbed corner moves the handle via [liveDrag] and keeps the loupe on the finger. Drag end
 * and cancel both release the handle. Presses that do not land near a corner are ignored.
 */
internal class ManualPaneDragHandler(
    private val liveCorners: State<Array<Point>>,
    private val left: Float,
    private val scale: Float,
    private val top: Float,
    private val liveDragStart: State<(Int) -> Unit>,
    private val liveLoupe: State<(Offset?) -> Unit>,
    private val liveDragEnd: State<() -> Unit>,
    private val liveDragging: State<Int>,
    private val liveDrag: State<(Int, Offset, Float) -> Unit>,
) : PointerInputEventHandler {
    // Grab radius in dp — a press counts as grabbing a corner only if within this slop of it.
    private val grabRadiusDp = 28f

    /**
     * Density is only known inside the pointer scope, so the dp radius becomes px here; e.g. 28 dp
     * at density 2.75 is 77 px.
     */
    override suspend fun PointerInputScope.invoke() {
        val grabRadius = with(Dp(grabRadiusDp)) { toPx() }
        // Corners are in image pixels; on screen a corner sits at (left + x * scale, top + y *
        // scale).
        detectDragGestures(
            onDragStart = { press ->
                val corners = liveCorners.value
                val i =
                    corners.indices.minByOrNull { n ->
                        (Offset(left + corners[n].x.toFloat() * scale, top + corners[n].y.toFloat() * scale) - press).getDistance()
                    } ?: return@detectDragGestures
                val d = (Offset(left + corners[i].x.toFloat() * scale, top + corners[i].y.toFloat() * scale) - press).getDistance()
                if (d <= grabRadius) {
                    // Reached only within grabRadius of the nearest corner; a farther press starts
                    // nothing, and onDrag below skips while liveDragging is negative.
                    liveDragStart.value(i)
                    liveLoupe.value(press)
                }
            },
            onDragEnd = { liveDragEnd.value() },
            onDragCancel = { liveDragEnd.value() },
            onDrag = { change, dragAmount ->
                if (liveDragging.value >= 0) {
                    // Only consumed while a corner is held, so other drags stay unconsumed for
                    // other handlers.
                    change.consume()
                    liveDrag.value(liveDragging.value, dragAmount, scale)
                    liveLoupe.value(change.position)
                }
            },
        )
    }
}
