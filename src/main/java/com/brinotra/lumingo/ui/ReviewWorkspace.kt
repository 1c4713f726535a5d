/*
 * Builds the review screen from the state of one ReviewSession. The board's side length is worked
 * out once from the window constraints and passed to Board, and the analysis panel takes whatever
 * height or width remains through weight(1f). Board taps go to session.playAt, and candidate picks
 * from the board or the table go through the shared pick lambda. The notes and info panels write
 * typed text straight into session fields. They use the small Field, Choice and PanelButton
 * widgets defined at the end.
 */
package com.brinotra.lumingo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brinotra.lumingo.engine.EngineService
import com.brinotra.lumingo.model.Candidate
import com.brinotra.lumingo.store.KIND_SAVED

/**
 * An alpha of 0xCC is 204/255, so the toast is black at about 80% opacity.
 */
private val TOAST_BACKGROUND = Color(0xCC000000)

/**
 * 复盘工作区：对局头、棋盘、时间轴、分析选项卡与面板、底部操作条。
 * 一切状态读自 [ReviewSession]，一切操作回到它的方法。宽屏（[usesSplitLayout]）时棋盘在左、面板在右。
 * loadPath 非空时载入一次，随后由 onLoadConsumed 清掉。
 */
@Composable
fun ReviewWorkspace(
    session: ReviewSession,
    engine: EngineService,
    loadPath: String,
    onLoadConsumed: () -> Unit,
    onOpenLibrary: (kind: String) -> Unit,
    onOpenSettings: () -> Unit,
    onOpenHome: () -> Unit,
    showsBack: Boolean,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on the path, so a path is loaded once; clearing it afterwards re-runs the effect with
    // an empty path, which does nothing.
    LaunchedEffect(loadPath) {
        if (loadPath.isNotEmpty()) {
            session.loadRecord(loadPath)
            // Called only after loadRecord returns, so the path is cleared only once the session
            // has been handed the record.
            onLoadConsumed()
        }
    }
    // Rules changed in Settings reach the session when this screen is shown again.
    val rules = session.rules
    // Keyed on the value read during composition, so rulesObserved runs on first show and again
    // whenever session.rules reads differently.
    LaunchedEffect(rules) { session.rulesObserved(rules) }

    // A candidate picked on the board or in the table is played like a tap on its point.
    val pick: (Candidate) -> Unit = { c -> if (c.x < 0) session.pass() else session.playAt(c.x, c.y) }

    // maxWidth and maxHeight from these constraints decide both the layout mode and the board
    // size.
    BoxWithConstraints(modifier.fillMaxSize().background(GROUPED_BACKGROUND)) {
        val split = usesSplitLayout(maxWidth.value, maxHeight.value)
        // HEADER_HEIGHT is subtracted here because the header below is given exactly that height.
        val below = maxHeight - HEADER_HEIGHT
        // Split: the board takes the full height left under the header, at most 60% of the width.
        // Stacked: the board shrinks before the panel drops under PANEL_MIN_HEIGHT.
        val reserved = BOARD_TOP_PADDING + TIMELINE_HEIGHT + SELECTOR_HEIGHT + PANEL_MIN_HEIGHT + BOTTOM_BAR_HEIGHT
        // In split mode on a 1000dp-wide window the width cap is 600dp, unless the height under
        // the header, minus the top padding and timeline, is smaller. In stacked mode the side is
        // floored at 0dp, so a very short window gives an empty board rather than a negative size.
        val side = if (split) minOf(below - BOARD_TOP_PADDING - TIMELINE_HEIGHT, maxWidth * 0.6f)
            else maxOf(0.dp, minOf(maxWidth, below - reserved))
        Column(Modifier.fillMaxSize()) {
            ReviewGameHeader(
                session.blackName, session.whiteName, session.blackRank, session.whiteRank,
                session.resultSummaryText(), session.termsText(), session.toMoveText(),
                !session.isEmptyWorkspace, showsBack, onBack, Modifier.height(HEADER_HEIGHT),
            )
            if (split) {
                Row(Modifier.fillMaxSize()) {
                    // Board and Timeline share a column exactly side wide, so the timeline bar
                    // lines up with the board.
                    Column(Modifier.width(side)) {
                        Board(session, side, pick)
                        Timeline(session, onOpenSettings, onOpenHome)
                    }
                    // weight(1f) gives this column all the width that the board column leaves.
                    Column(Modifier.weight(1f).fillMaxHeight()) {
                        // Inside the column the panel's weight stretches it, while ActionBar keeps
                        // its fixed height at the bottom.
                        Insights(session, engine, pick, Modifier.weight(1f))
                        ActionBar(session, onOpenLibrary)
                    }
                }
            } else {
                // Stacked order is board, timeline, selector with panel, then action bar; the
                // panel's weight absorbs whatever height the board did not take.
                Board(session, side, pick)
                Timeline(session, onOpenSettings, onOpenHome)
                Insights(session, engine, pick, Modifier.weight(1f))
                ActionBar(session, onOpenLibrary)
            }
        }
        // Drawn after the Column in the same box, so the toast sits on top of it. It is lifted by
        // BOTTOM_BAR_HEIGHT + 16dp so that it clears the action bar.
        if (session.toastText.isNotEmpty()) {
            Text(
                session.toastText,
                Modifier.align(Alignment.BottomCenter).padding(bottom = BOTTOM_BAR_HEIGHT + 16.dp)
                    .background(TOAST_BACKGROUND, RoundedCornerShape(FIELD_RADIUS))
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = WHITE_TEXT, fontSize = FONT_FOOTNOTE,
            )
        }
    }

    // The dialog shows while showsOverwrite is true. Dismissing it and the cancel button only
    // clear that flag, while the two save buttons call performSave with overwrite true or false.
    if (session.showsOverwrite) {
        AlertDialog(
            onDismissRequest = { session.showsOverwrite = false },
            confirmButton = { TextButton(onClick = { session.performSave(overwrite = true) }) { Text("覆盖") } },
            dismissButton = {
                Row {
                    TextButton(onClick = { session.performSave(overwrite = false) }) { Text("另存新棋谱") }
                    TextButton(onClick = { session.showsOverwrite = false }) { Text("取消") }
                }
            },
            title = { Text("覆盖已保存的棋谱？") },
            text = { Text("这局棋已经保存过，可以覆盖原文件或另存为新棋谱。") },
            containerColor = CARD_BACKGROUND,
        )
    }
}

@Composable
private fun Board(session: ReviewSession, side: Dp, pick: (Candidate) -> Unit) {
    // TopCenter keeps the board centred horizontally whenever side is narrower than the available
    // width.
    Box(Modifier.fillMaxWidth().padding(top = BOARD_TOP_PADDING), contentAlignment = Alignment.TopCenter) {
        // Point taps and candidate taps are separate callbacks; candidate taps go through pick,
        // which also turns a candidate with x < 0 into a pass.
        GoBoard(
            session.stones, side, session.lastX, session.lastY, session.markers,
            onPointTap = { x, y -> session.playAt(x, y) }, onTapCandidate = pick,
        )
    }
}

@Composable
private fun Timeline(session: ReviewSession, onOpenSettings: () -> Unit, onOpenHome: () -> Unit) {
    // last is the number of visible moves and serves as the cursor's upper bound. For example,
    // with minCursor 0, last 120 and cursor 0, the three flags passed are false, true and true.
    val last = session.visibleMoves().size
    BoardTimelineBar(
        session.isTrial, session.moveText(),
        session.cursor > session.minCursor(), session.cursor < last,
        session.cursor, session.minCursor(), last, last > session.minCursor(),
        session::stepBackward, session::stepForward, session::seek, session::pass,
        session::setMainBranch, session::openInfoEditor, onOpenSettings, onOpenHome,
    )
}

@Composable
private fun Insights(session: ReviewSession, engine: EngineService, pick: (Candidate) -> Unit, modifier: Modifier) {
    // The selector is emitted into the caller's Column before the panel Box, and only the Box
    // takes the weight, so the selector keeps SELECTOR_HEIGHT.
    ReviewInsightSelector(
        session.insight, session.isAnalyzing, { session.insight = it },
        session::beginSearch, session::stopSearch, Modifier.height(SELECTOR_HEIGHT),
    )
    Box(modifier.fillMaxWidth().padding(12.dp)) {
        // Each insight constant maps to one panel; an insight value matching none of them leaves
        // the box empty.
        when (session.insight) {
            INSIGHT_WELCOME -> WelcomeReviewPanel()
            // A separate vertical scroll lets a long candidate list scroll inside the panel
            // instead of growing past it.
            INSIGHT_RECOMMENDATIONS -> Column(Modifier.verticalScroll(rememberScrollState())) {
                CandidateTable(
                    session.analysis.candidates, session.nextPlayer, session.isAnalyzing,
                    engine.positionsPerSecond(), session.analysis.error, pick,
                )
            }
            // The two literal strings are the texts for a win-rate curve that does not exist yet.
            INSIGHT_WIN_RATE -> WinRatePanel(
                session.chartPoints(), session.chartMaximumMove(), session.chartCurrentMove(),
                session.hasHeadline(), session.headlineRate(), session.headlineLead(),
                session.chartCountText(), "暂无胜率曲线", "点击「分析」后逐手浏览，即可画出胜率与领先",
            )
            INSIGHT_MATCH_RATE -> MatchRatePanel(session.matchRecords(), session.matchTotal())
            INSIGHT_NOTES -> NotesEditor(session)
            INSIGHT_INFO_EDITOR -> InfoEditor(session)
        }
    }
}

@Composable
private fun ActionBar(session: ReviewSession, onOpenLibrary: (String) -> Unit) {
    // Content stops above the navigation bar, while the bar's material reaches the bottom edge.
    Box(Modifier.fillMaxWidth().background(BAR_MATERIAL).navigationBarsPadding().height(BOTTOM_BAR_HEIGHT)) {
        // The library button always opens the saved list through KIND_SAVED, and the other actions
        // call session methods directly.
        BottomActionBar(
            session.isTrial, session.returnTitle(), session.hasPersistablePosition(),
            session::newGame, session::returnToPreviousBranch, { onOpenLibrary(KIND_SAVED) },
            session::saveGame, session::savePuzzle,
        )
    }
}

/** 当前局面的笔记：按招法序列保存。 */
@Composable
private fun NotesEditor(session: ReviewSession) {
    // The text field gets weight(1f), so it fills the card between the move caption and the save
    // button.
    Column(
        Modifier.fillMaxSize().background(CARD_BACKGROUND, RoundedCornerShape(PANEL_RADIUS)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("第 ${session.cursor} 手", color = SECONDARY_LABEL, fontSize = FONT_CAPTION)
        // With singleLine = false, Field skips FIELD_HEIGHT and the field grows to its weighted
        // share.
        Field(session.noteText, { session.noteText = it }, Modifier.weight(1f), singleLine = false)
        PanelButton("保存笔记", true, true, session::saveNote, Modifier.fillMaxWidth())
    }
}

/** 棋谱信息编辑：对局者、段位、赛事、日期、规则、让子、贴目。 */
@Composable
private fun InfoEditor(session: ReviewSession) {
    // Read once per composition; it sets the rules label, the komi unit and the komi default used
    // when the handicap changes.
    val chinese = session.editRules == "Chinese"
    Column(
        Modifier.fillMaxSize().background(CARD_BACKGROUND, RoundedCornerShape(PANEL_RADIUS))
            .verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        LabeledRow("黑方") {
            Field(session.editBlack, { session.editBlack = it }, Modifier.weight(1f))
            // The rank menu lists rankValues of the current rank, each paired with its rankLabel
            // text.
            Choice(session.rankLabel(session.editBlackRank), true,
                session.rankValues(session.editBlackRank).map { it to session.rankLabel(it) }) { session.editBlackRank = it }
        }
        LabeledRow("白方") {
            Field(session.editWhite, { session.editWhite = it }, Modifier.weight(1f))
            Choice(session.rankLabel(session.editWhiteRank), true,
                session.rankValues(session.editWhiteRank).map { it to session.rankLabel(it) }) { session.editWhiteRank = it }
        }
        LabeledRow("赛事") { Field(session.editEventName, { session.editEventName = it }, Modifier.weight(1f)) }
        LabeledRow("日期") { Field(session.editDate, { session.editDate = it }, Modifier.weight(1f)) }
        LabeledRow("规则") {
            // Switching rules or handicap puts in that combination's default komi, in its units.
            Choice(if (chinese) "中国规则" else "日本规则", true,
                listOf("Chinese" to "中国规则", "Japanese" to "日本规则")) {
                session.editRules = it
                // This uses the newly picked rule rather than chinese, which still holds the value
                // read before editRules changed.
                session.editKomi = session.defaultDisplayedKomi(it == "Chinese", session.editHandicap)
            }
        }
        LabeledRow("让子") {
            // The offered handicaps are 0..9, and the menu is dimmed and unclickable while
            // canChangeHandicap() is false.
            Choice(session.handicapLabel(session.editHandicap), session.canChangeHandicap(),
                (0..9).map { it to session.handicapLabel(it) }) {
                session.editHandicap = it
                // The current rule flag is combined with the new handicap to give the default
                // komi.
                session.editKomi = session.defaultDisplayedKomi(chinese, it)
            }
        }
        LabeledRow("贴目") {
            // Komi is edited as free text; its unit label reads 子 under Chinese rules and 目
            // otherwise.
            Field(session.editKomi, { session.editKomi = it }, Modifier.weight(1f))
            Text(if (chinese) "子" else "目", color = SECONDARY_LABEL, fontSize = FONT_SUBHEADLINE)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PanelButton("取消", true, false, session::cancelInfoEditor, Modifier.weight(1f))
            // Save stays dimmed and ignores clicks while isValidEdit is false; cancel is always
            // enabled.
            PanelButton("保存", session.isValidEdit, true, session::applyInfoEditor, Modifier.weight(1f))
        }
    }
}

@Composable
private fun LabeledRow(title: String, content: @Composable () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // A fixed 40dp title width makes the controls in every row start at the same x.
        Text(title, Modifier.width(40.dp), color = LABEL, fontSize = FONT_SUBHEADLINE)
        content()
    }
}

@Composable
private fun Field(value: String, onChange: (String) -> Unit, modifier: Modifier, singleLine: Boolean = true) {
    // Single-line fields get FIELD_HEIGHT; multi-line ones keep whatever height their modifier
    // gives.
    BasicTextField(
        value, onChange,
        modifier.fillMaxWidth().let { if (singleLine) it.height(FIELD_HEIGHT) else it }
            .background(INPUT_FILL, RoundedCornerShape(FIELD_RADIUS)).padding(horizontal = 10.dp, vertical = 10.dp),
        textStyle = TextStyle(color = LABEL, fontSize = FONT_SUBHEADLINE),
        singleLine = singleLine,
        cursorBrush = SolidColor(ACCENT),
    )
}

@Composable
private fun <T> Choice(label: String, enabled: Boolean, options: List<Pair<T, String>>, onPick: (T) -> Unit) {
    // open is remembered separately for each Choice, so each menu opens on its own and starts
    // closed when it enters composition.
    var open by remember { mutableStateOf(false) }
    Box {
        Box(
            Modifier.height(FIELD_HEIGHT).alpha(if (enabled) 1f else 0.4f)
                .background(INPUT_FILL, RoundedCornerShape(FIELD_RADIUS))
                .clickable(enabled = enabled) { open = true }.padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center,
        ) { Text(label, color = ACCENT, fontSize = FONT_SUBHEADLINE) }
        // Selecting an item closes the menu before onPick runs.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { (value, text) ->
                DropdownMenuItem(text = { Text(text, fontSize = FONT_SUBHEADLINE) }, onClick = { open = false; onPick(value) })
            }
        }
    }
}

@Composable
private fun PanelButton(title: String, enabled: Boolean, primary: Boolean, onClick: () -> Unit, modifier: Modifier) {
    // Disabled buttons draw at 40% opacity and ignore clicks. Primary buttons get an ACCENT fill
    // with white text, and others get TERTIARY_FILL with accent text.
    Box(
        modifier.height(BUTTON_HEIGHT).alpha(if (enabled) 1f else 0.4f)
            .background(if (primary) ACCENT else TERTIARY_FILL, RoundedCornerShape(FIELD_RADIUS))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(title, color = if (primary) WHITE_TEXT else ACCENT, fontSize = FONT_SUBHEADLINE, fontWeight = FontWeight.SemiBold)
    }
}
