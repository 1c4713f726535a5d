/*
 * Runs an engine-versus-engine go match, or a series of them, on two engine instances and exposes
 * its progress as Compose state for the UI. start resets the series and calls beginGame, which
 * warms both engines on the queue and then enters the move loop. In that loop requestMove starts a
 * search, schedulePoll polls it until the per-move time is up, and finishMove plays the top
 * candidate and loops again. finish has the main engine judge the final position, falling back to
 * counting the board, and complete saves the record and either starts the next series game with
 * colors swapped or settles the tally. A shared generation counter is bumped on each transition,
 * and queued callbacks and polls compare the value they captured so that work from a superseded
 * state is dropped.
 */
package com.brinotra.lumingo.ui

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.brinotra.lumingo.MatchKeepAliveService
import com.brinotra.lumingo.engine.EngineQueue
import com.brinotra.lumingo.engine.EngineService
import com.brinotra.lumingo.model.Analysis
import com.brinotra.lumingo.model.Candidate
import com.brinotra.lumingo.model.Move
import com.brinotra.lumingo.model.candidateLeadFor
import com.brinotra.lumingo.model.candidateWinRateFor
import com.brinotra.lumingo.model.inBounds
import com.brinotra.lumingo.model.opposite
import com.brinotra.lumingo.rules.emptyBoard
import com.brinotra.lumingo.rules.playMove
import com.brinotra.lumingo.rules.scoreBoard
import com.brinotra.lumingo.sgf.SgfPosition
import com.brinotra.lumingo.store.GameStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ScheduledFuture
import kotlin.math.abs

internal class MatchSession(
    private val main: EngineService,
    private val store: GameStore,
    private val queue: EngineQueue,
    private val context: Context,
) {
    // —— 设置项 ——
    var blackBackend by mutableStateOf("npu-int8")
    /**
     * The backend settings hold option keys, not labels. configFor maps an unavailable key to the
     * first available option, and complete swaps the two keys between series games.
     */
    var whiteBackend by mutableStateOf("gpu")
    /**
     * Per-move thinking time in seconds, compared against the elapsed time measured on each poll
     * in handleSearchSnapshot.
     */
    var seconds by mutableStateOf(5)
    /**
     * Values above 1 turn on series mode: notes, per-game results, alternating colors and a final
     * tally.
     */
    var seriesTotal by mutableStateOf(1)

    // —— 对局状态 ——
    var phase by mutableStateOf("setup")  // setup|warming|playing|scoring|paused|done
        private set
    var stones by mutableStateOf(emptyBoard())
        private set
    var moves by mutableStateOf<List<Move>>(emptyList())
        private set
    /**
     * Colors are 1 for black and 2 for white throughout. 0 is used where no color applies, as in
     * thinkingColor and lowWinRateColor.
     */
    var nextPlayer by mutableStateOf(1)
        private set
    /**
     * lastX and lastY stay at -1 when there is no last stone, either at game start or after a
     * pass.
     */
    var lastX by mutableStateOf(-1)
        private set
    var lastY by mutableStateOf(-1)
        private set
    /**
     * This records whose clock is running. finishMove reads it to decide which used time and rate
     * to update, so it must be cleared only after that.
     */
    var thinkingColor by mutableStateOf(0)
        private set
    var thinkSeconds by mutableStateOf(0.0)
        private set
    /**
     * Accumulated thinking seconds per color. Only elapsed time from searches that produced a move
     * is added.
     */
    var usedBlack by mutableStateOf(0.0)
        private set
    var usedWhite by mutableStateOf(0.0)
        private set
    /**
     * Each rate is taken from the engine's positionsPerSecond when that color's move completes.
     */
    var rateBlack by mutableStateOf(0.0)
        private set
    var rateWhite by mutableStateOf(0.0)
        private set
    var statusMessage by mutableStateOf("")
        private set
    var evalText by mutableStateOf("")
        private set
    var resultText by mutableStateOf("")
        private set
    var seriesIndex by mutableStateOf(0)
        private set
    var seriesNote by mutableStateOf("")
        private set
    var seriesResults by mutableStateOf<List<String>>(emptyList())
        private set
    var seriesTally by mutableStateOf("")
        private set

    // 对弈双方各自独立的引擎实例
    private var legBlack: EngineService? = null
    /**
     * Engines are created lazily by leg and kept across games, so later games and series rounds
     * reuse them.
     */
    private var legWhite: EngineService? = null
    private var pollTask: ScheduledFuture<*>? = null
    private var scoringPollTask: ScheduledFuture<*>? = null
    /**
     * Bumped by every state change and every new search. Callbacks carrying an older value return
     * without acting.
     */
    private var generation = 0
    /**
     * The generation at which the current move search was started. A snapshot arriving after
     * generation moved past it stops polling.
     */
    private var searchGeneration = 0
    private var startedAt = 0L
    /**
     * koX and koY are -1 when no ko point is banned. Otherwise they are passed to playMove for the
     * next move.
     */
    private var koX = -1
    private var koY = -1
    /**
     * The reason the game ended. It is kept so that a resume after a pause during scoring can call
     * finish with the same note.
     */
    private var finishNote = ""
    /**
     * The backend keys that played black and white in game one. Wins are credited to these keys
     * even after colors are swapped between games.
     */
    private var seriesBlackKey = ""
    private var seriesWhiteKey = ""
    /**
     * Wins counted by board color, used for the tally when both sides carry the same label.
     */
    private var seriesColorBlackWins = 0
    private var seriesColorWhiteWins = 0
    private var seriesWinsBlack = 0
    private var seriesWinsWhite = 0
    private var seriesDraws = 0
    /**
     * Tracks which color's black win rate has sat on one extreme, and for how many consecutive
     * moves, to end lopsided games early.
     */
    private var lowWinRateColor = 0
    private var lowWinRateStreak = 0
    /**
     * Set only when warm-up completes. resume uses it to decide between continuing and restarting
     * the game.
     */
    private var warmed = false
    private var pausedInScoring = false

    /**
     * Takes the first "b" followed by digits from the packaged model name. For example, a name
     * containing b18 gives b18, and a name with no such match gives the fallback text.
     */
    private val modelTag: String
        get() = Regex("b\\d+").find(main.packagedModelName())?.value ?: "模型"

    /**
     * Options appear in a fixed order: the NPU variants when usable, then GPU when usable, then
     * CPU. CPU is always present, so first() never fails.
     */
    fun options(): List<MatchConfig> = buildList {
        val m = modelTag
        if (main.npuUsable) {
            add(MatchConfig("npu-int8", "$m · NPU int8"))
            add(MatchConfig("npu-fp16", "$m · NPU fp16"))
        }
        if (main.gpuUsable) add(MatchConfig("gpu", "$m · GPU"))
        add(MatchConfig("cpu", "$m · CPU"))
    }

    /**
     * Falls back to the first option when the key is not offered. For example, "npu-int8" on a
     * device without NPU resolves to "gpu", or to "cpu" if GPU is also unusable.
     */
    private fun configFor(key: String): MatchConfig =
        options().firstOrNull { it.key == key } ?: options().first()

    fun effectiveBackend(key: String): String = configFor(key).backend

    fun labelFor(key: String): String = configFor(key).label

    private fun modelPathFor(key: String): String = configFor(key).modelPath

    private fun logWarmUp(step: String): Int = Log.i("MatchWarm", step)

    // ===== 生命周期 =====

    fun start() {
        // Series counters reset here and not in beginGame, because beginGame also starts each
        // later game of a series.
        seriesIndex = 1
        seriesNote = if (seriesTotal > 1) "第 1/$seriesTotal 局" else ""
        seriesResults = emptyList()
        seriesTally = ""
        seriesWinsBlack = 0
        seriesWinsWhite = 0
        seriesDraws = 0
        seriesColorBlackWins = 0
        seriesColorWhiteWins = 0
        // The starting keys are captured before any swap, so the tally can attribute wins to each
        // backend.
        seriesBlackKey = blackBackend
        seriesWhiteKey = whiteBackend
        MatchKeepAliveService.start(context, progressText())
        beginGame()
    }

    private fun beginGame() {
        resetBoard()
        // Capturing the bumped generation lets a pause, tearDown or toSetup during warm-up
        // invalidate the completion callback below.
        val gen = ++generation
        warmed = false
        phase = "warming"
        statusMessage = "准备引擎…"
        queue.submit({
            // The main engine is paused first so that it is not searching while both leg engines
            // are configured and warmed.
            main.pause()
            logWarmUp("main paused")

            val black = leg(1)
            val white = leg(2)
            black.switchBackend(effectiveBackend(blackBackend))
            black.setExternalModel(modelPathFor(blackBackend))
            logWarmUp("black configured ${labelFor(blackBackend)}")
            white.switchBackend(effectiveBackend(whiteBackend))
            white.setExternalModel(modelPathFor(whiteBackend))
            logWarmUp("white configured ${labelFor(whiteBackend)}")
            // The warm-up search runs on the freshly reset position, and each engine is paused
            // right after it starts. The ok results are only logged, so a failed start does not
            // stop the game here.
            val pos = position()
            // 两路引擎依次空跑一次搜索后暂停
            logWarmUp("black beginSearch…")
            val blackOk = black.beginSearch(pos)
            logWarmUp("black beginSearch ok=$blackOk")
            black.pause()
            logWarmUp("white beginSearch…")
            val whiteOk = white.beginSearch(pos)
            logWarmUp("white beginSearch ok=$whiteOk")
            white.pause()
            logWarmUp("warm-up complete")
        }) {
            // 准备期间 generation 已变 → 放弃这次 warm-up
            if (gen != generation) return@submit
            warmed = true
            phase = "playing"
            statusMessage = ""
            MatchKeepAliveService.update(context, progressText())
            requestMove()
        }
    }

    fun pause() {
        // Only active phases can pause, so a pause from setup, done or paused does nothing.
        if (phase != "playing" && phase != "warming" && phase != "scoring") return
        // Bumping generation makes any in-flight search start, poll or scoring callback discard
        // itself.
        generation++
        stopPoll()
        stopScoringPoll()
        queue.submit({
            legBlack?.pause()
            legWhite?.pause()
            main.pause()
        }) {}
        thinkingColor = 0
        // This must be read before phase is overwritten, because resume relies on it to redo
        // scoring.
        pausedInScoring = phase == "scoring"
        phase = "paused"
        statusMessage = ""
        MatchKeepAliveService.update(context, progressText())
    }

    fun resume() {
        if (phase != "paused") return
        MatchKeepAliveService.start(context, progressText())
        // A pause during warm-up leaves warmed false, so beginGame resets the board and starts the
        // game again.
        if (!warmed) {
            // 暂停发生在预热期间，只能整局重开
            beginGame()
            return
        }
        // A pause during scoring dropped the scoring callback, so the finished game is scored again.
        if (pausedInScoring) {
            finish(finishNote)
            return
        }
        phase = "playing"
        statusMessage = ""
        // The search that was running before the pause is not resumed. requestMove starts a fresh
        // one for the same side with a new timer.
        requestMove()
    }

    // 暂停引擎并停止前台服务
    fun leave() {
        pause()
        MatchKeepAliveService.stop(context)
    }

    /**
     * Same engine shutdown as pause, but the phase and board are left unchanged.
     */
    fun tearDown() {
        generation++
        stopPoll()
        stopScoringPoll()
        queue.submit({
            legBlack?.pause()
            legWhite?.pause()
            main.pause()
        }) {}
        MatchKeepAliveService.stop(context)
    }

    fun toSetup() {
        generation++
        stopPoll()
        stopScoringPoll()
        queue.submit({
            legBlack?.pause()
            legWhite?.pause()
            main.pause()
        }) {}
        MatchKeepAliveService.stop(context)
        thinkingColor = 0
        phase = "setup"
        statusMessage = ""
    }

    /**
     * With swapColors, the backends trade colors before start, which records the new keys as the
     * series' black and white.
     */
    fun rematch(swapColors: Boolean) {
        if (swapColors) {
            val keep = blackBackend
            blackBackend = whiteBackend
            whiteBackend = keep
        }
        start()
    }

    fun finishNow() {
        // Scoring can be started by hand from playing or paused. During warm-up or scoring the
        // request is ignored.
        if (phase != "playing" && phase != "paused") return
        finish("手动结束")
    }

    // ===== 落子循环 =====

    private fun leg(color: Int): EngineService {
        val existing = if (color == 1) legBlack else legWhite
        if (existing != null) return existing
        // A new engine is built from the main engine's model name and initialized before being
        // cached in its color's slot.
        return EngineService(context, main.modelName(), main).also {
            it.init()
            if (color == 1) legBlack = it else legWhite = it
        }
    }

    private fun resetBoard() {
        stones = emptyBoard()
        moves = emptyList()
        nextPlayer = 1
        koX = -1
        koY = -1
        lowWinRateColor = 0
        lowWinRateStreak = 0
        lastX = -1
        lastY = -1
        thinkingColor = 0
        thinkSeconds = 0.0
        usedBlack = 0.0
        usedWhite = 0.0
        rateBlack = 0.0
        rateWhite = 0.0
        evalText = ""
        resultText = ""
    }

    /**
     * The engine position is rebuilt from the move list each time, so it always reflects the
     * current moves, komi and rules.
     */
    private fun position(): SgfPosition = SgfPosition().apply {
        this.moves = this@MatchSession.moves.toMutableList()
        firstPlayer = 1
        komi = MATCH_KOMI
        rules = "Japanese"
        blackPlayer = labelFor(blackBackend)
        whitePlayer = labelFor(whiteBackend)
    }

    private fun requestMove() {
        if (phase != "playing") return
        // searchGeneration and generation are set together, so this search is current until some
        // later bump.
        searchGeneration = ++generation
        thinkingColor = nextPlayer
        thinkSeconds = 0.0
        val me = if (nextPlayer == 1) legBlack else legWhite
        // If a leg engine is missing, the loop stops in a paused state instead of calling the
        // queue.
        if (me == null) {
            phase = "paused"
            statusMessage = "引擎未就绪"
            return
        }
        // If the generation moved on while beginSearch ran, a search that did start is paused,
        // since nothing will poll it, unless a newer search has since taken the engine.
        val gen = searchGeneration
        queue.submit({ me.beginSearch(position()) }) { ok ->
            if (gen != generation) {
                // When the generation has moved on but beginSearch succeeded, nothing will poll
                // this search. It is paused unless a newer requestMove has taken the engine, which
                // shows as searchGeneration no longer equal to gen.
                if (ok && searchGeneration == gen) queue.submit({ me.pause() }) {}
                return@submit
            }
            if (!ok) {
                thinkingColor = 0
                phase = "paused"
                statusMessage = "引擎未能开始思考：${me.statusLine()}"
            } else {
                // The move timer starts only after beginSearch returns ok, so engine start-up time
                // is not charged to the side.
                startedAt = System.currentTimeMillis()
                schedulePoll(me)
            }
        }
    }

    private fun schedulePoll(me: EngineService) {
        // A poll of an earlier search, already under way when a new one began, is dropped.
        val gen = generation
        // A single delayed poll is scheduled each time. The next one is scheduled only from
        // handleSearchSnapshot, so polls never overlap.
        pollTask = queue.schedule(POLL_MS) {
            queue.submit({ me.poll() }) { if (gen == generation) handleSearchSnapshot(me, it) }
        }
    }

    private fun handleSearchSnapshot(me: EngineService, a: Analysis) {
        if (searchGeneration != generation) { stopPoll(); return }
        if (a.error.isNotEmpty()) {
            stopPoll()
            queue.submit({ me.pause() }) {}
            thinkingColor = 0
            phase = "paused"
            statusMessage = "引擎中断：${a.error}"
            return
        }
        val elapsed = (System.currentTimeMillis() - startedAt) / 1000.0
        thinkSeconds = elapsed
        // For example, with seconds at 5, a snapshot at 4.8 s schedules another poll, and one at
        // 5.1 s plays the move with 5.1 s charged.
        if (elapsed < seconds) {
            schedulePoll(me)
            return
        }
        finishMove(me, a, elapsed)
    }

    private fun finishMove(me: EngineService, a: Analysis, elapsed: Double) {
        stopPoll()
        queue.submit({ me.pause() }) {}
        if (thinkingColor == 1) {
            usedBlack += elapsed
            rateBlack = me.positionsPerSecond()
        } else {
            usedWhite += elapsed
            rateWhite = me.positionsPerSecond()
        }
        thinkingColor = 0
        // The first candidate is taken as the engine's choice.
        val best = a.candidates.firstOrNull()
        if (best == null) {
            phase = "paused"
            statusMessage = "引擎没有返回候选"
            return
        }
        evalText = evaluationLine(best)
        // An out-of-bounds best point is recorded as a pass, which clears the ko point and
        // last-move marker and hands the turn over.
        if (!inBounds(best.x, best.y)) {
            moves = moves + Move(-1, -1, true)
            nextPlayer = opposite(nextPlayer)
            koX = -1
            koY = -1
            lastX = -1
            lastY = -1
        } else {
            // playMove returns the next board, the ko point and the next color. When the move is
            // rejected, nothing is committed and the loop stops paused.
            val applied = playMove(stones, best.x, best.y, nextPlayer, koX, koY)
            if (!applied.ok) {
                phase = "paused"
                statusMessage = "引擎选点无法落子：${applied.reason}"
                return
            }
            moves = moves + Move(best.x, best.y, false)
            stones = applied.nextStones
            koX = applied.nextKoX
            koY = applied.nextKoY
            nextPlayer = applied.nextColor
            lastX = best.x
            lastY = best.y
        }
        val moveCount = moves.size
        // Two passes in a row end the game, and the pass check comes before the move cap.
        if (moveCount >= 2 && moves[moveCount - 1].pass && moves[moveCount - 2].pass) {
            finish("双方停一手，对局结束")
            return
        }
        if (moveCount >= MAX_MOVES) {
            finish("达到 600 手上限")
            return
        }
        // A black win rate below LOW_WINRATE marks black as losing, and one above 0.95 marks
        // white. A non-finite rate leaves the streak untouched.
        val blackWinRate = candidateWinRateFor(best, 1)
        if (blackWinRate.isFinite()) {
            val color = when {
                blackWinRate < LOW_WINRATE -> 1
                blackWinRate > 0.95 -> 2
                else -> 0
            }
            // The streak grows only while the same losing color repeats. A change of color
            // restarts it at 1, and a balanced position resets it to 0.
            lowWinRateStreak = if (color != 0 && color == lowWinRateColor) {
                lowWinRateStreak + 1
            } else {
                lowWinRateColor = color
                if (color == 0) 0 else 1
            }
            if (lowWinRateStreak >= LOW_WINRATE_MOVES) {
                finish("${if (color == 1) "黑" else "白"}方胜率连续 10 手低于 5%，对局结束")
                return
            }
        }
        MatchKeepAliveService.update(context, progressText())
        requestMove()
    }

    private fun evaluationLine(best: Candidate): String {
        val winRate = candidateWinRateFor(best, 1)
        val lead = candidateLeadFor(best, 1)
        if (!winRate.isFinite() || !lead.isFinite()) return ""
        // Only non-negative leads get an explicit plus, since negative values already carry their
        // own minus sign.
        val sign = if (lead >= 0) "+" else ""
        return "黑胜率 ${oneDecimal(winRate * 100)}% · 领先 $sign${oneDecimal(lead)}"
    }

    // ===== 数目判定 =====

    private fun finish(note: String) {
        stopPoll()
        stopScoringPoll()
        pausedInScoring = false
        // The new generation drops any pending move search, and scoringGeneration marks this
        // scoring run as current.
        val gen = ++generation
        scoringGeneration = gen
        thinkingColor = 0
        evalText = ""
        finishNote = note
        phase = "scoring"
        statusMessage = "计分中…"
        MatchKeepAliveService.update(context, progressText())
        // 两路引擎暂停，再由 main 计分
        queue.submit({
            legBlack?.pause()
            legWhite?.pause()
            main.pause()
            // The scoring search runs on the main engine over the final move list once both leg
            // engines are paused.
            main.beginSearch(position())
        }) { ok ->
            if (gen != generation) return@submit
            if (!ok) {
                // If the main engine cannot start, the result comes straight from counting stones
                // and territory.
                scoreFromBoard("引擎未能开始计分")
            } else {
                startedAt = System.currentTimeMillis()
                scheduleScoringPoll()
            }
        }
    }

    private var scoringGeneration = 0

    private fun scheduleScoringPoll() {
        val gen = generation
        scoringPollTask = queue.schedule(POLL_MS) {
            queue.submit({ main.poll() }) { if (gen == generation) handleScoringSnapshot(it) }
        }
    }

    private fun handleScoringSnapshot(a: Analysis) {
        // A snapshot from a superseded scoring run only stops polling.
        if (scoringGeneration != generation) { stopScoringPoll(); return }
        if (a.error.isNotEmpty()) {
            stopScoringPoll()
            queue.submit({ main.pause() }) {}
            scoreFromBoard("引擎中断：${a.error}")
            return
        }
        val elapsed = (System.currentTimeMillis() - startedAt) / 1000.0
        // Polls repeat until SCORING_SECONDS have passed since the scoring search started, so the
        // engine's last snapshot decides the result.
        if (elapsed < SCORING_SECONDS) {
            scheduleScoringPoll()
            return
        }
        stopScoringPoll()
        queue.submit({ main.pause() }) {}
        val best = a.candidates.firstOrNull()
        if (best == null || !best.lead.isFinite()) {
            scoreFromBoard("引擎没有返回评估")
        } else {
            // The lead is rounded to one decimal before the winner is chosen. For example, 3.46
            // becomes 3.5 and is recorded as a white win by 3.5, while 0.04 rounds to 0.0 and
            // gives a draw.
            val lead = Math.round(best.lead * 10.0) / 10.0
            val winner = when {
                lead > 0 -> "白"
                lead < 0 -> "黑"
                else -> "和"
            }
            complete(winner, abs(lead), finishNote)
        }
    }

    private fun scoreFromBoard(reason: String) {
        // The fallback counts the current board with the match komi under Japanese rules and keeps
        // the earlier finish note in the status.
        val result = scoreBoard(stones, MATCH_KOMI, "Japanese")
        complete(result.winner, abs(result.score), "$finishNote · $reason，按盘面数目")
    }

    private fun complete(winner: String, margin: Double, note: String) {
        resultText = when (winner) {
            "黑" -> "黑胜 ${oneDecimal(margin)} 目"
            "白" -> "白胜 ${oneDecimal(margin)} 目"
            else -> "和棋"
        }
        val pos = position()
        // Trailing zeros and a bare point are trimmed for the record result. For example, 3.0
        // becomes "3" and 3.5 stays "3.5".
        val marginText = oneDecimal(margin).trimEnd('0').trimEnd('.')
        // The result uses the SGF form B+margin or W+margin, and "0" for a draw.
        pos.result = when (winner) {
            "黑" -> "B+$marginText"
            "白" -> "W+$marginText"
            else -> "0"
        }
        pos.label = if (seriesTotal > 1) "引擎对弈 · 第${seriesIndex}/${seriesTotal}局 · $resultText" else "引擎对弈 · $resultText"
        pos.date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // An empty file name from the store is reported in the status line as a failed save. The
        // game still completes.
        val file = store.writeNewFreePlay(pos)
        statusMessage = "$note · 共 ${moves.size} 手" + if (file.isEmpty()) " · 存谱失败" else ""

        if (seriesTotal > 1) {
            // The winning color is mapped to its current backend key and then credited to
            // whichever starting key it equals. A draw gives an empty key and counts as a draw.
            val winnerKey = when (winner) {
                "黑" -> blackBackend
                "白" -> whiteBackend
                else -> ""
            }
            when (winnerKey) {
                seriesBlackKey -> seriesWinsBlack++
                seriesWhiteKey -> seriesWinsWhite++
                else -> seriesDraws++
            }
            // Color wins are counted separately, so the tally still has meaning when both sides
            // use the same backend label.
            if (winner == "黑") seriesColorBlackWins++ else if (winner == "白") seriesColorWhiteWins++
            val winnerLabel = when (winner) {
                "黑" -> labelFor(blackBackend)
                "白" -> labelFor(whiteBackend)
                else -> ""
            }
            seriesResults = seriesResults + ("第${seriesIndex}局 $resultText · 共 ${moves.size} 手" +
                if (winnerLabel.isEmpty()) "" else " · $winnerLabel")
            // Before the last game, colors are swapped and the next game begins at once. It
            // returns early, so the keep-alive service stays up and phase never reaches done.
            if (seriesIndex < seriesTotal) {
                val prevBlack = blackBackend
                blackBackend = whiteBackend
                whiteBackend = prevBlack
                seriesIndex++
                seriesNote = "第 $seriesIndex/$seriesTotal 局 · 上一局 $resultText"
                beginGame()
                return
            }
            // When both starting keys resolve to the same label, wins by key cannot be told apart,
            // so the tally is shown by board color instead.
            seriesTally = if (labelFor(seriesBlackKey) == labelFor(seriesWhiteKey)) {
                "黑胜 $seriesColorBlackWins · 白胜 $seriesColorWhiteWins · 和 $seriesDraws"
            } else {
                "${labelFor(seriesBlackKey)} $seriesWinsBlack 胜 · ${labelFor(seriesWhiteKey)} $seriesWinsWhite 胜 · 和 $seriesDraws"
            }
        }
        MatchKeepAliveService.stop(context)
        phase = "done"
    }

    // ===== 共用 =====

    private fun progressText(): String {
        // In series mode the game number is prefixed, for example "第 2/4 局 · 第 37 手" while
        // playing.
        val series = if (seriesTotal > 1) "第 $seriesIndex/$seriesTotal 局 · " else ""
        val tail = when (phase) {
            "warming" -> "准备引擎"
            "playing" -> "第 ${moves.size} 手"
            "scoring" -> "计分中"
            "paused" -> "已暂停"
            "done" -> resultText.ifEmpty { "对局结束" }
            else -> "对局中"
        }
        return series + tail
    }

    private fun stopPoll() {
        // The reference is cleared after cancelling, so a later stop call passes null to cancel.
        queue.cancel(pollTask)
        pollTask = null
    }

    private fun stopScoringPoll() {
        queue.cancel(scoringPollTask)
        scoringPollTask = null
    }
}
