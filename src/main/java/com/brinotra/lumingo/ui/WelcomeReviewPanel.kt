/*
 * Draws a vertically scrolling welcome card with a heading row, a one-line subtitle, then a
 * numbered list of onboarding instructions built from STEPS. Apart from the scroll position
 * remembered for the outer column, it holds no state. The caller's modifier comes first in the
 * chain, so any size or placement it sets is applied before the clip, background and padding added
 * here.
 */
package com.brinotra.lumingo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Three setup instructions shown in display order; each entry's position sets its badge number, so
 * reordering or adding entries renumbers the list with no other change.
 */
private val STEPS =
    listOf(
        "打开「我的棋谱」，选择腾讯围棋或野狐围棋",
        "按平台用户名搜索并收藏自己的棋谱",
        "打开对局，点击「分析」查看推荐与胜率",
    )

@Composable
fun WelcomeReviewPanel(modifier: Modifier = Modifier) {
    // Clip comes before background so the fill follows the rounded corners; scrolling comes before
    // padding so the 14dp inset scrolls along with the content.
    Column(
        modifier
            .fillMaxWidth()
            .fillMaxSize()
            .clip(RoundedCornerShape(PANEL_RADIUS))
            .background(CARD_BACKGROUND)
            .verticalScroll(rememberScrollState())
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The glyph and title share one centered row so the 17dp icon lines up vertically with the
        // headline text.
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LuminGlyph("sparkles", 17.dp, ACCENT)
            Text(
                "欢迎使用 Lumin 围棋",
                color = ACCENT,
                fontSize = FONT_HEADLINE,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Text(
            "本机 KataGo 分析，复盘自由，涨棋好帮手",
            color = SECONDARY_LABEL,
            fontSize = FONT_SUBHEADLINE,
        )
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(7.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The index i is zero-based, so the first entry's badge reads "1" and the third reads
            // "3".
            STEPS.forEachIndexed { i, step ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each badge is a fixed 18dp circle, so one- and two-digit numbers get the
                    // same outline and the step texts stay aligned.
                    Box(
                        Modifier
                            .size(18.dp)
                            .background(LABEL, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "${i + 1}",
                            color = WHITE_TEXT,
                            fontSize = FONT_CAPTION2,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                        )
                    }
                    // weight(1f) gives the text whatever width remains after the badge and 6dp
                    // gap, so long steps wrap inside the card.
                    Text(
                        step,
                        Modifier.weight(1f),
                        color = LABEL,
                        fontSize = FONT_SUBHEADLINE,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }
}
