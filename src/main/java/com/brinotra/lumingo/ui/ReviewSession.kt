/*
 * Holds the whole review screen's state as Compose snapshot state: the record, the main line, any
 * trial branch, the cursor, the board derived from them, engine results, notes and the info
 * editor. Each navigation or edit changes the moves or the cursor and then calls rebuild, which
 * replays the setup plus the played moves to get stones, side to move, ko point, last move and
 * note key. It can also restart the search. Engine calls go through the queue: submit runs the
 * work and hands its result to a callback. Polling is a chain in which each result schedules the
 * next poll. Each poll result is stored per move index, keeping the record with more visits.
 * Records, drafts and puzzles go to GameStore, and notes go to NotesStore keyed by the move
 * sequence.
 */
package com.brinotra.lumingo.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.brinotra.lumingo.engine.EngineQueue
import com.brinotra.lumingo.engine.EngineService
import com.brinotra.lumingo.js.numberToString
import com.brinotra.lumingo.js.parseFloat
import com.brinotra.lumingo.model.Analysis
import com.brinotra.lumingo.model.Candidate
import com.brinotra.lumingo.model.Move
import com.brinotra.lumingo.model.opposite
import com.brinotra.lumingo.model.pointLabel
import com.brinotra.lumingo.model.candidateBlackWinRate
import com.brinotra.lumingo.rules.boardFromSetupAndMoves
import com.brinotra.lumingo.rules.emptyBoard
import com.brinotra.lumingo.rules.playMove
import com.brinotra.lumingo.sgf.SgfPosition
import com.brinotra.lumingo.sgf.standardHandicapPlacement
import com.brinotra.lumingo.store.DeviceSettings
import com.brinotra.lumingo.store.GameStore
import com.brinotra.lumingo.store.NotesStore
import com.brinotra.lumingo.store.positionFromRecord
import java.util.Locale
import java.util.concurrent.ScheduledFuture
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Editor state for reviewing a game: stones, history, trial branches, analysis,
 * notes, persistence and the info editor. Every field is a `mutableStateOf` and
 * `rebuild()` recomputes the derived board after each mutation.
 */
class ReviewSession(
    private val engine: EngineService,
    private val store: GameStore,
    private val notes: NotesStore,
    private val settings: DeviceSettings,
    private val queue: EngineQueue,
) {
    /** The persisted rules string. */
    val rules: String get() = settings.rules
    /**
     * Writes only on a real change. rulesChanged then resets komi to the new rules' default, drops
     * all reviews and rebuilds with a search restart.
     */
    private fun writeRules(value: String) {
        if (settings.rules == value) return
        settings.rules = value
        rulesChanged()
    }

    // MARK: - Game state ----------------------------------------------------
    var setup by mutableStateOf(emptyBoard())
    /**
     * The main line. trialMoves holds a branch, which repeats the main-line prefix up to
     * mainCursor before its own moves.
     */
    var moves by mutableStateOf<List<Move>>(emptyList())
    /**
     * 1 is Black and 2 is White, as toMoveText and the handicap setup show. A handicap game has
     * White moving first.
     */
    var firstPlayer by mutableStateOf(1)
    /**
     * Number of moves of the visible line that are on the board: 0 shows only the setup. It stays
     * between minCursor() and visibleMoves().size.
     */
    var cursor by mutableStateOf(0)
    var stones by mutableStateOf(emptyBoard())
    /**
     * -1 when there is no last move or the last move was a pass.
     */
    var lastX by mutableStateOf(-1)
    var lastY by mutableStateOf(-1)
    var nextPlayer by mutableStateOf(1)
    /**
     * Ko-banned point from playMove's nextKoX/nextKoY, or -1 when there is none.
     */
    var koX by mutableStateOf(-1)
    var koY by mutableStateOf(-1)

    /**
     * Komi is kept in points. Under Chinese rules it is shown halved in stones, so 7.5 is shown as
     * 3.75 子.
     */
    var komi by mutableStateOf(7.5)
    var blackName by mutableStateOf("")
    var whiteName by mutableStateOf("")
    var resultText by mutableStateOf("")
    var handicap by mutableStateOf(0)
    var blackRank by mutableStateOf("")
    var whiteRank by mutableStateOf("")
    var eventName by mutableStateOf("")
    var recordDate by mutableStateOf("")
    /**
     * When false, termsText shows only the handicap and no komi.
     */
    var komiDeclared by mutableStateOf(false)

    var analysis by mutableStateOf(Analysis())
    var markers by mutableStateOf<List<Candidate>>(emptyList())
    /**
     * Main-line reviews, at most one per move index, sorted by index. A review grades the move
     * played from the analysed position.
     */
    var reviewedPositions by mutableStateOf<List<ReviewedPosition>>(emptyList())
    var trialReviewed by mutableStateOf<List<ReviewedPosition>>(emptyList())
    /**
     * Trial win-rate and lead per cursor, used for the chart while in a trial.
     */
    var trialEvaluations by mutableStateOf<List<PositionEvaluation>>(emptyList())
    var insight by mutableStateOf(INSIGHT_WELCOME)
    var isAnalyzing by mutableStateOf(false)
    var isTrial by mutableStateOf(false)
    var trialMoves by mutableStateOf<List<Move>>(emptyList())
    /**
     * Main-line cursor where the trial branched. In a trial the cursor cannot go below mainCursor
     * + 1, so at least one trial move stays on the board.
     */
    var mainCursor by mutableStateOf(0)
    /**
     * Stack of earlier trial lines, each with its cursor, pushed when a new move branches off the
     * middle of a trial line.
     */
    private var branchParents by mutableStateOf<List<BranchFrame>>(emptyList())
    var hasLoadedRecord by mutableStateOf(false)

    // Save / notes / edit state.
    var savedPath by mutableStateOf("")
    var showsOverwrite by mutableStateOf(false)
    var toastText by mutableStateOf("")
    var noteKey by mutableStateOf("")
    var noteText by mutableStateOf("")

    var editBlack by mutableStateOf("")
    var editWhite by mutableStateOf("")
    var editBlackRank by mutableStateOf("")
    var editWhiteRank by mutableStateOf("")
    var editEventName by mutableStateOf("")
    var editRules by mutableStateOf("Chinese")
    var editHandicap by mutableStateOf(0)
    var editKomi by mutableStateOf("3.75")
    var editDate by mutableStateOf("")

    /**
     * Identity of the current poll chain. A poll callback whose task is no longer this one drops
     * its result.
     */
    private var pollTask: ScheduledFuture<*>? = null
    /**
     * Cursor and line where the running search started. Poll results are stored only while the
     * view still matches them, and -1 matches no cursor.
     */
    private var searchCursor = -1
    private var searchIsTrial = false
    /**
     * Last rules value handled, so that rulesObserved and writeRules do not react twice to the
     * same change.
     */
    private var lastRules = settings.rules

    init {
        // Derives the initial empty board without starting the engine.
        rebuild(restartSearch = false)
    }

    /**
     * Stops the poll chain and pauses the engine on the queue, ignoring the result.
     */
    fun tearDown() {
        stopPolling()
        queue.submit({ engine.pause() }, { })
    }

    // MARK: - Files ---------------------------------------------------------
    fun loadRecord(path: String) {
        // A store error or a record that is not ok shows the error text and leaves the current
        // game untouched.
        val result = store.load(path)
        if (result.error.isNotEmpty() || !result.record.ok) {
            toast("打开失败：" + (if (result.error.isNotEmpty()) result.error else result.record.error))
            return
        }
        val position = positionFromRecord(result.record)
        // The old search is stopped first, so that the rulesChanged → rebuild(true) below cannot
        // restart it for the new game.
        stopSearch()
        clearReviews()
        setup = position.setup
        firstPlayer = position.firstPlayer
        moves = position.moves
        cursor = moves.size
        mainCursor = cursor
        trialMoves = emptyList()
        isTrial = false
        branchParents = emptyList()
        hasLoadedRecord = true
        savedPath = path
        showsOverwrite = false
        blackName = position.blackPlayer
        whiteName = position.whitePlayer
        blackRank = position.blackRank
        whiteRank = position.whiteRank
        eventName = position.eventName
        recordDate = position.date
        handicap = position.handicap
        resultText = position.result
        // Rules are written before komi because a rules change resets komi to the default. The
        // assignments below then override it.
        if (result.record.rulesDeclared) writeRules(position.rules)
        if (result.record.komiDeclared) {
            komi = position.komi
            komiDeclared = true
        } else {
            // Undeclared komi falls back to the rules default for an even game, or to 0 with a
            // handicap. Only the even case is then shown in the terms.
            komi = if (position.handicap == 0) defaultKomi() else 0.0
            komiDeclared = position.handicap == 0
        }
        rebuild(restartSearch = false)
        insight = if (isEmptyWorkspace) INSIGHT_WELCOME else INSIGHT_RECOMMENDATIONS
    }

    /**
     * Japanese rules give 6.5 points. Any other rules string gives 7.5.
     */
    private fun defaultKomi(): Double = if (rules == "Japanese") 6.5 else 7.5

    /**
     * Entry point for rules changed outside this class. Repeated reports of the same value are
     * ignored.
     */
    fun rulesObserved(value: String) {
        if (value == lastRules) return
        lastRules = value
        rulesChanged()
    }

    // MARK: - Derived board -------------------------------------------------
    fun visibleMoves(): List<Move> = if (isTrial) trialMoves else moves
    /**
     * The moves of the visible line that are on the board, i.e. the first cursor entries.
     */
    fun playedMoves(): List<Move> = visibleMoves().take(cursor)

    private fun rulesChanged() {
        // Sync the remembered value so rulesObserved doesn't re-fire.
        lastRules = settings.rules
        komi = defaultKomi()
        clearReviews()
        rebuild(restartSearch = true)
    }

    /** Recompute derived board state after any move/navigation. */
    fun rebuild(restartSearch: Boolean) {
        // Every derived field is recomputed from setup, firstPlayer and the played prefix, so it
        // never depends on earlier derived values.
        val played = playedMoves()
        stones = boardFromSetupAndMoves(setup, played, firstPlayer)
        // Parity decides the side to move. With firstPlayer 2 and 3 moves played, the count is
        // odd, so it is opposite(2) = Black.
        nextPlayer = if (played.size % 2 == 0) firstPlayer else opposite(firstPlayer)
        // Cleared first so that an empty line or a trailing pass leaves no ko. The replay below
        // passes -1, -1, so the last move is replayed without a ko ban, and opposite(nextPlayer)
        // is the player who made it.
        koX = -1; koY = -1
        val last = played.lastOrNull()
        // The ko ban comes from replaying the last move on the board before it.
        if (last != null && !last.pass) playMove(boardFromSetupAndMoves(setup, played.dropLast(1), firstPlayer),
            last.x, last.y, opposite(nextPlayer), -1, -1).let { koX = it.nextKoX; koY = it.nextKoY }
        lastX = if (last == null || last.pass) -1 else last.x
        lastY = if (last == null || last.pass) -1 else last.y
        // Notes are keyed by the exact move sequence, so the same moves reached in a trial share a
        // note with the main line.
        noteKey = keyOf(played)
        noteText = notes.read(noteKey)
        // Results of the previous position are cleared. They only come back once a new search
        // polls.
        analysis = Analysis()
        markers = emptyList()
        if (restartSearch && isAnalyzing) beginSearch()
    }

    /**
     * Each move becomes its point label, and a pass becomes "-", all joined with no separator. An
     * empty line gives the empty key.
     */
    private fun keyOf(played: List<Move>): String =
        played.joinToString("") { if (it.pass) "-" else pointLabel(it.x, it.y) }

    /**
     * Snapshot of the position at the cursor, with the current game info attached.
     */
    private val currentPosition: SgfPosition
        get() = positionFrom(playedMoves())

    /**
     * The line is copied into a new mutable list, so the snapshot does not share the session's
     * list.
     */
    private fun positionFrom(line: List<Move>): SgfPosition = SgfPosition(
        setup = setup, moves = line.toMutableList(), firstPlayer = firstPlayer, komi = komi, rules = rules,
        blackPlayer = blackName, whitePlayer = whiteName, result = resultText, date = recordDate,
        blackRank = blackRank, whiteRank = whiteRank, eventName = eventName, handicap = handicap)

    // MARK: - Formatting ----------------------------------------------------
    val isChineseRules: Boolean
        get() {
            // Matches "chinese" in any case, or the Chinese name for China in the raw string.
            val r = rules.lowercase(Locale.US)
            return r.contains("chinese") || rules.contains("中国")
        }

    /**
     * Rounds to two decimals, then trims trailing zeros and a bare point: 3.75 → "3.75", 3.5 →
     * "3.5", 7.0 → "7".
     */
    private fun compactDecimal(value: Double): String {
        var s = String.format(Locale.US, "%.2f", value)
        while (s.endsWith("0")) s = s.dropLast(1)
        if (s.endsWith(".")) s = s.dropLast(1)
        return s
    }

    /**
     * 1 → "让先", 2 → "让2子", and 0 or less gives no prefix.
     */
    private val handicapPrefix: String
        get() = when {
            handicap == 1 -> "让先"
            handicap >= 2 -> "让" + handicap + "子"
            else -> ""
        }

    /**
     * With Chinese rules, komi 7.5 gives "黑贴3.75子", while -6.5 under Japanese rules gives
     * "白贴6.5目". A handicap game loaded without komi gives only the prefix, e.g. "让3子".
     */
    fun termsText(): String {
        val prefix = handicapPrefix
        if (!komiDeclared) return prefix
        val sep = if (prefix.isEmpty()) "" else prefix + " "
        if (komi == 0.0) return sep + "不贴目"
        val chinese = isChineseRules
        val mag = abs(komi)
        val amount = if (chinese) mag / 2 else mag
        val unit = if (chinese) "子" else "目"
        val sign = if (komi < 0) "白贴" else "黑贴"
        return sep + sign + compactDecimal(amount) + unit
    }

    /**
     * Turns an SGF-style result into a Chinese summary. "B+R" gives "黑中盘胜" and "W+0.5" under
     * Japanese rules gives "白胜0.5目". Text of any other shape is returned trimmed but otherwise
     * unchanged.
     */
    fun resultSummaryText(): String {
        val text = resultText.trim()
        if (text.isEmpty()) return ""
        val upper = text.uppercase(Locale.US)
        when (upper) {
            "0", "DRAW", "JIGO" -> return "和棋"
            "VOID", "NO RESULT" -> return "无胜负"
        }
        // Anything not starting with "B+" or "W+" and at least one character after it is returned
        // as it stands.
        if (upper.length < 3 || (upper[0] != 'B' && upper[0] != 'W') || upper[1] != '+') return text
        val color = if (upper[0] == 'B') "黑" else "白"
        val detail = upper.substring(2)
        when (detail) {
            "RESIGN", "R" -> return color + "中盘胜"
            "TIME", "T" -> return color + "超时胜"
            "FORFEIT", "F" -> return color + "弃权胜"
        }
        // A margin that does not parse comes back as NaN and falls back to the raw text.
        val margin = parseFloat(detail)
        if (margin.isNaN()) return text
        val unit = if (isChineseRules) "子" else "目"
        return color + "胜" + compactDecimal(margin) + unit
    }

    /**
     * The default names "黑方" and "白方" count as empty, like blank names.
     */
    val isEmptyWorkspace: Boolean
        get() = (blackName == "黑方" || blackName.isEmpty()) &&
            (whiteName == "白方" || whiteName.isEmpty()) &&
            moves.isEmpty() && trialMoves.isEmpty() && setupIsEmpty()

    fun toMoveText(): String = (if (nextPlayer == 1) "黑" else "白") + "行棋"

    /**
     * Unlike termsText, this always states komi, ignoring komiDeclared and handicap. It uses the
     * same halving to stones under Chinese rules.
     */
    fun analysisTermsText(): String {
        val rulePart = if (isChineseRules) "数子规则" else "数目规则"
        val komiPart: String
        if (komi == 0.0) {
            komiPart = "不贴目"
        } else {
            val amount = if (isChineseRules) abs(komi) / 2 else abs(komi)
            val unit = if (isChineseRules) "子" else "目"
            komiPart = "贴" + compactDecimal(amount) + unit
        }
        return "b18 · $rulePart · $komiPart"
    }

    /**
     * "自由落子" only while neither line has moves. Otherwise it shows cursor/length of the visible
     * line.
     */
    fun moveText(): String =
        if (moves.isEmpty() && trialMoves.isEmpty()) "自由落子" else "$cursor/${visibleMoves().size}"

    // MARK: - Analysis ------------------------------------------------------
    fun beginSearch() {
        // A poll chain of the position left behind stops here; the reply below starts the new one.
        stopPolling()
        // Position, cursor and line are captured now because the callback runs later, after the
        // user may have moved on.
        val position = currentPosition
        val cursorNow = cursor
        val trial = isTrial
        queue.submit({ engine.beginSearch(position) }, { started ->
            if (started) {
                isAnalyzing = true
                searchCursor = cursorNow
                searchIsTrial = trial
                if (insight == INSIGHT_WELCOME) insight = INSIGHT_RECOMMENDATIONS
                startPolling()
            } else {
                isAnalyzing = false
                toast("引擎未能开始分析：" + engine.statusLine())
            }
        })
    }

    /**
     * Unlike a rebuild, this turns analysis off, so later navigation will not restart the search.
     */
    fun stopSearch() {
        stopPolling()
        isAnalyzing = false
        searchCursor = -1
        queue.submit({ engine.pause() }, { })
    }

    /**
     * Any running chain is cancelled before a fresh one starts.
     */
    private fun startPolling() {
        stopPolling()
        schedulePoll()
    }

    private fun schedulePoll() {
        // Each poll runs 700 ms after the previous result. The next poll is scheduled only from
        // that result's callback, and a result whose task is no longer the current one is dropped,
        // so one chain runs at a time.
        lateinit var task: ScheduledFuture<*>
        // The callback needs its own task to compare with pollTask. pollTask is assigned once
        // schedule returns, before the 700 ms delay runs out.
        task = queue.schedule(700) {
            queue.submit({ engine.poll() }, { latest ->
                if (!isAnalyzing || pollTask !== task) return@submit
                // An engine error ends the chain and turns analysis off. The error-bearing result
                // is still shown.
                if (latest.error.isNotEmpty()) {
                    stopPolling()
                    isAnalyzing = false
                    searchCursor = -1
                    analysis = latest
                    return@submit
                }
                analysis = latest
                // The top three candidates become the board markers.
                markers = latest.candidates.take(3)
                // Stored on every poll. The per-move record keeps the poll with the most visits.
                savePositionReview(latest)
                schedulePoll()
            })
        }
        pollTask = task
    }

    private fun stopPolling() {
        queue.cancel(pollTask)
        pollTask = null
    }

    /**
     * 0.5 (even) when there are no candidates. Otherwise it is the top candidate's black win rate.
     */
    private fun blackWinRateOf(a: Analysis): Double =
        if (a.candidates.isEmpty()) 0.5 else candidateBlackWinRate(a.candidates[0])

    /**
     * The top candidate's lead is negated to give the value stored as blackLead. It is 0 with no
     * candidates.
     */
    private fun blackLeadOf(a: Analysis): Double =
        if (a.candidates.isEmpty()) 0.0 else -a.candidates[0].lead

    private fun savePositionReview(a: Analysis) {
        // Results for a position other than the one searched are ignored.
        if (isTrial != searchIsTrial || cursor != searchCursor) return
        // In a trial, every analysed position gets a chart evaluation. A move review is added only
        // when the trial line has a move at the cursor.
        if (isTrial) {
            val evaluation = PositionEvaluation().apply {
                moveIndex = cursor
                blackWinRate = blackWinRateOf(a)
                blackLead = blackLeadOf(a)
                visits = a.visits
            }
            trialEvaluations = withEvaluation(trialEvaluations, evaluation)
            if (cursor < trialMoves.size) {
                recordTrialMove(a, trialMoves[cursor])
            }
            return
        }
        // Free play on the main line without a loaded record is not graded, and the final position
        // has no move to grade.
        if (!hasLoadedRecord || cursor >= moves.size) return
        val selected = moves[cursor]
        if (selected.pass) return
        val review = reviewOf(a, cursor, selected)
        // Reviews with no usable candidate are not stored.
        if (review.candidates.isNotEmpty()) {
            reviewedPositions = withReview(reviewedPositions, review)
        }
    }

    private fun recordTrialMove(a: Analysis, selected: Move) {
        if (selected.pass) return
        val review = reviewOf(a, cursor, selected)
        if (review.candidates.isNotEmpty()) {
            trialReviewed = withReview(trialReviewed, review)
        }
    }

    /**
     * Flattens up to three candidates with positive visits into x,y pairs. With (3,3,10 visits),
     * (15,3,0), (2,16,5), (4,4,1) and (9,9,7), the result is [3,3,2,16,4,4]. player is the side to
     * move here, which is valid because savePositionReview has checked that the cursor matches the
     * search.
     */
    private fun reviewOf(a: Analysis, moveIndex: Int, selected: Move): ReviewedPosition {
        val branch = mutableListOf<Int>()
        for (candidate in a.candidates) {
            if (branch.size >= 6) break
            if (candidate.visits <= 0) continue
            branch.add(candidate.x)
            branch.add(candidate.y)
        }
        return ReviewedPosition().apply {
            this.moveIndex = moveIndex
            player = nextPlayer
            this.selected = selected
            candidates = branch.toIntArray()
            blackWinRate = blackWinRateOf(a)
            blackLead = blackLeadOf(a)
            visits = a.visits
        }
    }

    /** Keep one record per move, preferring the deeper one; on a tie the new record wins. */
    private fun <T> deepest(
        list: List<T>,
        record: T,
        index: (T) -> Int,
        visits: (T) -> Int,
    ): List<T> {
        // Example: an existing record for move 5 with 800 visits beats a new one with 600, but a
        // new one with 800 replaces it. Each index appears at most once in the result.
        val idx = index(record)
        var replaced = false
        val out = ArrayList<T>(list.size + 1)
        for (e in list) {
            if (index(e) == idx) {
                out.add(if (visits(e) > visits(record)) e else record)
                replaced = true
            } else {
                out.add(e)
            }
        }
        if (!replaced) out.add(record)
        // Sorted by move index, so an appended record lands in order.
        if (out.size > 1) out.sortBy { index(it) }
        return out
    }

    private fun withReview(list: List<ReviewedPosition>, record: ReviewedPosition): List<ReviewedPosition> =
        deepest(list, record, { it.moveIndex }, { it.visits })

    private fun withEvaluation(
        list: List<PositionEvaluation>,
        record: PositionEvaluation,
    ): List<PositionEvaluation> = deepest(list, record, { it.moveIndex }, { it.visits })

    fun chartPoints(): List<ChartPoint> =
        if (isTrial)
            trialEvaluations.map {
                ChartPoint().apply { moveIndex = it.moveIndex; blackWinRate = it.blackWinRate; blackLead = it.blackLead }
            }
        else
            reviewedPositions.map {
                ChartPoint().apply { moveIndex = it.moveIndex; blackWinRate = it.blackWinRate; blackLead = it.blackLead }
            }

    /**
     * Main-line reviews cover moves 0 to size-1, hence size-1. The floor of 1 keeps the axis from
     * being empty.
     */
    fun chartMaximumMove(): Int =
        if (isTrial) maxOf(chartPoints().lastOrNull()?.moveIndex ?: 1, 1)
        else maxOf(moves.size - 1, 1)

    /**
     * In a trial the marker follows the last evaluated move rather than the cursor.
     */
    fun chartCurrentMove(): Int = if (isTrial) chartPoints().lastOrNull()?.moveIndex ?: 1 else cursor

    fun chartCountText(): String =
        if (isTrial) "试下 " + chartPoints().size + " 手"
        else "已分析 " + chartPoints().size + "/" + moves.size

    fun hasHeadline(): Boolean = analysis.candidates.isNotEmpty() || chartPoints().isNotEmpty()

    /**
     * Live analysis wins. Otherwise the last chart point is used, then the even 0.5.
     */
    fun headlineRate(): Double = when {
        analysis.candidates.isNotEmpty() -> blackWinRateOf(analysis)
        chartPoints().isNotEmpty() -> chartPoints().last().blackWinRate
        else -> 0.5
    }

    fun headlineLead(): Double = when {
        analysis.candidates.isNotEmpty() -> blackLeadOf(analysis)
        chartPoints().isNotEmpty() -> chartPoints().last().blackLead
        else -> 0.0
    }

    /**
     * Reviews of moves already on the board. In a trial, main-line reviews before the branch point
     * are merged in, so the whole path from the start is graded.
     */
    fun matchRecords(): List<ReviewedPosition> {
        val base = if (isTrial) trialReviewed else reviewedPositions
        val current = base.filter { it.moveIndex < cursor }.toMutableList()
        if (isTrial) {
            current.addAll(reviewedPositions.filter { it.moveIndex < mainCursor })
            if (current.size > 1) current.sortBy { it.moveIndex }
        }
        return current
    }

    /**
     * Counts moves played on the board, leaving out passes.
     */
    fun matchTotal(): Int = playedMoves().count { !it.pass }

    private fun clearReviews() {
        reviewedPositions = emptyList()
        trialReviewed = emptyList()
        trialEvaluations = emptyList()
    }

    /**
     * Main-line reviews survive leaving a trial.
     */
    private fun clearTrialReviews() {
        trialReviewed = emptyList()
        trialEvaluations = emptyList()
    }

    // MARK: - Interaction ---------------------------------------------------
    /** Apply a tap: validate against the visible position, play, persist as needed. */
    fun playAt(x: Int, y: Int) {
        // Checked against the derived board, side to move and ko point of the visible position.
        val result = playMove(stones, x, y, nextPlayer, koX, koY)
        if (!result.ok) {
            toast("不能下在这里：" + result.reason)
            return
        }
        // The sound is given the number of captured stones.
        StoneSound.play(result.captured.size)
        if (insight == INSIGHT_WELCOME) insight = INSIGHT_RECOMMENDATIONS
        appendMove(Move(x, y, pass = false))
    }

    fun pass() = appendMove(Move(-1, -1, pass = true))

    /**
     * Branches three ways. In a trial, a move off the middle of the line saves the old line as a
     * frame. On a loaded record, or before the end of the main line, a trial starts. Otherwise the
     * main line grows. Example: a 120-move record at cursor 50 becomes a 51-move trial with
     * mainCursor 50.
     */
    private fun appendMove(move: Move) {
        val next = playedMoves().toMutableList()
        next.add(move)
        if (isTrial) {
            if (cursor < trialMoves.size) {
                branchParents = branchParents + BranchFrame(trialMoves, cursor)
            }
            trialMoves = next
        } else if (hasLoadedRecord || cursor < moves.size) {
            mainCursor = cursor
            branchParents = emptyList()
            isTrial = true
            trialMoves = next
        } else {
            moves = next
            mainCursor = moves.size
        }
        cursor = next.size
        rebuild(restartSearch = true)
        // Only trial moves trigger a draft save.
        if (isTrial) autoDraft()
    }

    fun minCursor(): Int = if (isTrial) mainCursor + 1 else 0

    fun stepBackward() { if (cursor > minCursor()) { cursor -= 1; rebuild(restartSearch = true) } }
    fun stepForward() { if (cursor < visibleMoves().size) { cursor += 1; rebuild(restartSearch = true) } }

    /**
     * Example: in a trial with mainCursor 50 and 60 moves, seek(10) lands on 51 and seek(99) lands
     * on 60.
     */
    fun seek(value: Int) {
        val clamped = maxOf(minCursor(), minOf(visibleMoves().size, value))
        if (clamped != cursor) { cursor = clamped; rebuild(restartSearch = true) }
    }

    /**
     * The trial replaces the main line, and the game then counts as free play.
     */
    fun setMainBranch() {
        if (!isTrial) return
        moves = trialMoves
        trialMoves = emptyList()
        isTrial = false
        branchParents = emptyList()
        // With no loaded record, later moves at the end extend the main line, and saveGame asks
        // before overwriting an earlier save.
        hasLoadedRecord = false
        clearTrialReviews()
        // Main-line reviews from the branch point on graded the moves that the trial replaced.
        reviewedPositions = reviewedPositions.filter { it.moveIndex < mainCursor }
        cursor = moves.size
        mainCursor = cursor
        rebuild(restartSearch = true)
        toast("已设为主分支")
    }

    /**
     * Pops to the previous trial line and its cursor first. Only with no frames left does it go
     * back to the main line at the branch point.
     */
    fun returnToPreviousBranch() {
        if (!isTrial) return
        if (branchParents.isNotEmpty()) {
            val frame = branchParents.last()
            branchParents = branchParents.dropLast(1)
            trialMoves = frame.moves
            cursor = frame.cursor
            rebuild(restartSearch = true)
            return
        }
        val main = mainCursor
        trialMoves = emptyList()
        isTrial = false
        clearTrialReviews()
        var landing = main
        // Free play from an empty board that branched at move 0 lands on move 1 instead of 0.
        if (!hasLoadedRecord && setupIsEmpty() && main == 0 && moves.isNotEmpty()) landing = 1
        cursor = landing
        rebuild(restartSearch = true)
    }

    fun returnTitle(): String = when {
        !isTrial -> ""
        branchParents.isEmpty() -> "回主分支"
        else -> "回上一分支"
    }

    /**
     * 0 marks an empty point.
     */
    fun setupIsEmpty(): Boolean = setup.all { it == 0 }

    // MARK: - Session -------------------------------------------------------
    fun newGame() {
        // Search is stopped before the position is replaced, so no poll result is stored against
        // the new game.
        stopPolling()
        isAnalyzing = false
        queue.submit({ engine.pause() }, { })
        setup = emptyBoard()
        moves = emptyList()
        trialMoves = emptyList()
        isTrial = false
        branchParents = emptyList()
        hasLoadedRecord = false
        clearReviews()
        savedPath = ""
        showsOverwrite = false
        firstPlayer = 1
        cursor = 0
        mainCursor = 0
        komi = defaultKomi()
        // A new game states its default komi.
        komiDeclared = true
        handicap = 0
        blackName = ""
        whiteName = ""
        blackRank = ""
        whiteRank = ""
        eventName = ""
        recordDate = ""
        resultText = ""
        rebuild(restartSearch = false)
        insight = INSIGHT_WELCOME
    }

    /**
     * A setup alone is enough to save, even with no moves.
     */
    fun hasPersistablePosition(): Boolean = moves.isNotEmpty() || !setupIsEmpty()

    /**
     * Guards are checked in order: something to save, no unsaved free-play trial, then a confirm
     * before overwriting an earlier free-play save. Loaded records overwrite without asking.
     */
    fun saveGame() {
        if (!hasPersistablePosition()) { toast("请先在棋盘落子，再保存棋谱"); return }
        if (isTrial && !hasLoadedRecord) { toast("请先设为主分支，再保存当前试下"); return }
        if (savedPath.isNotEmpty() && !hasLoadedRecord) { showsOverwrite = true; return }
        performSave(overwrite = true)
    }

    fun performSave(overwrite: Boolean) {
        showsOverwrite = false
        // Only the main line is written. A trial on a loaded record is left out, as the toast
        // says.
        val position = positionFrom(moves)
        val path: String
        if (overwrite && savedPath.isNotEmpty()) {
            // Overwriting keeps the current base name under "Saved". Otherwise the store picks a
            // new free-play file.
            path = store.write("Saved", position, baseName(savedPath))
        } else {
            path = store.writeNewFreePlay(position)
        }
        if (path.isEmpty()) { toast("保存失败"); return }
        savedPath = path
        toast(if (isTrial) "原棋谱已保留；试下变化未保存" else "已保存为" + baseName(path) + ".sgf")
    }

    fun savePuzzle() {
        if (!hasPersistablePosition()) { toast("请先在棋盘落子，再保存习题"); return }
        val path = store.writePuzzle(currentPosition)
        toast(if (path.isNotEmpty()) "已保存为习题" else "保存失败")
    }

    /**
     * "/games/match.sgf" gives "match". Names without ".sgf" keep their full last segment.
     */
    fun baseName(path: String): String {
        var name = path
        val slash = name.lastIndexOf('/')
        if (slash >= 0) name = name.substring(slash + 1)
        return if (name.endsWith(".sgf")) name.dropLast(4) else name
    }

    // MARK: - Info editor ---------------------------------------------------
    fun openInfoEditor() {
        editBlack = blackName
        editWhite = whiteName
        editBlackRank = blackRank
        editWhiteRank = whiteRank
        editEventName = eventName
        // Any rules other than Japanese are edited as Chinese.
        editRules = if (rules != "Japanese") "Chinese" else "Japanese"
        editHandicap = handicap
        editDate = recordDate
        // Komi is shown in the units of the edited rules: 7.5 points under Chinese shows as 3.75.
        editKomi = displayedKomi(komi, chinese = editRules == "Chinese")
        insight = INSIGHT_INFO_EDITOR
    }

    val isEditingInfo: Boolean get() = insight == INSIGHT_INFO_EDITOR

    private fun displayedKomi(points: Double, chinese: Boolean): String {
        val value = if (chinese) points / 2 else points
        return formattedKomi(value)
    }

    private fun formattedKomi(value: Double): String {
        // Non-finite values display as empty text.
        if (!value.isFinite() || abs(value) > Double.MAX_VALUE) return ""
        // Rounded to two decimals: 3.754 → 3.75.
        val rounded = (value * 100).roundToInt() / 100.0
        return numberToString(rounded)
    }

    /**
     * "3.75" stones under Chinese rules equals 7.5 points. Any handicap gives 0.
     */
    fun defaultDisplayedKomi(chinese: Boolean, handicap: Int): String {
        if (handicap != 0) return "0"
        return if (chinese) "3.75" else "6.5"
    }

    private fun parseKomiText(text: String): Double {
        // Both the full-width and the ASCII comma are accepted as decimal points. Blank text is
        // NaN.
        val cleaned = text.trim().replace("，", ".").replace(",", ".")
        if (cleaned.isEmpty()) return Double.NaN
        return parseFloat(cleaned)
    }

    private fun editKomiPoints(): Double {
        val raw = parseKomiText(editKomi)
        if (raw.isNaN()) return Double.NaN
        // Stones are doubled back to points: "3.75" under Chinese gives 7.5.
        return if (editRules == "Chinese") raw * 2 else raw
    }

    /**
     * Handicap must be 0 to 9, and blank komi is allowed (meaning default). Otherwise the points
     * must be a multiple of 0.5: "3.75" Chinese gives 7.5 → 15, which passes, while "3.7" gives
     * 7.4 → 14.8, which fails.
     */
    val isValidEdit: Boolean
        get() {
            if (editHandicap < 0 || editHandicap > 9) return false
            if (editRules.isEmpty()) return false
            if (editKomi.trim().isEmpty()) return true
            val points = editKomiPoints()
            if (points.isNaN()) return false
            val scaled = points * 2
            return abs(scaled - scaled.roundToInt()) < 1e-9
        }

    /**
     * Handicap can change only on a board with no record, moves or setup stones.
     */
    fun canChangeHandicap(): Boolean =
        !hasLoadedRecord && moves.isEmpty() && trialMoves.isEmpty() && setupIsEmpty()

    fun cancelInfoEditor() { insight = INSIGHT_RECOMMENDATIONS }

    fun applyInfoEditor() {
        if (!isValidEdit) { toast("贴目须换算为整数或半目，或留空"); return }
        val changingHandicap = editHandicap != handicap
        if (changingHandicap && !canChangeHandicap()) { toast("请在新棋谱落子前设置让子"); return }
        blackName = editBlack.trim()
        whiteName = editWhite.trim()
        blackRank = editBlackRank
        whiteRank = editWhiteRank
        eventName = editEventName.trim()
        recordDate = editDate.trim()
        // Rules go first because writeRules resets komi. The komi typed in the editor is then
        // applied over it.
        if (editRules != rules) writeRules(editRules)
        // A handicap change rebuilds the whole board and sets komi itself, so the typed komi is
        // not applied in that case.
        if (changingHandicap) applyHandicapSetup(editHandicap)
        else {
            val points = editKomiPoints()
            val previousKomi = komi
            if (points.isNaN()) {
                komi = if (handicap == 0) defaultKomi() else 0.0
                komiDeclared = handicap == 0
            } else {
                komi = points
                komiDeclared = true
            }
            // Reviews made under another komi are dropped, as a rules change drops them.
            if (komi != previousKomi) clearReviews()
            rebuild(restartSearch = true)
        }
        insight = INSIGHT_RECOMMENDATIONS
        toast("棋谱信息已更新")
    }

    private fun applyHandicapSetup(value: Int) {
        if (value >= 2) {
            val board = emptyBoard()
            // The board is a flat 19×19 array indexed y*19+x. Handicap stones are Black (1), and
            // White then moves first.
            for (p in standardHandicapPlacement(value)) board[p.y * 19 + p.x] = 1
            setup = board
            firstPlayer = 2
        } else {
            setup = emptyBoard()
            firstPlayer = 1
        }
        handicap = value
        komi = if (value == 0) defaultKomi() else 0.0
        komiDeclared = value == 0
        moves = emptyList()
        trialMoves = emptyList()
        cursor = 0
        mainCursor = 0
        // No search restart, since the whole game was replaced.
        rebuild(restartSearch = false)
    }

    /**
     * Blank, 18k–1k, 1d–8d and the ten Chinese dan names, 37 entries in all. An unknown current
     * value is appended so the picker can still show it.
     */
    fun rankValues(current: String): List<String> {
        val values = mutableListOf<String>()
        values.add("")
        for (value in 18 downTo 1) values.add("${value}k")
        for (value in 1..8) values.add("${value}d")
        values.addAll(listOf("一段", "二段", "三段", "四段", "五段", "六段", "七段", "八段", "九段",
            "十段"))
        if (current.isNotEmpty() && current !in values) values.add(current)
        return values
    }

    fun rankLabel(value: String): String = value.ifEmpty { "未填写" }

    fun handicapLabel(value: Int): String =
        if (value <= 0) "分先" else if (value == 1) "让先" else "让" + value + "子"

    fun saveNote() {
        // A saved note also refreshes the draft.
        val message = if (notes.write(noteKey, noteText)) { autoDraft(); "笔记已保存" } else "笔记保存失败"
        toast(message)
    }

    private fun autoDraft() {
        if (!hasPersistablePosition()) return
        // Drafts reuse the saved file's base name, or "未命名棋谱" before any save.
        val name = if (savedPath.isNotEmpty()) baseName(savedPath) else "未命名棋谱"
        store.write("Drafts", currentPosition, name)
    }

    fun toast(text: String) {
        toastText = text
        // The text is cleared after 2200 ms only if it is still shown, so a newer toast is not cut
        // short.
        queue.post(2200) { if (toastText == text) toastText = "" }
    }
}
