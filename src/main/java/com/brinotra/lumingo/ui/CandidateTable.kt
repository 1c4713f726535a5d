/*
 * Renders a fixed five-row table of analysis candidates, with an optional error line above a
 * rounded card. CandidateTable draws the header row and then calls RowAt for indexes 0 through 4,
 * with dividers between rows. RowAt pads a short list with placeholder rows through candidateAt,
 * so the card's height stays the same however many candidates exist. WinRateCell and Pane draw the
 * two-colored win-rate cell. The header and the rows take their widths from the same slot
 * constants and modifiers, so they line up only while both keep using them.
 */
package com.brinotra.lumingo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.brinotra.lumingo.model.Candidate
import com.brinotra.lumingo.model.candidateBlackWinRate
import com.brinotra.lumingo.model.candidateLeadFor
import com.brinotra.lumingo.model.compactVisits
import com.brinotra.lumingo.model.pointLabel
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Fixed widths of the rank, point, lead and visits columns. The win-rate column takes whatever
 * width is left through weight(1f).
 */
private val RANK_SLOT = 28.dp

private val POINT_SLOT = 56.dp

private val LEAD_SLOT = 70.dp

private val VISITS_SLOT = 76.dp

/**
 * Lower bound on the weighted win-rate column. The header label and every row cell both apply it,
 * which keeps them the same width.
 */
private val WIN_RATE_MIN = 104.dp

private val TABLE_HEADER_HEIGHT = 32.dp

private val ROW_HEIGHT = 33.dp

private val RANK_BADGE = 18.dp

private val RULE_COLOR = Color(0x1F787880)

/**
 * Tint for row 0, applied only when that row holds a real candidate. Any other row gets the fully
 * transparent ROW_TINT_NONE, so the background modifier is always present.
 */
private val FIRST_ROW_TINT = Color(0x14007AFF)

private val ROW_TINT_NONE = Color(0x00000000)

/**
 * Locale.US keeps a dot as the decimal separator on every device. For example, 0.537 * 100 gives
 * "53.7".
 */
fun oneDecimal(value: Double): String =
    String.format(Locale.US, "%.1f", value)

/**
 * Zero and positive values get an explicit plus sign, while negatives keep the minus from
 * formatting: 3.0 gives "+3.0" and -0.7 gives "-0.7".
 */
private fun signedLead(value: Double): String {
    val sign = if (value >= 0) "+" else ""
    return "$sign${oneDecimal(value)}"
}

/**
 * Returns an empty string for NaN, infinite, zero or negative rates, which the header treats as a
 * cue to show its fixed label. Rates of 1000 or more are shown in thousands with one decimal, so
 * 2500.0 gives "2.5k/s". Smaller rates are rounded to a whole number with a unit suffix, so 812.6
 * gives "813" followed by the suffix.
 */
fun compactVisitsPerSecond(rate: Double): String {
    if (!rate.isFinite() || rate <= 0) return ""
    if (rate >= 1_000) return String.format(Locale.US, "%.1fk/s", rate / 1_000)
    return "${"%d".format(Locale.US, rate.roundToInt())} 位置/秒"
}

@Composable
fun CandidateTable(
    candidates: List<Candidate>,
    playerToMove: Int,
    isAnalyzing: Boolean,
    rate: Double,
    errorText: String,
    onSelectCandidate: (Candidate) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The error row appears only for non-empty text and is capped at two lines. It sits in the
        // outer column, so it pushes the card down rather than covering it.
        if (errorText.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                LuminGlyph("exclamationmark_triangle_fill", 14.dp, color = DESTRUCTIVE)
                Text(
                    errorText,
                    modifier = Modifier.weight(1f),
                    color = DESTRUCTIVE,
                    fontSize = FONT_FOOTNOTE,
                    maxLines = 2,
                )
            }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp)
                .background(CARD_BACKGROUND, RoundedCornerShape(16.dp)),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(TABLE_HEADER_HEIGHT)
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Empty spacer as wide as the rank column, so each header label sits above its row
                // cells.
                Box(modifier = Modifier.width(RANK_SLOT).height(TABLE_HEADER_HEIGHT))
                Text(
                    "选点",
                    modifier = Modifier.width(POINT_SLOT),
                    color = SECONDARY_LABEL,
                    fontSize = FONT_CAPTION,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "胜率",
                    modifier = Modifier.weight(1f).widthIn(min = WIN_RATE_MIN),
                    color = SECONDARY_LABEL,
                    fontSize = FONT_CAPTION,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
                Text(
                    "领先 (目)",
                    modifier = Modifier.width(LEAD_SLOT),
                    color = SECONDARY_LABEL,
                    fontSize = FONT_CAPTION,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
                // Shows the live rate only while analysis runs and the rate formats to non-empty
                // text. Otherwise the header falls back to the fixed label.
                val rateText =
                    if (isAnalyzing) compactVisitsPerSecond(rate).ifEmpty { "计算量" } else "计算量"
                Text(
                    rateText,
                    modifier = Modifier.width(VISITS_SLOT),
                    color = SECONDARY_LABEL,
                    fontSize = FONT_CAPTION,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
            }
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 12.dp),
                thickness = 1.dp,
                color = RULE_COLOR,
            )
            // Always draws exactly five rows. Candidates past index 4 are not shown, and missing
            // ones become placeholder rows. Dividers go only between rows, so four are drawn.
            for (index in 0 until 5) {
                RowAt(index, candidates, playerToMove, onSelectCandidate)
                if (index < 4) {
                    HorizontalDivider(
                        modifier = Modifier.padding(horizontal = 12.dp),
                        thickness = 1.dp,
                        color = RULE_COLOR,
                    )
                }
            }
        }
    }
}

/**
 * Out-of-range indexes yield a default-constructed Candidate. RowAt does not display its fields,
 * because it checks isPlaceholder separately.
 */
private fun candidateAt(candidates: List<Candidate>, index: Int): Candidate =
    if (index < candidates.size) candidates[index] else Candidate()

// Rows past the end of the list show dashes and are not clickable.
@Composable
private fun RowAt(
    index: Int,
    candidates: List<Candidate>,
    playerToMove: Int,
    onSelectCandidate: (Candidate) -> Unit,
) {
    // Whether a row is a placeholder depends only on the list size, never on the candidate's
    // contents.
    val isPlaceholder = index >= candidates.size
    val candidate = candidateAt(candidates, index)
    // The background and clickable come before padding, so the tint and the touch area span the
    // full row, side padding included. Clicking is disabled for placeholders, so the default
    // Candidate is never passed to onSelectCandidate.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(ROW_HEIGHT)
            .background(if (index == 0 && !isPlaceholder) FIRST_ROW_TINT else ROW_TINT_NONE)
            .clickable(enabled = !isPlaceholder) { onSelectCandidate(candidate) }
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.width(RANK_SLOT).height(ROW_HEIGHT),
            contentAlignment = Alignment.Center,
        ) {
            // The badge color and number depend only on the index, so a placeholder row still
            // shows its rank.
            Box(
                modifier = Modifier
                    .size(RANK_BADGE)
                    .background(if (index == 0) ACCENT else TERTIARY_FILL, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "${index + 1}",
                    color = if (index == 0) WHITE_TEXT else SECONDARY_LABEL,
                    fontSize = FONT_CAPTION2,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // Real rows turn the candidate's x and y into a point label through pointLabel, while
        // placeholders show a dash.
        val pointText = if (isPlaceholder) "—" else pointLabel(candidate.x, candidate.y)
        val pointWeight = if (index == 0) FontWeight.SemiBold else FontWeight.Normal
        val pointColor = when {
            index == 0 && !isPlaceholder -> LABEL
            else -> SECONDARY_LABEL
        }
        Text(
            pointText,
            modifier = Modifier.width(POINT_SLOT),
            color = pointColor,
            fontSize = FONT_SUBHEADLINE,
            fontWeight = pointWeight,
            maxLines = 1,
        )
        // leadText is a val that each branch assigns exactly once, and Kotlin requires that both
        // branches do so.
        val leadText: String
        if (!isPlaceholder) {
            WinRateCell(candidate, modifier = Modifier.weight(1f).widthIn(min = WIN_RATE_MIN))
            // The lead is computed for the player to move and then given an explicit sign by
            // signedLead.
            leadText = signedLead(candidateLeadFor(candidate, playerToMove))
        } else {
            // The placeholder keeps the same weight and minimum width as WinRateCell, so the
            // columns after it stay aligned.
            Text(
                "—",
                modifier = Modifier.weight(1f).widthIn(min = WIN_RATE_MIN),
                color = SECONDARY_LABEL,
                fontSize = FONT_CAPTION,
                textAlign = TextAlign.Center,
            )
            leadText = "—"
        }
        Text(
            leadText,
            modifier = Modifier.width(LEAD_SLOT),
            color = SECONDARY_LABEL,
            fontSize = FONT_SUBHEADLINE,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
        // compactVisits shortens the visit count so it fits the fixed VISITS_SLOT on one line.
        val visitsText = if (isPlaceholder) "—" else compactVisits(candidate.visits)
        Text(
            visitsText,
            modifier = Modifier.width(VISITS_SLOT),
            color = SECONDARY_LABEL,
            fontSize = FONT_SUBHEADLINE,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}

@Composable
private fun WinRateCell(candidate: Candidate, modifier: Modifier = Modifier) {
    // blackRate is treated as a fraction, and each pane shows a percentage: 0.62 gives "62.0" and
    // "38.0". Both panes have equal weight, so the cell is always split in half whatever the rate
    // is.
    val blackRate = candidateBlackWinRate(candidate)
    Row(
        modifier = modifier.height(24.dp).border(0.55.dp, WINRATE_RULE),
        verticalAlignment = Alignment.Top,
    ) {
        // The black side's pane comes first with white text. The second pane shows the remainder,
        // 1 - blackRate, with black text.
        Pane(oneDecimal(blackRate * 100), WHITE_TEXT, WINRATE_BLACK, Modifier.weight(1f))
        Pane(oneDecimal((1.0 - blackRate) * 100), Color(0xFF000000), WINRATE_WHITE, Modifier.weight(1f))
    }
}

@Composable
private fun Pane(value: String, textColor: Color, background: Color, modifier: Modifier) {
    // fillMaxHeight stretches the pane to the 24.dp height of its parent row, so the background
    // fills the whole half of the cell.
    Box(
        modifier = modifier.fillMaxHeight().background(background),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            value,
            color = textColor,
            fontSize = FONT_FOOTNOTE,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}
