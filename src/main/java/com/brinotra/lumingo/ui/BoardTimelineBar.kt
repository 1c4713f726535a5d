/*
 * Draws a one-row timeline bar for moving through a game's positions, with a mode label, a drag
 * slider over the cursor range, optional move text, back and forward step buttons, and a button
 * that toggles a popup menu of further actions. The only state the bar keeps is whether the menu
 * is open. The cursor, its limits and every enabled flag come from the caller, and each user
 * action goes back out through a callback, so the slider moves only when the caller passes a new
 * cursor. IosSlider turns a pointer x position into a float within the range, and BoardTimelineBar
 * rounds it to an Int before calling onSeek.
 */
package com.brinotra.lumingo.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.ranges.ClosedFloatingPointRange

@Composable
fun BoardTimelineBar(
    isTrial: Boolean,
    moveText: String,
    canStepBackward: Boolean,
    canStepForward: Boolean,
    cursor: Int,
    firstCursor: Int,
    lastCursor: Int,
    timelineEnabled: Boolean,
    onStepBackward: () -> Unit,
    onStepForward: () -> Unit,
    onSeek: (Int) -> Unit,
    onPass: () -> Unit,
    onSetMainBranch: () -> Unit,
    onEditGameInfo: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenHome: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Local to this bar and remembered across recompositions; it is the only thing that shows or
    // hides the popup menu, and every path that closes the menu sets it to false.
    var moreExpanded by remember { mutableStateOf(false) }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(TIMELINE_HEIGHT),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .padding(horizontal = 10.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed 28dp width keeps the slider's left edge in place when the label text or
            // colour changes with isTrial.
            Text(
                text = if (isTrial) "试下" else "全局",
                modifier = Modifier.width(28.dp),
                color = if (isTrial) TRIAL_ORANGE else SECONDARY_LABEL,
                fontSize = FONT_CAPTION,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            val minValue = firstCursor.toFloat()
            // Forces a range of at least one unit so the slider never gets a zero-width range; for
            // example firstCursor = lastCursor = 5 gives 5f..6f, and the thumb then sits at the
            // start.
            val maxValue = max(minValue + 1f, lastCursor.toFloat())
            // Clamps the shown value so a cursor outside the limits still draws the thumb at an
            // end instead of past the track.
            val displayCursor = cursor.toFloat().coerceIn(minValue, maxValue)
            // The slider reports floats; onChange rounds to the nearest cursor and caps at
            // lastCursor, because the widened range can reach one past it. With 0..0 widened to
            // 0..1, a drag to 0.7 rounds to 1 and is capped back to 0.
            IosSlider(
                value = displayCursor,
                range = minValue..maxValue,
                enabled = timelineEnabled,
                onChange = { onSeek(it.roundToInt().coerceAtMost(lastCursor)) },
                modifier = Modifier
                    .weight(1f)
                    .height(28.dp),
            )
            // The move text is left out when it equals this one literal, and the slider's weight
            // then takes the freed space.
            if (moveText != "自由落子") {
                Text(
                    text = moveText,
                    modifier = Modifier.width(48.dp),
                    color = SECONDARY_LABEL,
                    fontSize = FONT_CAPTION2,
                    textAlign = TextAlign.End,
                    maxLines = 1,
                )
            }
            StepButton("chevron_backward", canStepBackward, onStepBackward, width = 32.dp)
            StepButton("chevron_forward", canStepForward, onStepForward, width = 32.dp)
            // Always enabled; it flips the menu flag, so a second tap closes the popup again.
            StepButton("ellipsis", true, { moreExpanded = !moreExpanded }, width = 46.dp, glyphSize = 18.dp)
        }

        if (moreExpanded) {
            // Read here because the popup offset is given in pixels, so the dp lift has to be
            // converted with the current density.
            val density = LocalDensity.current
            // Menu panel is right-aligned and lifted above the bar.
            Popup(
                alignment = Alignment.TopEnd,
                offset = IntOffset(0, -with(density) { 286.dp.roundToPx() }),
                onDismissRequest = { moreExpanded = false },
                properties = PopupProperties(focusable = true),
            ) {
                // Padding comes before shadow and background, so the rounded card is drawn inset
                // from the panel bounds and the shadow has room within the popup.
                Column(
                    modifier = Modifier
                        .width(PANEL_WIDTH.dp)
                        .height(PANEL_HEIGHT.dp)
                        .padding(10.dp)
                        .shadow(
                            elevation = 10.dp,
                            shape = RoundedCornerShape(14.dp),
                            ambientColor = PANEL_SHADOW,
                            spotColor = PANEL_SHADOW,
                        )
                        .background(PANEL_BACKGROUND, RoundedCornerShape(14.dp))
                        .border(0.5.dp, PANEL_BORDER, RoundedCornerShape(14.dp)),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Each item clears the menu flag before running its callback, so the popup is
                    // already set to close whatever the callback does next.
                    MoreItem("house_fill", "首页", true, { moreExpanded = false; onOpenHome() })
                    MoreItem("forward_end_fill", "停一手", true, { moreExpanded = false; onPass() })
                    // Enabled only while isTrial is true; otherwise the row is dimmed and ignores
                    // taps.
                    MoreItem("merges", "设为主分支", isTrial, { moreExpanded = false; onSetMainBranch() })
                    MoreItem("square_and_pencil", "修改棋谱信息", true, { moreExpanded = false; onEditGameInfo() })
                    MoreItem("gearshape", "设置", true, { moreExpanded = false; onOpenSettings() })
                }
            }
        }
    }
}

/**
 * Draws a rounded track with an accent fill up to the thumb centre and handles press-and-drag
 * itself, reporting a value within range on every press and on every move.
 */
@Composable
private fun IosSlider(
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    enabled: Boolean,
    onChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    val low = range.start
    val high = range.endInclusive
    // value and onChange are wrapped so the pointer coroutine, which restarts only when enabled or
    // the range ends change, still sees the latest of both without restarting in the middle of a
    // drag.
    val value by rememberUpdatedState(value)
    val onChange by rememberUpdatedState(onChange)
    val thumbWidth = 34.dp
    val thumbHeight = 20.dp
    val trackHeight = 4.dp

    Box(
        modifier = modifier
            .alpha(if (enabled) 1f else 0.4f)
            .pointerInput(enabled, low, high) {
                // When disabled, the handler returns at once, so no gesture is tracked; the alpha
                // above dims the control.
                if (!enabled) return@pointerInput
                val thumbWidthPx = thumbWidth.toPx()
                awaitEachGesture {
                    // requireUnconsumed = false lets a press start a seek even if something else
                    // has already consumed the down event.
                    val first = awaitFirstDown(requireUnconsumed = false)
                    fun seek(x: Float) {
                        val travel = max(size.width - thumbWidthPx, 1f)
                        // The thumb centre can travel from half a thumb width in to width minus
                        // half a thumb width. With a width of 200px and a 68px thumb, travel is
                        // 132, so x = 100 gives (100 - 34) / 132 = 0.5, which is the middle of the
                        // range.
                        val ratio = ((x - thumbWidthPx / 2f) / travel).coerceIn(0f, 1f)
                        onChange(low + ratio * (high - low))
                    }
                    // Seeking on the first down means a tap jumps straight to that spot, not only
                    // a drag.
                    seek(first.position.x)
                    first.consume()
                    var pointerId = first.id
                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Main)
                        // Follows the first pointer by id; if that id is missing from an event, it
                        // moves to any pointer still pressed, so a drag continues when fingers are
                        // swapped.
                        val change = event.changes.firstOrNull { it.id == pointerId }
                            ?: event.changes.firstOrNull { it.pressed }?.also { pointerId = it.id }
                        // The gesture ends when no tracked or pressed pointer is left, or when the
                        // tracked pointer is lifted.
                        change ?: break
                        if (!change.pressed) break
                        // Only real movement seeks again, so events without a position change do
                        // not repeat the same value.
                        if (change.positionChanged()) {
                            seek(change.position.x)
                            change.consume()
                        }
                    }
                }
            },
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val currentThumbWidth = thumbWidth.toPx()
            val currentThumbHeight = thumbHeight.toPx()
            val currentTrackHeight = trackHeight.toPx()
            val travel = max(size.width - currentThumbWidth, 1f)
            // Same mapping as seek, in reverse; the high > low check guards against dividing by
            // zero.
            val ratio = if (high > low) ((value - low) / (high - low)).coerceIn(0f, 1f) else 0f
            val thumbLeft = ratio * travel
            val thumbCenter = currentThumbWidth / 2f + thumbLeft
            val trackY = (size.height - currentTrackHeight) / 2f
            drawRoundRect(
                color = TERTIARY_FILL,
                topLeft = Offset(0f, trackY),
                size = Size(size.width, currentTrackHeight),
                cornerRadius = CornerRadius(currentTrackHeight / 2f),
            )
            // The fill width is the thumb centre, not its left edge, so the accent reaches under
            // the middle of the thumb.
            drawRoundRect(
                color = ACCENT,
                topLeft = Offset(0f, trackY),
                size = Size(thumbCenter, currentTrackHeight),
                cornerRadius = CornerRadius(currentTrackHeight / 2f),
            )
            val thumbTop = (size.height - currentThumbHeight) / 2f
            // Drawn before the white thumb and 1dp lower, so only its lower edge shows as a
            // shadow; reversing the two draws would cover the thumb.
            drawRoundRect(
                color = THUMB_SHADOW,
                topLeft = Offset(thumbLeft, thumbTop + 1.dp.toPx()),
                size = Size(currentThumbWidth, currentThumbHeight),
                cornerRadius = CornerRadius(currentThumbHeight / 2f),
            )
            drawRoundRect(
                color = WHITE_TEXT,
                topLeft = Offset(thumbLeft, thumbTop),
                size = Size(currentThumbWidth, currentThumbHeight),
                cornerRadius = CornerRadius(currentThumbHeight / 2f),
            )
        }
    }
}

/**
 * A fixed-height pill button; when disabled, clicks are ignored and the glyph switches from the
 * accent colour to the tertiary colour.
 */
@Composable
private fun StepButton(
    glyph: String,
    enabled: Boolean,
    onClick: () -> Unit,
    width: Dp,
    glyphSize: Dp = 15.dp,
) {
    Box(
        modifier = Modifier
            .size(width, 28.dp)
            .background(TERTIARY_FILL, RoundedCornerShape(14.dp))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        LuminGlyph(glyph, glyphSize, if (enabled) ACCENT else TERTIARY_LABEL)
    }
}

/**
 * A full-width 44dp menu row; when disabled it is drawn at 38% opacity and does not react to taps.
 */
@Composable
private fun MoreItem(
    glyph: String,
    title: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .alpha(if (enabled) 1f else 0.38f)
            .clickable(enabled = enabled, onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LuminGlyph(glyph, 18.dp, LABEL)
        Text(
            text = title,
            color = LABEL,
            fontSize = FONT_BODY,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

private val TRIAL_ORANGE = Color(0xFFFF9500)
private val PANEL_BACKGROUND = Color(0xF5FFFFFF)
private val PANEL_BORDER = Color(0x1F787880)
private val PANEL_SHADOW = Color(0x24000000)
private val THUMB_SHADOW = Color(0x24000000)
/**
 * Panel size in dp. The Column pads 10dp inside it before drawing the card, so the visible card is
 * 188 by 260.
 */
private const val PANEL_WIDTH = 208
private const val PANEL_HEIGHT = 280
