/*
 * Builds the engine-versus-engine match screen: a header, then either a setup form or a live game
 * view, chosen from the session's phase string. The setup form writes the two backend keys, the
 * seconds per move and the series length straight into MatchSession. Its start button asks for
 * notification permission on API 33 and later before calling start(). The game view reads session
 * fields on each recomposition to show two side rows, a status block, a read-only board and
 * phase-dependent action chips, and every action is a call back into the session. The phase
 * strings and match limits at the end are shared through these branches.
 */
package com.brinotra.lumingo.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

/** 连续对局局数选项。 */
private val SERIES_OPTIONS = listOf(1, 2, 4, 6, 8, 10)

/**
 * Entry point for the match screen; the header's back action goes straight to onBack, and the
 * session is the only source of state for both bodies.
 */
@Composable
internal fun MatchWorkspace(session: MatchSession, onBack: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().background(GROUPED_BACKGROUND),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ListHeader(title = "引擎对弈", onBack = onBack)
        // Only the exact setup string shows the form; every other phase value, including an
        // unknown one, shows the game view.
        if (session.phase == PHASE_SETUP) SetupBody(session) else GameBody(session)
    }
}

/**
 * Setup form for a match; every choice is written into the session at once, so nothing is held
 * locally before start() is called.
 */
@Composable
private fun ColumnScope.SetupBody(session: MatchSession) {
    // options() is read on each composition; each entry supplies a key and label for the menus and
    // a modelPath for the sideload note further down.
    val options = session.options()
    // Needed for the POST_NOTIFICATIONS check inside the start button's click handler.
    val context = LocalContext.current
    // 通知权限申请结果不论是否授予，都直接开局
    val notificationPermission =
        rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { session.start() }
    // weight(1f) lets this column take the height left under the header, so the vertical scroll
    // has a bounded viewport.
    Column(
        modifier =
        Modifier
            .fillMaxWidth()
            .weight(1f)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        ListSection(
            "对局配置",
            titleFontSize = FONT_HEADLINE,
            titleFontWeight = FontWeight.SemiBold,
        ) {
            // The menu lists option keys with their labels; a pick stores the key in blackBackend,
            // and the row shows it through labelFor.
            MenuRow(
                "黑方配置",
                session.labelFor(session.blackBackend),
                options.map { it.key to it.label },
                52.dp,
                onSelect = { session.blackBackend = it },
            )
            ListDivider()
            MenuRow(
                "白方配置",
                session.labelFor(session.whiteBackend),
                options.map { it.key to it.label },
                52.dp,
                onSelect = { session.whiteBackend = it },
            )
            ListDivider()
            // Menu keys are built with toString from SECOND_OPTIONS, so toInt on a returned key
            // gives back the original int, such as "20" → 20.
            MenuRow(
                "每手时间",
                "${session.seconds} 秒",
                SECOND_OPTIONS.map { it.toString() to "$it 秒" },
                52.dp,
                onSelect = { session.seconds = it.toInt() },
            )
            ListDivider()
            // Same round trip as the seconds menu, using SERIES_OPTIONS: picking "6" sets
            // seriesTotal to 6.
            MenuRow(
                "连续对局",
                "${session.seriesTotal} 局",
                SERIES_OPTIONS.map { it.toString() to "$it 局" },
                52.dp,
                onSelect = { session.seriesTotal = it.toInt() },
            )
        }
        // The footer repeats the end conditions that LOW_WINRATE and LOW_WINRATE_MOVES express: 10
        // moves in a row below 5%.
        ListSection(
            title = "规则",
            footer = "双方连续停一手、或一方胜率连续 10 手低于 5% 即终局，由分析引擎按日本规则数目判定胜负（含死子）。" +
                "同一库内换精度或换模型轮流思考时会重建引擎，加载时间不计入每手预算。",
        ) {
            // The literal key always maps to 日本规则 here, because prettyRuleOrVerbatim lower-cases
            // it and matches "japanese".
            LedgerRow(
                "japanese".prettyRuleOrVerbatim(),
                "数目 + detected_dead",
                tone = LedgerTone.signal,
                trailingIcon = false,
            )
        }
        // The auto-swap note appears only when more than one game is chosen; with 1 it is hidden.
        if (session.seriesTotal > 1) {
            Text(
                "每局终局存谱后自动交换黑白开始下一局；熄屏后测试继续，进度见通知栏。",
                color = SECONDARY_LABEL,
                fontSize = FONT_FOOTNOTE,
            )
        }
        // Shown when options() returns zero or one entries, the cases in which both menus can
        // offer at most one choice.
        if (options.size < 2) {
            Text(
                "本机只有一个可用后端，双方将使用同一配置。",
                color = SECONDARY_LABEL,
                fontSize = FONT_FOOTNOTE,
            )
        }
        // Shown if any option has a non-empty modelPath; the message names only the
        // SIDELOAD_TF3_PATH file.
        if (options.any { it.modelPath.isNotEmpty() }) {
            Text(
                "tf3 为 adb 侧载测试权重（$SIDELOAD_TF3_PATH），不在安装包内。",
                color = SECONDARY_LABEL,
                fontSize = FONT_FOOTNOTE,
            )
        }
        // Outer box centres the pill-shaped start button across the full width.
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Box(
                modifier =
                Modifier
                    .clip(RoundedCornerShape(50))
                    .background(ACCENT)
                    .clickable(
                        role = Role.Button,
                        onClick = remember(
                            context,
                            notificationPermission,
                            session
                        ) {
                            {
                                // Android 13 起先申请通知权限，结果回调里再开局
                                if (
                                    Build.VERSION.SDK_INT >= 33 &&
                                    ContextCompat.checkSelfPermission(
                                        context,
                                        Manifest.permission.POST_NOTIFICATIONS,
                                    ) != PackageManager.PERMISSION_GRANTED
                                )
                                    // On API 33 and later without the permission, the request is
                                    // launched and the launcher's callback calls start() whether
                                    // or not it is granted, so the match begins once on either
                                    // path; otherwise start() runs at once.
                                    notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                                else session.start()
                            }
                        },
                    )
                    .padding(horizontal = 14.dp, vertical = 5.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "开始对弈",
                    color = WHITE_TEXT,
                    fontSize = FONT_BODY,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * Live game view; everything shown comes from session fields, so it redraws as those fields
 * change.
 */
@Composable
private fun ColumnScope.GameBody(session: MatchSession) {
    // BoxWithConstraints supplies maxWidth for the board size; weight(1f) bounds it to the height
    // under the header.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth().weight(1f)) {
        // The board side is the width minus BOARD_PAGE_PADDING, capped at 690dp and never under
        // 220dp: a 360dp result stays 360dp, a 900dp one becomes 690dp, and a 150dp one becomes
        // 220dp.
        val boardSize = maxOf(220.dp, minOf(maxWidth - BOARD_PAGE_PADDING, 690.dp))
        Column(
            modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 跟踪器卡片
            Column(
                modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(CARD_BACKGROUND)
                    .padding(vertical = 6.dp),
            ) {
                // 1 = 黑方，2 = 白方
                SideRow(session, 1)
                // Divider inset by 12dp so it lines up with the side rows' horizontal padding.
                HorizontalDivider(
                    modifier =
                    Modifier.padding(
                        horizontal = 12.dp
                    ),
                    thickness = 1.dp,
                    color = SEPARATOR,
                )
                // Colour code 2 draws the white side row; SideRow treats any value other than 1 as
                // white.
                SideRow(session, 2)
                HorizontalDivider(
                    modifier =
                    Modifier.padding(
                        horizontal = 12.dp
                    ),
                    thickness = 1.dp,
                    color = SEPARATOR,
                )
                Column(
                    modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The status line turns ACCENT only in the done phase, where it shows
                        // resultText; weight(1f) leaves room for the move counter.
                        Text(
                            text = phaseLine(session),
                            modifier = Modifier.weight(1f),
                            color = if (session.phase == PHASE_DONE) ACCENT else LABEL,
                            fontSize = FONT_SUBHEADLINE,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 2,
                        )
                        // The move number is the size of session.moves, so it counts every
                        // recorded move, passes included if they are stored there.
                        Text(
                            text = "第 ${session.moves.size} 手",
                            color = SECONDARY_LABEL,
                            fontSize = FONT_CAPTION,
                        )
                    }
                    // Each optional line below is drawn only when its session string is non-empty,
                    // so an empty value takes no space.
                    if (session.seriesNote.isNotEmpty()) {
                        // 连续对局提示
                        Text(
                            session.seriesNote,
                            color = LABEL,
                            fontSize = FONT_FOOTNOTE,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    if (session.evalText.isNotEmpty()) {
                        Text(session.evalText, color = SECONDARY_LABEL, fontSize = FONT_FOOTNOTE)
                    }
                    if (session.statusMessage.isNotEmpty()) {
                        Text(
                            session.statusMessage,
                            color = SECONDARY_LABEL,
                            fontSize = FONT_FOOTNOTE,
                            maxLines = 3,
                        )
                    }
                    // Tally and per-game results appear only after the last game of a series ends;
                    // a single game shows just resultText.
                    if (session.phase == PHASE_DONE && session.seriesTotal > 1) {
                        // 累计比分 + 逐局结果（一局一行）
                        Text(
                            session.seriesTally,
                            color = LABEL,
                            fontSize = FONT_SUBHEADLINE,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 2,
                        )
                        // One Text per entry in seriesResults, in list order.
                        for (entry in session.seriesResults)
                            Text(entry, color = SECONDARY_LABEL, fontSize = FONT_FOOTNOTE)
                    }
                }
            }
            // 棋盘（只读）
            GoBoard(
                stones = session.stones,
                side = boardSize,
                lastX = session.lastX,
                lastY = session.lastY,
                interactive = false,
                onPointTap = remember {
                    { _, _ -> /* watch-only */ }
                },
            )
            // 动作区
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The chips depend on phase; each lambda is remembered by session so a
                // recomposition hands clickable the same instance.
                when (session.phase) {
                    // In the done phase, a series restarts through start() with the current
                    // settings, while a single game calls rematch(true).
                    PHASE_DONE -> {
                        // 连续对局可再来一组；单局则交换黑白再下
                        if (session.seriesTotal > 1)
                            ActionChip(
                                title = "再来一组",
                                primary = true,
                                modifier = Modifier.weight(1f),
                                run = remember(session) { { session.start() } },
                            )
                        else
                            ActionChip(
                                title = "再一局 · 交换黑白",
                                primary = true,
                                modifier = Modifier.weight(1f),
                                run = remember(session) { { session.rematch(true) } },
                            )
                        // The second chip in the done phase returns to the setup form through
                        // toSetup().
                        ActionChip(
                            title = "返回配置",
                            primary = false,
                            modifier = Modifier.weight(1f),
                            run = remember(session) { { session.toSetup() } },
                        )
                    }

                    // In the paused phase the user can resume, finish and score now, or return to
                    // setup.
                    PHASE_PAUSED -> {
                        ActionChip(
                            title = "继续",
                            primary = true,
                            modifier = Modifier.weight(1f),
                            run = remember(session) { { session.resume() } },
                        )
                        ActionChip(
                            title = "结束并计分",
                            primary = false,
                            modifier = Modifier.weight(1f),
                            run = remember(session) { { session.finishNow() } },
                        )
                        ActionChip(
                            title = "返回配置",
                            primary = false,
                            modifier = Modifier.weight(1f),
                            run = remember(session) { { session.toSetup() } },
                        )
                    }

                    // While scoring, the row stays empty, so nothing can be triggered until the
                    // phase changes.
                    PHASE_SCORING -> {
                        // 计分中不提供操作
                    }

                    else -> {
                        // This branch covers playing, warming and any unlisted phase string,
                        // offering pause and finish-and-score.
                        ActionChip(
                            title = "暂停",
                            primary = false,
                            modifier = Modifier.weight(1f),
                            run = remember(session) { { session.pause() } },
                        )
                        ActionChip(
                            title = "结束并计分",
                            primary = false,
                            modifier = Modifier.weight(1f),
                            run = remember(session) { { session.finishNow() } },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Status text for the game view; the setup phase and unknown values give an empty string.
 */
private fun phaseLine(session: MatchSession): String =
    when (session.phase) {
        PHASE_SCORING -> "计分中…"
        PHASE_PAUSED -> "已暂停"

        PHASE_WARMING -> "准备引擎…"

        PHASE_DONE -> session.resultText

        // thinkingColor 1 reads as black and any other value as white; the seconds go through
        // oneDecimal.
        PHASE_PLAYING ->
            "${if (session.thinkingColor == 1) "黑" else "白"}方思考 " +
                "${oneDecimal(session.thinkSeconds)} 秒"

        else -> ""
    }

/**
 * Any rate that is not positive, including 0 and NaN (NaN > 0 is false), shows a dash instead of a
 * number.
 */
private fun rateText(rate: Double): String =
    if (rate > 0) "${oneDecimal(rate)} 位置/秒" else "—"

/**
 * 黑 / 白方跟踪器行：颜色点 + 配置名 + 思考中标记 + 已用时间 · 速率。
 */
@Composable
private fun SideRow(session: MatchSession, color: Int) {
    // Colour 1 is black and any other value is white; this choice picks the dot colour, the
    // backend, the time used and the rate.
    val isBlack = color == 1
    // The two rows pass 1 and 2, so at most one of them matches thinkingColor and gets bold text
    // with the thinking tag.
    val isThinking = session.thinkingColor == color
    Row(
        modifier = Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 身份色点：黑实心；白方描边防白底消失
        Box(
            modifier =
            Modifier
                .size(14.dp)
                .clip(CircleShape)
                .background(if (isBlack) Color(0xFF1C1C1E) else Color(0xFFF2F2F7))
                .then(
                    if (!isBlack) Modifier.border(0.55.dp, SEPARATOR, CircleShape) else Modifier
                )
        )
        // weight(1f) with a single line and an ellipsis lets a long backend label shrink, so the
        // time and rate text keep their room.
        Text(
            text = session.labelFor(if (isBlack) session.blackBackend else session.whiteBackend),
            modifier = Modifier.weight(1f),
            color = LABEL,
            fontSize = FONT_SUBHEADLINE,
            fontWeight = if (isThinking) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            overflow =
            TextOverflow.Ellipsis,
        )
        // The thinking tag is added only on the side whose colour matches thinkingColor.
        if (isThinking)
            Text(
                "思考中",
                color = ACCENT,
                fontSize = FONT_CAPTION,
                fontWeight = FontWeight.SemiBold
            )
        // Time used and rate are read per side, so each row shows only its own side's values.
        val used = if (isBlack) session.usedBlack else session.usedWhite
        val rate = if (isBlack) session.rateBlack else session.rateWhite
        Text(
            "${oneDecimal(used)} 秒 · ${rateText(rate)}",
            color = SECONDARY_LABEL,
            fontSize = FONT_CAPTION,
            maxLines = 1,
        )
    }
}

/**
 * Shared button for the action row: a primary chip gets an ACCENT fill with white text, and any
 * other gets TERTIARY_FILL with LABEL text; run goes straight to clickable, so callers pass a
 * remembered lambda.
 */
@Composable
private fun ActionChip(
    title: String,
    primary: Boolean,
    modifier: Modifier = Modifier,
    run: () -> Unit,
) {
    Box(
        modifier =
        modifier
            .height(40.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(if (primary) ACCENT else TERTIARY_FILL)
            .clickable(role = Role.Button, onClick = run),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = title,
            color = if (primary) WHITE_TEXT else LABEL,
            fontSize = FONT_SUBHEADLINE,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}

/**
 * Phases are compared as plain strings; a value outside these six gets the empty status line and
 * the pause-and-finish chips.
 */
private const val PHASE_SETUP = "setup"
private const val PHASE_PLAYING = "playing"
private const val PHASE_SCORING = "scoring"
private const val PHASE_WARMING = "warming"
private const val PHASE_PAUSED = "paused"
private const val PHASE_DONE = "done"

/** Rule key → display name ("japanese" → 日本规则); any other text is shown as it is. */
private fun String.prettyRuleOrVerbatim(): String = when (lowercase()) {
    "japanese" -> "日本规则"
    "chinese" -> "中国规则"
    else -> this
}

/** 每手时间选项（秒）。 */
private val SECOND_OPTIONS = listOf(1, 2, 5, 10, 20, 30, 60)

/**
 * Internal, so other code in the module can read these match constants.
 */
internal const val MATCH_KOMI = 6.5
internal const val MAX_MOVES = 600

/** 终局判定：一方胜率连续 LOW_WINRATE_MOVES 手低于此值即终局。 */
internal const val LOW_WINRATE = 0.05

/**
 * Paired with LOW_WINRATE: 10 moves in a row below 0.05, matching the end rule in the setup
 * footer.
 */
internal const val LOW_WINRATE_MOVES = 10
internal const val SCORING_SECONDS = 3.0
internal const val POLL_MS = 200L

// adb 侧载测试权重路径
private const val SIDELOAD_TF3_PATH = "/data/local/tmp/lumingo-tf3.bin.gz"
/**
 * Sideload paths kept next to SIDELOAD_TF3_PATH; the setup note mentions only that one.
 */
private const val SIDELOAD_TF3_NPU_PATH = "/data/local/tmp/lumingo-tf3-npu.mobile-katago.json"
private const val SIDELOAD_TF3_NPU_FP16_PATH =
    "/data/local/tmp/lumingo-tf3-npu-fp16.mobile-katago.json"
