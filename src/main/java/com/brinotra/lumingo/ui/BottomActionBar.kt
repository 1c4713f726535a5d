/*
 * Draws a bottom bar of four equally weighted actions. The first slot is "return to previous
 * branch" while in trial play and "new game record" otherwise. Each slot is built by BarItem,
 * which dims an inactive item to ITEM_ALPHA and turns off its click. This is how the two save
 * actions follow canSave.
 */
package com.brinotra.lumingo.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Opacity for items whose active flag is false; active items draw at full opacity 1f.
 */
private const val ITEM_ALPHA = 0.36f

/**
 * 底部 4 项操作条。
 * 两个保存项仅在 canSave 时可用，不可用时半透明且不可点击。
 */
@Composable
fun BottomActionBar(
    isTrial: Boolean,
    returnTitle: String,
    canSave: Boolean,
    onNewGame: () -> Unit,
    onReturnToPreviousBranch: () -> Unit,
    onOpenLibrary: () -> Unit,
    onSaveGame: () -> Unit,
    onSavePuzzle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Filling the full height lets each BarItem stretch to the bar's height and center its icon
    // and label vertically within it.
    Row(
        modifier = modifier.fillMaxWidth().fillMaxHeight(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        // 首项在试下/真实两态间互换：返回前一分支 ⇄ 新建棋谱
        if (isTrial) {
            // The label comes from the caller, so it can vary, but this item is always active.
            BarItem(
                "arrowshape_turn_up_left", returnTitle, true,
                onReturnToPreviousBranch, Modifier.weight(1f),
            )
        } else {
            BarItem("doc_badge_plus", "新建棋谱", true, onNewGame, Modifier.weight(1f))
        }
        BarItem("list_bullet", "我的棋谱", true, onOpenLibrary, Modifier.weight(1f))
        // Both save items take canSave, so they are enabled or dimmed together.
        BarItem("square_and_arrow_down", "保存棋谱", canSave, onSaveGame, Modifier.weight(1f))
        BarItem("bookmark", "保存为习题", canSave, onSavePuzzle, Modifier.weight(1f))
    }
}

@Composable
private fun BarItem(
    glyph: String, title: String, active: Boolean, run: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // With enabled false, clickable ignores taps, so an inactive item never invokes run; alpha
    // only changes how it looks.
    Column(
        modifier = modifier
            .fillMaxHeight()
            .alpha(if (active) 1f else ITEM_ALPHA)
            .clickable(enabled = active, onClick = run),
        verticalArrangement = Arrangement.spacedBy(1.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 固定高度、底对齐的图标容器
        Box(Modifier.height(21.dp), contentAlignment = Alignment.BottomCenter) {
            // The 18 dp glyph sits at the bottom of the 21 dp box, so differently shaped icons
            // line up just above the label.
            LuminGlyph(glyph, 18.dp, LABEL)
        }
        // Fixed 14 dp height, one line and no wrapping make an overlong title end in an ellipsis
        // instead of growing the item.
        Text(
            title,
            modifier = Modifier.height(14.dp),
            fontSize = FONT_CAPTION2, fontWeight = FontWeight.Medium,
            color = LABEL, lineHeight = 14.sp,
            textAlign = TextAlign.Center, softWrap = false,
            overflow = TextOverflow.Ellipsis, maxLines = 1,
        )
    }
}
