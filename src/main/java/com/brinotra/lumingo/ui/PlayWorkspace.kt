/*
 * A Compose screen for playing against KataGo, holding no state of its own: it reads the fields of
 * a PlaySession on each composition and calls its methods on every tap. Before the game has
 * started it shows setup controls that write the settings straight into the session; after that it
 * shows a status panel, the board and an action row. Two dialogs, driven by Boolean flags on the
 * session, can appear over either page; dismissing one only clears its flag, while confirming it
 * calls the session to finish and save or to exit without saving.
 */
package com.brinotra.lumingo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * 人机对弈页。未开局时是设定页（LuminApp 此时铺卡片底色），开局后是棋盘与操作。
 */
@Composable
fun PlayWorkspace(play: PlaySession, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        // hasStarted alone picks the page, so a change in the session switches it on the next
        // composition.
        if (!play.hasStarted) {
            ListHeader("与 KataGo 对弈", onBack)
            SetupBody(play)
        } else {
            // Leaving a game with moves asks first; an empty game goes straight back to setup.
            ListHeader(play.termsHeader(), {
                if (play.shouldAskBeforeExit()) play.showsExitQuestion = true else play.backToSetup()
            })
            GameBody(play)
        }
    }
    // Tapping outside or on the dismiss button only lowers the flag and the game goes on;
    // confirming hands off to finishGame.
    if (play.showsFinishQuestion) {
        AlertDialog(
            onDismissRequest = { play.showsFinishQuestion = false },
            confirmButton = { TextButton(onClick = { play.finishGame() }) { Text("结束并保存") } },
            dismissButton = { TextButton(onClick = { play.showsFinishQuestion = false }) { Text("继续下") } },
            title = { Text("结束对局") },
            text = { Text("棋谱将保存到我的棋谱。") },
            containerColor = CARD_BACKGROUND,
        )
    }
    // Raised by the header's back action when the session says to ask; confirming calls exitGame
    // and drops the game unsaved.
    if (play.showsExitQuestion) {
        AlertDialog(
            onDismissRequest = { play.showsExitQuestion = false },
            confirmButton = { TextButton(onClick = { play.exitGame() }) { Text("不保存退出") } },
            dismissButton = { TextButton(onClick = { play.showsExitQuestion = false }) { Text("取消") } },
            title = { Text("退出对局") },
            text = { Text("本局尚未保存。") },
            containerColor = CARD_BACKGROUND,
        )
    }
}

@Composable
private fun ColumnScope.SetupBody(play: PlaySession) {
    // Scrolls, because the custom strength row can make the page taller than the screen.
    Column(
        Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())
            .padding(horizontal = HORIZONTAL_PADDING, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        SetupItem("执子") {
            // Index 0 is Black and index 1 is White, mapped to and from humanIsWhite.
            Choices(listOf("执黑", "执白"), if (play.humanIsWhite) 1 else 0) { play.humanIsWhite = it == 1 }
        }
        SetupItem("让子") {
            // Steps are clamped to 0..9, so a plus tap at 9 leaves 9.
            Stepper(play.handicapTitle(play.handicap)) { play.handicap = (play.handicap + it).coerceIn(0, 9) }
        }
        SetupItem("贴目") {
            // komiOptions runs from -10 to +10 in steps of 0.5, index 20 being 0.
            val options = play.komiOptions()
            // Komi maps to an index as komi * 2 + 20: 7.5 gives 35, and a plus tap gives index 36,
            // written back as (36 - 20) * 0.5 = 8.0; -0.5 gives 19. The clamp to 0..40 holds for
            // both the label and the step.
            val index = (play.komi * 2).toInt() + 20
            Stepper(options[index.coerceIn(0, 40)]) { play.komi = ((index + it).coerceIn(0, 40) - 20) * 0.5 }
        }
        SetupItem("规则") {
            // One button shows the current rules, and each tap toggles them: Japanese becomes
            // Chinese and any other value becomes Japanese.
            Choices(listOf(play.rulesTitle()), 0) {
                play.rules = if (play.rules == "Japanese") "Chinese" else "Japanese"
            }
        }
        SetupItem("强度") {
            // Index 0 limits the engine by time and index 1 by count.
            Choices(listOf("按时间", "按次数"), play.limitUnit) { play.limitUnit = it }
            // Three preset amounts from paceAmount plus a custom entry at index 3, whose stepper
            // appears only while it is selected.
            Choices((0..2).map { play.paceAmount(it) } + "自定义", play.paceIndex) { play.paceIndex = it }
            if (play.paceIndex == 3) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(play.customLabel(), Modifier.weight(1f), color = LABEL, fontSize = FONT_BODY)
                    Stepper(play.customValueText()) { play.bumpCustom(it) }
                }
            }
            Text(play.paceCaption(), color = SECONDARY_LABEL, fontSize = FONT_FOOTNOTE)
        }
        SetupItem("模型") {
            Text(play.modelTierLabel(), color = LABEL, fontSize = FONT_BODY)
        }
        // In setup the status message appears in the negative colour; the game panel shows the
        // same field in grey.
        if (play.statusMessage.isNotEmpty()) {
            Text(play.statusMessage, color = NEGATIVE, fontSize = FONT_FOOTNOTE)
        }
        // Always enabled; any check on the settings is left to startGame.
        ActionButton("开始对弈", true, true, Modifier.fillMaxWidth()) { play.startGame() }
        ListBottomSpacer()
    }
}

@Composable
private fun ColumnScope.GameBody(play: PlaySession) {
    BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
        // Same fit as the photo confirm page, but with 180dp kept for the taller panel and
        // buttons.
        val side = minOf(maxWidth - BOARD_PAGE_PADDING, maxHeight - 180.dp).coerceAtLeast(220.dp)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(HORIZONTAL_PADDING),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(PANEL_RADIUS)).background(CARD_BACKGROUND)
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The stone shows the side to move.
                    PlayerStoneIndicator(play.nextPlayer == 1)
                    Text(
                        play.statusText(), Modifier.weight(1f),
                        color = LABEL, fontSize = FONT_SUBHEADLINE, fontWeight = FontWeight.SemiBold,
                    )
                    Text(play.moveCountText(), color = SECONDARY_LABEL, fontSize = FONT_CAPTION)
                }
                if (play.statusMessage.isNotEmpty()) {
                    // Capped at three lines so a long message cannot push the board down.
                    Text(play.statusMessage, color = SECONDARY_LABEL, fontSize = FONT_FOOTNOTE, maxLines = 3)
                }
                if (play.evaluationText.isNotEmpty()) {
                    Text(play.evaluationText, color = SECONDARY_LABEL, fontSize = FONT_FOOTNOTE)
                }
            }
            // Taps are accepted only on the human's turn while the engine is idle; lastX and lastY
            // mark the last move.
            GoBoard(
                play.stones, side, play.lastX, play.lastY,
                interactive = play.isHumanTurn && !play.isThinking,
                onPointTap = { x, y -> play.playHuman(x, y) },
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Pass shares the board's rule, undo asks the session, and finish stays enabled
                // even while the engine thinks.
                val canAct = play.isHumanTurn && !play.isThinking
                ActionButton("停一手", false, canAct, Modifier.weight(1f)) { play.passHuman() }
                ActionButton("悔棋", false, play.canUndoTurn(), Modifier.weight(1f)) { play.undoTurn() }
                ActionButton("结束", true, true, Modifier.weight(1f)) { play.askFinish() }
            }
        }
    }
}

/** 设定项：脚注标题 + 内容。 */
@Composable
private fun SetupItem(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Stacks a footnote-size title over its content with 8dp between them.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, color = SECONDARY_LABEL, fontSize = FONT_FOOTNOTE)
        content()
    }
}

/** 等宽选项条，选中项为强调色。 */
@Composable
private fun Choices(titles: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    // Every option gets an equal share of the width; only the selected one is filled, and all stay
    // enabled.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        titles.forEachIndexed { i, title ->
            ActionButton(title, i == selected, true, Modifier.weight(1f)) { onSelect(i) }
        }
    }
}

/** − 值 + 步进器；回调收到 -1 或 +1。 */
@Composable
private fun Stepper(value: String, onStep: (Int) -> Unit) {
    // The step is passed on unbounded, so each caller clamps its own range.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        StepButton(GLYPH_MINUS) { onStep(-1) }
        Text(value, color = LABEL, fontSize = FONT_BODY, fontWeight = FontWeight.Medium)
        StepButton(GLYPH_PLUS) { onStep(1) }
    }
}

@Composable
private fun StepButton(glyph: String, onClick: () -> Unit) {
    // A 32dp circular tap target with the glyph centred.
    Box(
        Modifier.size(32.dp).clip(CircleShape).background(TERTIARY_FILL)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { LuminGlyph(glyph, 14.dp, LABEL) }
}

/**
 * The clip comes before the background, so the fill takes the rounded shape; primary buttons use
 * the accent colour with white text.
 */
@Composable
private fun ActionButton(
    title: String, primary: Boolean, enabled: Boolean, modifier: Modifier, onClick: () -> Unit,
) {
    // Disabled buttons are dimmed and take no taps.
    Box(
        modifier.height(BUTTON_HEIGHT).alpha(if (enabled) 1f else 0.4f)
            .clip(RoundedCornerShape(FIELD_RADIUS)).background(if (primary) ACCENT else TERTIARY_FILL)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            title, color = if (primary) WHITE_TEXT else LABEL,
            fontSize = FONT_SUBHEADLINE, fontWeight = FontWeight.Medium, maxLines = 1,
        )
    }
}
