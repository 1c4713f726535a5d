/*
 * Draws the review screen's insight tab strip and an analysis start/stop control in one row.
 * insightTabs picks the four tab constants shown for the current selection, and each tab
 * underlines and recolours itself when it equals selection and reports taps through onSelect. A
 * thin separator divides the tabs from the control, whose glyph, label and colour follow
 * isAnalyzing and whose tap calls onStop or onStart. The caller owns selection and isAnalyzing, so
 * the row changes only when it recomposes with new values.
 */
package com.brinotra.lumingo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Tab identifiers double as indexes into INSIGHT_TITLES, so their order must match that list.
 */
const val INSIGHT_WELCOME = 0

const val INSIGHT_RECOMMENDATIONS = 1

const val INSIGHT_WIN_RATE = 2

const val INSIGHT_MATCH_RATE = 3

const val INSIGHT_NOTES = 4

const val INSIGHT_INFO_EDITOR = 5

/**
 * Display titles, one for each tab constant from 0 to 4; INSIGHT_INFO_EDITOR has no entry here,
 * and insightTabs never returns it.
 */
private val INSIGHT_TITLES = listOf(
    "开始",
    "推荐",
    "胜率",
    "吻合度",
    "我的笔记",
)

@Composable
internal fun ReviewInsightSelector(
    selection: Int,
    isAnalyzing: Boolean,
    onSelect: (Int) -> Unit,
    onStart: () -> Unit,
    onStop: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(CARD_BACKGROUND)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each tab takes an equal weighted share of the width left after the separator and the
        // action control.
        for (tab in insightTabs(selection)) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .drawBehind {
                        // Underline the selected tab
                        if (tab == selection) {
                            // The bar sits flush with the bottom edge: for a 40 px tall box at 2x
                            // density it spans y 36 to 40 across the full width.
                            drawRect(
                                color = ACCENT,
                                topLeft = Offset(0f, size.height - 2.dp.toPx()),
                                size = Size(size.width, 2.dp.toPx()),
                            )
                        }
                    }
                    .clickable { onSelect(tab) },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = INSIGHT_TITLES[tab],
                    color = if (tab == selection) ACCENT else SECONDARY_LABEL,
                    fontSize = FONT_SUBHEADLINE,
                    fontWeight = if (tab == selection) FontWeight.SemiBold else FontWeight.Medium,
                    maxLines = 1,
                )
            }
        }

        Box(
            modifier = Modifier
                .padding(horizontal = 4.dp)
                .width(1.dp)
                .height(21.dp)
                .background(SEPARATOR),
        )

        // Single tap target that toggles analysis; the caller flips isAnalyzing, which swaps the
        // glyph, label and colour.
        Row(
            modifier = Modifier
                .widthIn(min = 72.dp)
                .fillMaxHeight()
                .clickable { if (isAnalyzing) onStop() else onStart() },
            horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LuminGlyph(
                name = if (isAnalyzing) "stop_fill" else "play_fill",
                size = 14.dp,
                color = if (isAnalyzing) DESTRUCTIVE else POSITIVE,
            )
            Text(
                text = if (isAnalyzing) "停止" else "分析",
                color = if (isAnalyzing) DESTRUCTIVE else POSITIVE,
                fontSize = FONT_SUBHEADLINE,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Swaps the first tab between welcome and recommendations and keeps the other three fixed.
 * Selection 3 gives [1, 2, 3, 4] with tab 3 underlined; selection 5 gives the same list with no
 * tab highlighted.
 */
internal fun insightTabs(selection: Int): List<Int> =
    if (selection == INSIGHT_WELCOME) {
        listOf(INSIGHT_WELCOME, INSIGHT_WIN_RATE, INSIGHT_MATCH_RATE, INSIGHT_NOTES)
    } else {
        listOf(INSIGHT_RECOMMENDATIONS, INSIGHT_WIN_RATE, INSIGHT_MATCH_RATE, INSIGHT_NOTES)
    }
