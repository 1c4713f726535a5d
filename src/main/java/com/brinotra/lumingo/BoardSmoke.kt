/*
 * Holds a whole Go game in remembered Compose state and plays a move on each tap of the board.
 * Each tap calls playMove with the current board, side to move and ko point. A rejected move only
 * changes the message. An accepted move replaces the board, ko point, last-move marker and turn
 * together, and bumps the move count.
 */
package com.brinotra.lumingo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brinotra.lumingo.model.opposite
import com.brinotra.lumingo.rules.emptyBoard
import com.brinotra.lumingo.rules.playMove
import com.brinotra.lumingo.ui.FONT_BODY
import com.brinotra.lumingo.ui.FONT_FOOTNOTE
import com.brinotra.lumingo.ui.GROUPED_BACKGROUND
import com.brinotra.lumingo.ui.GoBoard
import com.brinotra.lumingo.ui.LABEL
import com.brinotra.lumingo.ui.SECONDARY_LABEL

/**
 * 把 [GoBoard] 画在真机上，能落子、显示提子。
 */
@Composable
fun BoardSmoke() {
    var stones by remember { mutableStateOf(emptyBoard()) }
    // 1 表示黑方先行
    var turn by remember { mutableStateOf(1) }
    // These start at -1 and afterwards hold the ko point returned by the last legal playMove; they
    // are fed back into the next call.
    var koX by remember { mutableStateOf(-1) }
    var koY by remember { mutableStateOf(-1) }
    // The last-move marker passed to GoBoard, -1 until the first legal move.
    var lastX by remember { mutableStateOf(-1) }
    var lastY by remember { mutableStateOf(-1) }
    var message by remember { mutableStateOf("点击交叉点落子，黑先") }
    // Counts only accepted moves, so rejected taps never advance it.
    var moveNo by remember { mutableStateOf(0) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(GROUPED_BACKGROUND)
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        Text(
            text = "LuminGo 安卓棋盘",
            color = LABEL,
            fontSize = FONT_BODY
        )
        Text(
            text = message,
            color = SECONDARY_LABEL,
            fontSize = FONT_FOOTNOTE,
            modifier = Modifier.padding(vertical = 6.dp)
        )
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.Center
        ) {
            // Keeps the board square and inside the free space; for example, 360dp wide by 600dp
            // tall gives a side of 360dp.
            val side = minOf(maxWidth, maxHeight)
            GoBoard(
                stones = stones,
                side = side,
                lastX = lastX,
                lastY = lastY,
                onPointTap = { x, y ->
                    val result = playMove(stones, x, y, turn, koX, koY)
                    if (!result.ok) {
                        // Nothing else changes, so the same player moves again on the next tap.
                        message = result.reason
                    } else {
                        // All of these update in the same callback, so the next tap sees a board,
                        // ko point and turn that match.
                        stones = result.nextStones
                        koX = result.nextKoX
                        koY = result.nextKoY
                        turn = opposite(turn)
                        lastX = x
                        lastY = y
                        // 每一手合法落子计一手（提子后棋盘上的子数会少于手数）
                        moveNo += 1
                        // For example, capturing 2 stones on the 15th move shows "提 2 子，第 15 手".
                        message = if (result.captured.isEmpty()) {
                            "第 $moveNo 手"
                        } else {
                            "提 ${result.captured.size} 子，第 $moveNo 手"
                        }
                    }
                }
            )
        }
    }
}
