/*
 * Builds the review screen's win-rate chart and move-match panels in Jetpack Compose. WinRatePanel
 * shows a headline row, then either an empty-state message or WinRateChart. WinRateChart draws a
 * dashed midline, two polylines from the same points (black win rate and clamped black lead) and a
 * vertical marker at the current move, all placed horizontally by axisX. MatchRatePanel shows one
 * SideRow per player; each row reduces the records with summary to a (total, top-one hits,
 * top-three hits) triple, which rateText and countText turn into labels.
 */
package com.brinotra.lumingo.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

private val CHART_HEIGHT = 120.dp
private val MIDLINE = Color(0x388E8E93)

@Composable
fun WinRateChart(
    points: List<ChartPoint>,
    maximumMove: Int,
    currentMove: Int,
    modifier: Modifier = Modifier
) {
    Canvas(modifier.fillMaxWidth().height(CHART_HEIGHT)) {
        // The dashed line sits at half height, where a 50% win rate and a zero lead both land, so
        // the two curves share one visual reference.
        drawLine(
            color = MIDLINE,
            start = Offset(0f, size.height / 2f),
            end = Offset(size.width, size.height / 2f),
            strokeWidth = 0.7.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 3.dp.toPx()))
        )
        if (points.isNotEmpty()) {
            // Both curves use the same points; the lead curve is drawn second, so it paints over
            // the win-rate curve where they cross.
            curve(points, true, NEGATIVE, 1.5.dp.toPx(), maximumMove)
            curve(points, false, POSITIVE, 1.35.dp.toPx(), maximumMove)
        }
        // The marker is drawn even when there are no points; a currentMove beyond maximumMove is
        // pinned to the right edge by axisX.
        val x = axisX(currentMove, maximumMove)
        drawLine(
            color = ACCENT.copy(alpha = 0.78f),
            start = Offset(x, 0f),
            end = Offset(x, size.height),
            strokeWidth = 1.dp.toPx()
        )
    }
}

/**
 * The y value is flipped so larger values sit higher: a win rate of 1.0 maps to y = 0 (top) and
 * 0.0 to the bottom. For the lead, +10 gives (0.5 - 10/40) * h = 0.25h, and -30 is clamped to -20,
 * giving y = h.
 */
private fun DrawScope.curve(
    points: List<ChartPoint>,
    winRate: Boolean,
    color: Color,
    width: Float,
    maximumMove: Int
) {
    val path = Path()
    points.forEachIndexed { index, point ->
        val y = if (winRate) {
            (1.0 - point.blackWinRate) * size.height
        } else {
            // Lead is clamped to ±20 points; zero lies on the midline.
            (0.5 - min(20.0, max(-20.0, point.blackLead)) / 40.0) * size.height
        }
        val x = axisX(point.moveIndex, maximumMove)
        // The first point starts the path with moveTo and each later point extends it with lineTo,
        // so points are joined in list order with no sorting by moveIndex.
        if (index == 0) path.moveTo(x, y.toFloat()) else path.lineTo(x, y.toFloat())
    }
    drawPath(path, color, style = Stroke(width))
}

/**
 * Maps a move index onto the canvas width. Flooring the maximum at 1 avoids dividing by zero when
 * maximumMove is 0 or negative. For example, move 50 of 200 on a 400 px canvas gives 100 px.
 * Indexes above the maximum are pinned to the right edge, but negative indexes are not clamped.
 */
private fun DrawScope.axisX(
    moveIndex: Int,
    maximumMove: Int
): Float {
    val maximum = max(maximumMove, 1).toFloat()
    return min(moveIndex.toFloat(), maximum) / maximum * size.width
}

@Composable
fun WinRatePanel(
    points: List<ChartPoint>,
    maximumMove: Int,
    currentMove: Int,
    hasHeadline: Boolean,
    headlineRate: Double,
    headlineLead: Double,
    countText: String,
    emptyTitle: String,
    emptyHint: String,
    modifier: Modifier = Modifier
) {
    // The column scrolls vertically, so the empty-state text or the chart stays reachable when the
    // parent gives the card less height than its content needs.
    Column(
        modifier
            .fillMaxWidth()
            .background(CARD_BACKGROUND, RoundedCornerShape(PANEL_RADIUS))
            .padding(12.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // When there is no headline, dashes are shown and headlineRate and headlineLead are
            // ignored.
            if (hasHeadline) {
                Headline("黑 ${percent(headlineRate)}", NEGATIVE)
                // White's rate is the complement of black's: a rate of 0.625 shows 62.5% for black
                // and 37.5% for white.
                Headline("白 ${percent(1 - headlineRate)}", ACCENT)
                Headline("领先 ${signed(headlineLead)}目", POSITIVE)
            } else {
                Headline("黑 —", NEGATIVE)
                Headline("白 —", ACCENT)
                Headline("领先 —", POSITIVE)
            }
            // The weight takes the remaining row width, so the count text is right-aligned after
            // the three headline labels.
            Text(
                countText,
                Modifier.weight(1f),
                color = SECONDARY_LABEL,
                fontSize = FONT_CAPTION2,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.End
            )
        }
        if (points.isEmpty()) {
            Column(
                Modifier.fillMaxWidth().padding(vertical = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(emptyTitle, color = LABEL, fontSize = FONT_SUBHEADLINE, fontWeight = FontWeight.Medium)
                // The hint line is omitted entirely when the hint is empty, rather than leaving a
                // blank row.
                if (emptyHint.isNotEmpty()) {
                    Text(emptyHint, color = SECONDARY_LABEL, fontSize = FONT_CAPTION, textAlign = TextAlign.Center)
                }
            }
        } else {
            WinRateChart(points, maximumMove, currentMove, Modifier.padding(vertical = 2.dp))
        }
    }
}

@Composable
private fun Headline(text: String, color: Color) {
    Text(
        text,
        Modifier.padding(end = 7.dp),
        color = color,
        fontSize = FONT_CAPTION2,
        fontWeight = FontWeight.Medium
    )
}

/**
 * Locale.US keeps the decimal point a dot on every device locale; 0.625 formats as "62.5%".
 */
private fun percent(value: Double) = String.format(Locale.US, "%.1f%%", value * 100)

/**
 * Zero counts as non-negative and gets a "+" prefix. For example, 2.0 gives "+2.0" and -1.5 gives
 * "-1.5", because the minus sign comes from format itself.
 */
private fun signed(value: Double) = (if (value >= 0) "+" else "") + String.format(Locale.US, "%.1f", value)

@Composable
fun MatchRatePanel(
    records: List<ReviewedPosition>,
    totalPositions: Int,
    modifier: Modifier = Modifier
) {
    Column(
        modifier
            .fillMaxWidth()
            .background(CARD_BACKGROUND, RoundedCornerShape(PANEL_RADIUS))
            .padding(12.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Text(
                "吻合度",
                Modifier.weight(1f),
                color = LABEL,
                fontSize = FONT_SUBHEADLINE,
                fontWeight = FontWeight.Medium
            )
            Text("已分析 ${records.size}/$totalPositions", color = SECONDARY_LABEL, fontSize = FONT_CAPTION)
        }
        // Players are identified by the numbers 1 and 2, which summary compares against each
        // record's player field.
        SideRow("黑方", 1, records)
        SideRow("白方", 2, records)
        Text(
            "一选率：实战落子命中 KataGo 首选；好手率：命中前 3 选。" +
                "停一手与未分析局面不计入。",
            Modifier.fillMaxWidth(),
            color = SECONDARY_LABEL,
            fontSize = FONT_CAPTION2
        )
    }
}

@Composable
private fun SideRow(title: String, player: Int, records: List<ReviewedPosition>) {
    val summary = summary(records, player)
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, Modifier.width(52.dp), color = LABEL, fontSize = FONT_CAPTION, fontWeight = FontWeight.Medium)
        Metric("一选", rateText(summary, top = true), ACCENT)
        Metric("好手", rateText(summary, top = false), POSITIVE)
        Text(
            countText(summary),
            Modifier.weight(1f),
            color = SECONDARY_LABEL,
            fontSize = FONT_CAPTION,
            textAlign = TextAlign.End
        )
    }
}

@Composable
private fun Metric(title: String, value: String, color: Color) {
    Column(Modifier.width(55.dp), verticalArrangement = Arrangement.spacedBy(1.dp)) {
        Text(title, color = SECONDARY_LABEL, fontSize = FONT_CAPTION2)
        Text(value, color = color, fontSize = FONT_HEADLINE)
    }
}

/**
 * Makes a single pass over all records and skips other players. The top-one and top-three hits are
 * counted independently, so a record can add to both.
 */
private fun summary(records: List<ReviewedPosition>, player: Int): Triple<Int, Int, Int> {
    var total = 0
    var best = 0
    var good = 0
    for (record in records) {
        if (record.player != player) continue
        total += 1
        if (record.hitTopOne()) best += 1
        if (record.hitTopThree()) good += 1
    }
    return Triple(total, best, good)
}

private fun rateText(summary: Triple<Int, Int, Int>, top: Boolean): String {
    // A side with no records returns a dash instead of dividing by zero. Otherwise the rate is
    // rounded: for example, 13 of 40 gives 32.5, which roundToInt turns into "33%".
    val total = summary.first.takeIf { it > 0 } ?: return "—"
    val value = if (top) summary.second else summary.third
    return "${(value.toDouble() / total * 100).roundToInt()}%"
}

private fun countText(summary: Triple<Int, Int, Int>): String {
    // This zero check matches the one in rateText, so a side with no records shows dashes plus the
    // not-yet-analysed text, never 0%.
    return if (summary.first == 0) "尚未分析" else "${summary.first} 手"
}
