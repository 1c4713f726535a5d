/*
 * Runs a game of Go between the user and KataGo for a Compose UI, with the pre-game terms, the
 * live board and the engine's turn all kept as observable state. The board is always derivable
 * from the setup stones, the move list and the first player, and rebuild recomputes it from them.
 * A human move goes through applyMove or passHuman, then afterHumanMove asks the engine to play if
 * it is now its turn. The engine turn runs on EngineQueue: beginSearch, then a chain of 200 ms
 * polls until the time or visit budget is met, then finishComputerMove plays the top candidate or
 * passes. A generation counter, raised by each new search and by invalidateComputerMove, lets
 * callbacks from an abandoned search be dropped; undo, start, finish, exit and back-to-setup all
 * call invalidateComputerMove.
 */
package com.brinotra.lumingo.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.brinotra.lumingo.engine.EngineQueue
import com.brinotra.lumingo.engine.EngineService
import com.brinotra.lumingo.model.Analysis
import com.brinotra.lumingo.model.Candidate
import com.brinotra.lumingo.model.Move
import com.brinotra.lumingo.model.candidateLeadFor
import com.brinotra.lumingo.model.candidateWinRateFor
import com.brinotra.lumingo.model.inBounds
import com.brinotra.lumingo.model.opposite
import com.brinotra.lumingo.rules.boardFromSetupAndMoves
import com.brinotra.lumingo.rules.emptyBoard
import com.brinotra.lumingo.rules.playMove
import com.brinotra.lumingo.sgf.SgfPosition
import com.brinotra.lumingo.sgf.standardHandicapPlacement
import com.brinotra.lumingo.store.DeviceSettings
import com.brinotra.lumingo.store.GameStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ScheduledFuture
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 人机对弈会话。规则在开局时记下，本局内不再随设置改变。
 */
class PlaySession(
    private val engine: EngineService,
    private val store: GameStore,
    private val settings: DeviceSettings,
    private val queue: EngineQueue
) {
    /**
     * Reads and writes the device setting directly, so a change here affects the next game only;
     * the running game uses gameRules, copied in startGame.
     */
    var rules: String
        get() = settings.rules
        set(value) { settings.rules = value }

    // ---- 开局前设定 ----
    var hasStarted by mutableStateOf(false)

    /** false = 我执黑 */
    var humanIsWhite by mutableStateOf(false)

    /**
     * 0 and 1 place no stones; from 2 up, handicapStones places black stones and white moves
     * first.
     */
    var handicap by mutableStateOf(0)
    /**
     * Positive values are shown as black giving komi and negative ones as white giving it, see
     * komiHeaderTitle.
     */
    var komi by mutableStateOf(0.0)

    /** 思考档位下标 */
    var paceIndex by mutableStateOf(1)

    /** 0 = 按时间、1 = 按次数 */
    var limitUnit by mutableStateOf(0)

    /** 自定义思考时间（秒），paceIndex == 3 时使用 */
    var customSeconds by mutableStateOf(5)

    /** 自定义思考次数，paceIndex == 3 时使用 */
    var customVisits by mutableStateOf(128)

    // ---- 进行中 ----
    var setup by mutableStateOf(emptyBoard())
    /**
     * Colors are 1 for black and 2 for white here, matching humanColor.
     */
    var moves by mutableStateOf<List<Move>>(emptyList())
    var firstPlayer by mutableStateOf(1)
    var stones by mutableStateOf(emptyBoard())
    var lastX by mutableStateOf(-1)
    var lastY by mutableStateOf(-1)
    var nextPlayer by mutableStateOf(1)
    var koX by mutableStateOf(-1)
    var koY by mutableStateOf(-1)
    var isThinking by mutableStateOf(false)
    var statusMessage by mutableStateOf("")
    var evaluationText by mutableStateOf("")
    var showsFinishQuestion by mutableStateOf(false)
    var showsExitQuestion by mutableStateOf(false)

    /**
     * Snapshot of rules taken in startGame and written into every position sent to the engine or
     * the store.
     */
    private var gameRules = "Chinese"
    private var gameDate = ""

    // ---- 计算回合 ----
    private var generation = 0
    /**
     * Generation of the most recent search that was started; it differs from generation once that
     * search has been invalidated.
     */
    private var searchGeneration = -1
    private var pollTask: ScheduledFuture<*>? = null
    private var startedAt = 0L
    private var budgetMs = 0L
    private var visitTarget = 0

    private fun humanColor(): Int = if (humanIsWhite) 2 else 1
    private fun computerColor(): Int = opposite(humanColor())

    /**
     * Two passes in a row end the game; a single pass does not.
     */
    private val isFinished: Boolean
        get() = moves.size >= 2 && moves[moves.size - 1].pass && moves[moves.size - 2].pass

    /**
     * Once the game is finished both this and isComputerTurn are false, so neither side can move.
     */
    val isHumanTurn: Boolean get() = !isFinished && nextPlayer == humanColor()
    val isComputerTurn: Boolean get() = !isFinished && nextPlayer != humanColor()

    /** 我第一手在 moves 里的下标：我先下为 0，否则为 1。 */
    private val firstHumanIndex: Int
        get() = if (humanColor() == firstPlayer) 0 else 1

    /**
     * With the human second (index 1), at least two moves are needed, so the engine's lone opening
     * move cannot be undone.
     */
    fun canUndoTurn(): Boolean = moves.size > firstHumanIndex

    fun handicapTitle(count: Int): String =
        if (count <= 0) "分先" else if (count == 1) "让先" else "让${count}子"

    fun komiTitle(value: Double): String = "${oneDecimal(value)} 目"

    /** 顶栏用的贴目说法：整数贴目不带小数。 */
    fun komiHeaderTitle(value: Double): String {
        if (value == 0.0) return "不贴目"
        val magnitude = abs(value)
        // A whole number is printed without decimals: 7.0 gives "黑贴 7 目", while -6.5 gives "白贴 6.5
        // 目".
        val number = if (magnitude == magnitude.roundToInt().toDouble()) magnitude.roundToInt().toString()
        else oneDecimal(magnitude)
        return "${if (value > 0) "黑" else "白"}贴 $number 目"
    }

    /** 顶栏摘要：我执 · 让子 · 贴目。 */
    fun termsHeader(): String =
        "我执${if (humanIsWhite) "白" else "黑"} · ${handicapTitle(handicap)} · ${komiHeaderTitle(komi)}"

    fun statusText(): String =
        when {
            isFinished -> "双方停一手，对局结束"
            isThinking -> "KataGo 正在思考…"
            isComputerTurn -> "轮到 KataGo"
            else -> "轮到你落子"
        }

    fun moveCountText(): String = "第 ${moves.size} 手"

    fun rulesTitle(): String = if (rules == "Japanese") "数目规则" else "数子规则"

    /** 档位下标 3 是自定义档。 */
    fun paceAmount(index: Int): String =
        if (limitUnit == 1) {
            val visits = if (index == 3) customVisits else PACE_VISITS[index]
            "$visits 次"
        } else {
            val seconds = if (index == 3) customSeconds else PACE_SECONDS[index]
            "$seconds 秒"
        }

    private val budgetSeconds: Int
        get() = when {
            // In visit mode the time budget is fixed at 180 seconds, so a search still ends if the
            // visit target is never reached.
            limitUnit == 1 -> 180
            paceIndex == 3 -> customSeconds
            else -> PACE_SECONDS[paceIndex]
        }

    private val budgetVisits: Int
        get() = when {
            // Zero turns off the visit check in readSnapshot, so time mode stops on time alone.
            limitUnit != 1 -> 0
            paceIndex == 3 -> customVisits
            else -> PACE_VISITS[paceIndex]
        }

    fun paceCaption(): String =
        if (limitUnit == 1) {
            "每手给 KataGo 固定的计算次数，次数越多越强；越强的网络在同一档下需要的次数更少。"
        } else {
            "每手给 KataGo 固定的思考时间，时间越久越强；它不代表某个固定的人类段位。"
        }

    fun customLabel(): String = if (limitUnit == 1) "每手次数" else "每手时间"
    fun customValueText(): String = if (limitUnit == 1) "$customVisits 次" else "$customSeconds 秒"

    fun bumpCustom(delta: Int) {
        if (limitUnit == 1) {
            // Visits move in steps of 8 within 8..16384; seconds move by 1 within 1..180.
            customVisits = (customVisits + delta * 8).coerceIn(8, 16384)
        } else {
            customSeconds = (customSeconds + delta).coerceIn(1, 180)
        }
    }

    /**
     * Yields 41 labels from -10.0 to +10.0 in half-point steps; option index 20 is 0.0.
     */
    fun komiOptions(): List<String> = (0..40).map { komiTitle((it - 20) * 0.5) }

    // ---- 棋局 ----

    private fun currentPosition(): SgfPosition {
        // Builds a fresh position each call; the move list is copied so later edits to moves do
        // not change a position already handed to the engine or the store.
        val position = SgfPosition()
        position.setup = setup
        position.moves = moves.toMutableList()
        position.firstPlayer = firstPlayer
        position.komi = komi
        position.rules = gameRules
        position.blackPlayer = if (humanIsWhite) "KataGo" else "我"
        position.whitePlayer = if (humanIsWhite) "我" else "KataGo"
        position.date = gameDate
        position.label = "与 KataGo 对弈"
        return position
    }

    private fun rebuild() {
        // The side to move follows from the number of moves: after three moves with black first,
        // white is next.
        stones = boardFromSetupAndMoves(setup, moves, firstPlayer)
        nextPlayer = if (moves.size % 2 == 0) firstPlayer else opposite(firstPlayer)
        // Ko is cleared because it is not recovered from the move list; the next move is checked
        // without a ko point.
        koX = -1
        koY = -1
        if (moves.isEmpty()) {
            lastX = -1
            lastY = -1
        } else {
            val lastMove = moves[moves.size - 1]
            // A pass leaves no last-move marker.
            lastX = if (lastMove.pass) -1 else lastMove.x
            lastY = if (lastMove.pass) -1 else lastMove.y
        }
    }

    // ---- 对局操作 ----

    fun startGame() {
        // Drops any search still pending from a previous game before the board is reset.
        invalidateComputerMove()
        gameRules = rules
        gameDate = dateStamp()
        setup = handicapStones(handicap)
        // With two or more handicap stones white moves first; with one, black simply starts
        // without komi changes here.
        firstPlayer = if (handicap >= 2) 2 else 1
        moves = emptyList()
        nextPlayer = firstPlayer
        koX = -1
        koY = -1
        rebuild()
        statusMessage = ""
        hasStarted = true
        // If the human plays white in an even game, the engine opens at once.
        if (isComputerTurn) requestComputerMove()
    }

    fun playHuman(x: Int, y: Int) {
        // Moves are refused while the engine searches, so the move list cannot change under a
        // running search.
        if (isThinking) return
        if (!isHumanTurn) {
            statusMessage = if (isFinished) "双方停一手，对局结束" else "现在轮到电脑落子。"
            return
        }
        val captured = applyMove(x, y, humanColor(), "不能下在这里：")
        // A negative count means the move was illegal; statusMessage already holds the reason from
        // applyMove.
        if (captured < 0) return
        StoneSound.play(captured)
        afterHumanMove()
    }

    fun passHuman() {
        if (isThinking || !isHumanTurn) return
        // A pass clears any ko point and the last-move marker, and hands the turn over without
        // touching the board.
        moves = moves + Move(-1, -1, pass = true)
        koX = -1
        koY = -1
        lastX = -1
        lastY = -1
        nextPlayer = opposite(nextPlayer)
        afterHumanMove()
    }

    private fun afterHumanMove() {
        statusMessage = ""
        if (isFinished) {
            statusMessage = "双方停一手，对局结束"
            return
        }
        if (isComputerTurn) requestComputerMove()
    }

    /** 落子：成功时返回吃子数，失败时返回 -1。 */
    private fun applyMove(x: Int, y: Int, color: Int, prefix: String): Int {
        // playMove checks the point against the current stones and ko point and returns the
        // captured stones and the next ko point.
        val result = playMove(stones, x, y, color, koX, koY)
        if (!result.ok) {
            statusMessage = prefix + result.reason
            return -1
        }
        moves = moves + Move(x, y, pass = false)
        stones = result.nextStones
        koX = result.nextKoX
        koY = result.nextKoY
        nextPlayer = result.nextColor
        lastX = x
        lastY = y
        // The capture count lets the caller pick a stone sound; zero is a legal result.
        return result.captured.size
    }

    fun undoTurn() {
        invalidateComputerMove()
        if (!canUndoTurn()) return
        // Parity 0 means the human's moves sit at even indices, 1 at odd ones.
        val humanParity = firstHumanIndex
        val remaining = moves.toMutableList()
        // Removes moves from the end up to and including the latest one at the human's parity.
        // With the human first (parity 0) and 4 moves, indices 3 and 2 go, leaving 2. With 5 moves,
        // only index 4 goes.
        while (remaining.isNotEmpty()) {
            val index = remaining.size - 1
            val isHumanMove = index % 2 == humanParity
            remaining.removeAt(remaining.size - 1)
            if (isHumanMove) break
        }
        moves = remaining
        rebuild()
        statusMessage = ""
    }

    // ---- KataGo 回合 ----

    fun requestComputerMove() {
        // A second request while thinking is ignored, so only one search runs at a time.
        if (!isComputerTurn || isThinking) return
        generation += 1
        searchGeneration = generation
        startedAt = System.currentTimeMillis()
        // Both budgets are fixed when the search starts, so changing the pace mid-search does not
        // affect it.
        budgetMs = budgetSeconds * 1000L
        visitTarget = budgetVisits
        isThinking = true
        statusMessage = ""

        // Each search gets a new generation number. The callback compares its own with the current
        // one so that a result arriving after an undo, restart or exit is dropped. If such a stale
        // search did start, it is paused so it does not keep running, unless a newer search has
        // since taken the engine.
        val gen = generation
        queue.submit({ engine.beginSearch(currentPosition()) }) { started ->
            if (gen != generation) {
                if (started && searchGeneration == gen) queue.submit({ engine.pause() }) { }
                return@submit
            }
            if (!started) {
                isThinking = false
                statusMessage = "引擎未能开始思考：" + engine.statusLine()
                return@submit
            }
            schedulePoll()
        }
    }

    private fun schedulePoll() {
        // A new poll is scheduled only after the previous snapshot is read, so polls never
        // overlap. They run about every 200 ms.
        // A poll of an earlier search, already under way when a new one began, is dropped.
        val gen = generation
        pollTask = queue.schedule(200) {
            queue.submit({ engine.poll() }) { analysis -> if (gen == generation) readSnapshot(analysis) }
        }
    }

    private fun readSnapshot(analysis: Analysis) {
        // Stops the chain if the search was invalidated between scheduling and reading this poll.
        if (searchGeneration != generation) {
            stopPoll()
            return
        }
        val failureMessage = analysis.error
        if (failureMessage.isNotEmpty()) {
            finishComputerMove(analysis, error = "引擎中断：" + failureMessage)
            return
        }
        val spent = System.currentTimeMillis() - startedAt
        val enoughTime = spent >= budgetMs
        // Example: with a target of 256 visits, a snapshot reporting 300 visits ends the search
        // even if time remains.
        val enoughVisits = visitTarget > 0 && analysis.visits >= visitTarget
        if (enoughTime || enoughVisits) {
            finishComputerMove(analysis, error = "")
            return
        }
        // Neither budget met yet, so another poll is queued 200 ms later.
        schedulePoll()
    }

    /** 电脑一方的胜率和目差；数值无效时返回空串。 */
    private fun evaluationLine(best: Candidate): String {
        val computerIsWhite = computerColor() == 2
        val computerWinRate = candidateWinRateFor(best, if (computerIsWhite) 2 else 1)
        val computerLead = candidateLeadFor(best, if (computerIsWhite) 2 else 1)
        // abs(x) <= Double.MAX_VALUE is false for NaN and for infinities, so any such value yields
        // an empty line.
        if (!(abs(computerWinRate) <= Double.MAX_VALUE && abs(computerLead) <= Double.MAX_VALUE)) return ""
        val leadText = (if (computerLead >= 0) "+" else "") + oneDecimal(computerLead)
        return "KataGo（${if (computerIsWhite) "白" else "黑"}）" +
            "胜率 ${oneDecimal(computerWinRate * 100)}% · 目差 $leadText"
    }

    private fun finishComputerMove(analysis: Analysis, error: String) {
        stopPoll()
        // The engine is paused on every outcome, including errors and empty results.
        queue.submit({ engine.pause() }) { }
        isThinking = false

        if (error.isNotEmpty()) {
            statusMessage = error
            return
        }
        if (analysis.candidates.isEmpty()) {
            statusMessage = "引擎没有返回候选"
            return
        }
        // The first candidate is taken as the engine's choice.
        val candidate = analysis.candidates[0]
        // A candidate off the board is played as a pass, with the same state updates as passHuman.
        if (!inBounds(candidate.x, candidate.y)) {
            moves = moves + Move(-1, -1, pass = true)
            nextPlayer = opposite(nextPlayer)
            koX = -1
            koY = -1
            lastX = -1
            lastY = -1
            evaluationText = evaluationLine(candidate)
            statusMessage = if (isFinished) "双方停一手，对局结束" else "KataGo 停一手。"
            return
        }
        // If the chosen point is illegal, no move is recorded and the message from applyMove stays
        // on screen.
        val captured = applyMove(candidate.x, candidate.y, computerColor(), "电脑选点无法落子：")
        if (captured < 0) return
        evaluationText = evaluationLine(candidate)
        statusMessage = if (isFinished) "双方停一手，对局结束" else ""
    }

    fun invalidateComputerMove() {
        // Raising generation makes every pending beginSearch or poll callback from the old search
        // drop its result.
        generation += 1
        stopPoll()
        queue.submit({ engine.pause() }) { }
        isThinking = false
        evaluationText = ""
    }

    private fun stopPoll() {
        queue.cancel(pollTask)
        pollTask = null
    }

    fun tearDown() {
        invalidateComputerMove()
    }

    // ---- 结束 ----

    fun askFinish() { showsFinishQuestion = true }

    fun finishGame() {
        // The position is saved before the engine is stopped; an empty returned path is taken as a
        // failed write.
        val path = store.write("Saved", currentPosition(), "")
        showsFinishQuestion = false
        invalidateComputerMove()
        hasStarted = false
        if (path.isEmpty()) {
            statusMessage = "保存失败，棋谱没有写入我的棋谱"
        } else {
            statusMessage = ""
        }
    }

    /** 已开局且有落子时，退出前要先询问。 */
    fun shouldAskBeforeExit(): Boolean = hasStarted && moves.isNotEmpty()

    /** 不保存直接退出。 */
    fun exitGame() {
        showsExitQuestion = false
        invalidateComputerMove()
        hasStarted = false
    }

    fun backToSetup() {
        invalidateComputerMove()
        hasStarted = false
        statusMessage = ""
    }

    /** 模型名按 - 切分后取前两段。 */
    fun modelLabel(): String =
        engine.modelName().split('-').take(2).joinToString("-")

    /** 「标准 · 块数」，找不到块数时用 modelLabel。 */
    fun modelTierLabel(): String {
        // Looks for a block-count token such as "b18"; for a name like "abc-b18-xyz" the label is
        // "abc-b18" and the tier is "b18".
        val match = Regex("""b\d+""").find(modelLabel())
        val tier = match?.value ?: modelLabel()
        return "标准 · $tier"
    }
}

/** 思考档位：下标 0..2 为预设，下标 3 是自定义档（用 customSeconds / customVisits）。 */
val PACE_SECONDS = listOf(2, 4, 10)
val PACE_VISITS = listOf(64, 256, 1024)

/** SGF 的 DT 日期，yyyy-MM-dd。 */
fun dateStamp(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

/** 让子摆盘：2..9 子放在标准星位上，其余为空盘。 */
fun handicapStones(count: Int): IntArray {
    val board = emptyBoard()
    // The board is a flat 19 × 19 array in row-major order, so point (x, y) sits at index y * 19 +
    // x; handicap stones are black (1).
    for (p in standardHandicapPlacement(count)) board[p.y * 19 + p.x] = 1
    return board
}
