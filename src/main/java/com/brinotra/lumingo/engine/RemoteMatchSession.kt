/*
 * Drives one device's side of a coordinated remote Go match. It validates its parameters, prepares
 * and warms a local engine, joins the room over HTTP, and then alternates between polling the room
 * and running timed engine searches; the best candidate is posted back as a move or, when this
 * seat is referee, as a score. Engine and network work runs on the EngineQueue, mostly through
 * submit, and each reply updates Compose-observable fields. Every server snapshot is replayed and
 * cross-checked in parseRoom before publishRoom decides whether to search, wait or stop. The
 * generation counter, searchToken and activeSearch make replies from superseded steps return
 * without effect; start must run first and destroy last.
 */
package com.brinotra.lumingo.engine

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.brinotra.lumingo.model.Analysis
import com.brinotra.lumingo.model.Candidate
import com.brinotra.lumingo.model.Move
import com.brinotra.lumingo.model.candidateBlackWinRate
import com.brinotra.lumingo.model.opposite
import com.brinotra.lumingo.rules.emptyBoard
import com.brinotra.lumingo.rules.playMove
import com.brinotra.lumingo.sgf.SgfPosition
import com.brinotra.lumingo.store.GameStore
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.Locale
import java.util.concurrent.ScheduledFuture
import org.json.JSONObject

/**
 * Used in place of a missing turn_deadline_ms, so a move search then gets a deadline one second
 * from now; DEFAULT_SCORE_MS does the same for score_deadline_ms.
 */
private const val DEFAULT_MOVE_MS = 1_000L
private const val DEFAULT_SCORE_MS = 3_000L
/**
 * Upper bound on how long before a deadline a search stops, leaving that time to post its result;
 * see submitMargin.
 */
private const val MAX_SUBMIT_MARGIN_MS = 2_000L
private const val POLL_MS = 200L
/**
 * Applied separately to the connect timeout and the read timeout of every request.
 */
private const val HTTP_TIMEOUT_MS = 3_000
private const val WARM_TIMEOUT_MS = 60_000L
private const val MATCH_KOMI = 6.5
/**
 * Values stored in SearchSpec.kind; publishRoom compares them to decide whether a running search
 * still fits the room.
 */
private const val SEARCH_MOVE = "move"
private const val SEARCH_SCORE = "score"

/**
 * Constructor values are only stored here: baseUrl, backend and deviceId are trimmed into fields,
 * while matchId, joinToken and modelPath are checked when start's queued work runs.
 */
class RemoteMatchSession(
    private val context: Context,
    private val store: GameStore,
    private val engine: EngineService,
    private val queue: EngineQueue,
    baseUrl: String,
    private val matchId: String,
    private val joinToken: String,
    backend: String,
    private val modelPath: String,
    deviceId: String,
) {
    /**
     * Observable board, replaced as a whole by publishRoom with the array that parseRoom replayed
     * from the move history.
     */
    var stones by mutableStateOf(emptyBoard()); private set
    /**
     * Color string the server assigned on join (black or white), compared with refereeColor during
     * scoring; empty until the join reply arrives.
     */
    var seat by mutableStateOf(""); private set
    /**
     * Starts as the name typed into start and is then replaced by the label the server holds for
     * this seat.
     */
    var deviceLabel by mutableStateOf(""); private set
    /**
     * Shows 等待加入 until the server reports a label; parseRoom applies the same fallback to blank
     * labels.
     */
    var blackName by mutableStateOf("等待加入"); private set
    var whiteName by mutableStateOf("等待加入"); private set
    /**
     * Per-side move counts taken from room telemetry, 0 when absent.
     */
    var blackMoves by mutableStateOf(0); private set
    var whiteMoves by mutableStateOf(0); private set
    /**
     * The room's raw state string, such as playing, scoring or finished, copied unchanged from
     * each snapshot.
     */
    var roomState by mutableStateOf("")
        private set
    /**
     * Single user-facing status line holding progress text or, after fail, the failure message.
     */
    var statusMessage by mutableStateOf("准备参数…")
        private set
    var moveCount by mutableStateOf(0)
        private set
    /**
     * Side to move as 1 for black or 2 for white, the same values colorOf produces.
     */
    var nextPlayer by mutableStateOf(1)
        private set
    /**
     * Revision of the last published snapshot; move and score posts send the revision their search
     * started from.
     */
    var revision by mutableStateOf(0)
        private set
    var backendLabel by mutableStateOf("")
        private set
    var modelLabel by mutableStateOf("")
        private set
    /**
     * Rate reported by the engine itself; wallRate is instead positions divided by seconds elapsed
     * since the search started.
     */
    var measuredRate by mutableStateOf(0.0)
        private set
    var wallRate by mutableStateOf(0.0)
        private set
    /**
     * Per-side positions per second from room telemetry, 0 when missing or not finite.
     */
    var blackRate by mutableStateOf(0.0)
        private set
    var whiteRate by mutableStateOf(0.0)
    /**
     * Seconds since the current search started; beginSearch resets it to 0 and each engine poll
     * updates it.
     */
    var thinkSeconds by mutableStateOf(0.0)
        private set
    /**
     * A value of -1 means there is no last stone, either before the first move or right after a
     * pass.
     */
    var lastX by mutableStateOf(-1)
        private set
    var lastY by mutableStateOf(-1)
        private set
    var resultText by mutableStateOf("")
        private set
    /**
     * Set only when the room reports finished; a failure leaves it false and shows its message
     * instead.
     */
    var finished by mutableStateOf(false)
        private set

    /**
     * Base URL after normalizeBaseUrl, with no trailing slash; request appends paths such as
     * /v1/matches/… to it.
     */
    private var endpoint = ""
    /**
     * Set once in start's work from deviceId, ANDROID_ID or the build model, and sent on join.
     */
    private var resolvedDeviceId = ""
    private var requestedDeviceLabel = ""
    /**
     * Bearer token from the join reply; while it is empty, request sends no Authorization header.
     */
    private var playerToken = ""
    /**
     * Own color as 1 or 2 after joining, and 0 before that, so nextPlayer cannot match it until
     * the join reply is handled.
     */
    private var color = 0
    /**
     * Filled from the start reply and sent in every telemetry object.
     */
    private var backendId = ""
    private var modelId = ""
    /**
     * Bumped by fail, destroy and a finished room; the start, warm-poll and join replies compare
     * it with their captured value and return when it has moved on.
     */
    private var generation = 0
    /**
     * Bumped whenever a search is started, stopped, finished or fails; together with the identity
     * of activeSearch, it lets isActive reject callbacks from any older search.
     */
    private var searchToken = 0
    /**
     * The search whose polls and replies are still honoured; null when no search is running.
     */
    private var activeSearch: SearchSpec? = null
    /**
     * Handles kept so later steps can cancel the pending room poll and engine poll.
     */
    private var roomPollTask: ScheduledFuture<*>? = null
    private var enginePollTask: ScheduledFuture<*>? = null
    /**
     * True while a move or score post is outstanding; publishRoom then only keeps polling, so a
     * snapshot arriving in the meantime cannot start a second search.
     */
    private var requestInFlight = false
    /**
     * Volatile because submit also reads it from inside the queued work lambda, not only in
     * replies.
     */
    @Volatile
    private var destroyed = false
    /**
     * Once true, fail, publishRoom, refreshRoom, scheduleRoomPoll and isActive all stop early, so
     * nothing new is scheduled.
     */
    private var terminal = false
    /**
     * Guards saveSgf so that repeated finished snapshots write the game only once.
     */
    private var sgfSaved = false
    /**
     * Set just before engine.init; destroy and fail touch the engine only when it is true, so a
     * session that failed validation before that point never calls it.
     */
    private var engineTouched = false
    private val rawBaseUrl = baseUrl.trim()
    private val requestedBackend = backend.trim()
    private val requestedDeviceId = deviceId.trim()

    /**
     * Checks the device name right away, then queues setup work. Returns true once that work is
     * queued; any later setup failure arrives through fail and statusMessage. False means the name
     * was rejected or the session is already over.
     */
    fun start(deviceName: String): Boolean {
        if (destroyed || terminal) return false
        val label = deviceName.trim()
        if (label.isEmpty()) {
            statusMessage = "请输入设备名字"
            return false
        }
        // Length is counted in code points, so a name of 48 characters outside the BMP passes even
        // though its String.length is 96.
        val labelCodePoints = label.codePointCount(0, label.length)
        if (labelCodePoints > 48 || label.any { it.isISOControl() }) {
            statusMessage = "设备名字最多 48 个字符，且不能包含控制字符"
            return false
        }
        requestedDeviceLabel = label
        deviceLabel = label
        // Captured so the reply can tell whether fail or destroy ran while setup was still in
        // progress.
        val gen = generation
        statusMessage = "初始化本地引擎…"
        submit({
            endpoint = normalizeBaseUrl(rawBaseUrl)
            // match_id must be non-empty and limited to ASCII letters, digits, underscore and
            // hyphen, since it is inserted unescaped into request paths.
            if (!Regex("[A-Za-z0-9_-]+").matches(matchId)) throw IllegalArgumentException("缺少或无效的 match_id")
            if (joinToken.isBlank()) throw IllegalArgumentException("缺少 join_token")
            // Without an explicit deviceId, ANDROID_ID is used. If that is blank, the build model
            // with every character outside [A-Za-z0-9_-] replaced by '-' is used, so model 'ABC
            // 12' gives android-ABC-12.
            resolvedDeviceId = requestedDeviceId.ifBlank {
                val androidId = Settings.Secure.getString(
                    context.contentResolver,
                    Settings.Secure.ANDROID_ID,
                )
                if (androidId.isNullOrBlank()) "android-${Build.MODEL.replace(Regex("[^A-Za-z0-9_-]"), "-")}" else androidId
            }
            // A blank modelPath skips this check and is passed to setExternalModel as it is.
            if (modelPath.isNotBlank() && !File(modelPath).canRead()) throw IllegalArgumentException("model_path 不可读")
            store.init(context.filesDir)
            // Throws for an unknown name before any engine call, so engineTouched stays false in
            // that case.
            val selectedBackend = normalizeBackend(requestedBackend)
            engineTouched = true
            engine.init()
            if (!engine.isReady) throw IllegalStateException(engine.problemForTelemetry().ifBlank { "本地引擎不可用" })
            // The backend is read back after switching, and any mismatch ends setup with an error.
            engine.switchBackend(selectedBackend)
            if (engine.backend != selectedBackend) {
                throw IllegalStateException("所选后端不可用：$selectedBackend（实际 ${engine.backend}）")
            }
            engine.setExternalModel(modelPath)
            // The warm-up is an ordinary search on an empty board with the match settings;
            // scheduleWarmPoll watches it until it yields candidates.
            val warmPosition = matchPosition(emptyList())
            if (!engine.beginSearch(warmPosition)) {
                throw IllegalStateException("预热失败：${engine.problemForTelemetry()}")
            }
            // The modelId and backendId derived here are what telemetry reports later.
            val nativeModelName = engine.modelName()
            EngineConfig(
                backend = engine.backend,
                modelName = nativeModelName,
                modelId = modelIdOf(nativeModelName),
                backendId = backendIdOf(engine.backend),
            )
        }) { result ->
            if (destroyed || gen != generation) return@submit
            // A reply from a stale generation is dropped, so a setup that finishes after fail or
            // destroy cannot start polling again.
            result.fold({ loaded ->
                backendLabel = loaded.backendId
                modelLabel = loaded.modelName
                backendId = loaded.backendId
                modelId = loaded.modelId
                statusMessage = "预热所选引擎…"
                scheduleWarmPoll(gen)
            }) { error -> fail(error.message ?: error.javaClass.simpleName) }
        }
        return true
    }

    /**
     * Teardown that runs only once: it invalidates every pending reply by bumping generation and
     * searchToken, cancels both polls, queues an engine pause and close, and then closes the
     * queue.
     */
    fun destroy() {
        if (destroyed) return
        destroyed = true
        terminal = true
        generation += 1
        searchToken += 1
        activeSearch = null
        queue.cancel(roomPollTask)
        queue.cancel(enginePollTask)
        roomPollTask = null
        enginePollTask = null
        // Uses queue.submit directly because the private submit turns every work item into a
        // failure once destroyed is true, which would skip the engine shutdown.
        queue.submit({
            if (engineTouched) {
                engine.pause()
                engine.close()
            }
        }) { }
        queue.close()
    }

    /**
     * Polls the warm-up search every ENGINE_POLL_MS until it shows positions and candidates,
     * reports an error, or runs out of time. The default deadline is computed only on the first
     * call and then passed along, so all retries share one budget.
     */
    private fun scheduleWarmPoll(gen: Int, deadline: Long = SystemClock.elapsedRealtime() + WARM_TIMEOUT_MS) {
        enginePollTask = queue.schedule(ENGINE_POLL_MS) {
            submit({
                val analysis = engine.poll()
                EngineReading(analysis, engine.positionsPerSecond())
            }) { result ->
                if (destroyed || gen != generation || terminal) return@submit
                result.fold({ reading ->
                    val ready = reading.analysis.error.isEmpty() &&
                        reading.analysis.positions > 0 &&
                        reading.analysis.candidates.isNotEmpty()
                    // Logs only once candidates exist or the budget is spent, not on every empty
                    // poll.
                    if (reading.analysis.candidates.isNotEmpty() || SystemClock.elapsedRealtime() >= deadline) {
                        // Whole seconds left, which is negative once the deadline has passed.
                        val remaining = (deadline - SystemClock.elapsedRealtime()) / 1000L
                        Log.i(
                            TAG,
                            "warm poll remaining=${remaining}s positions=${reading.analysis.positions} candidates=${reading.analysis.candidates.size}",
                        )
                    }
                    // An engine error takes priority over readiness. Readiness needs positions > 0
                    // as well as candidates, so candidates with zero positions just keep polling.
                    if (reading.analysis.error.isNotEmpty()) {
                        fail("预热中断：${reading.analysis.error}")
                    } else if (ready) {
                        // measuredRate first comes from the warm-up, before any real search has
                        // run.
                        measuredRate = reading.rate
                        statusMessage = "引擎已预热，正在加入…"
                        joinRoom(gen)
                    } else if (SystemClock.elapsedRealtime() >= deadline) {
                        fail("引擎预热 ${WARM_TIMEOUT_MS / 1000} 秒内未返回候选")
                    } else {
                        scheduleWarmPoll(gen, deadline)
                    }
                }) { error -> fail(error.message ?: error.javaClass.simpleName) }
            }
        }
    }

    /**
     * Pauses the warm-up search, then posts the join token, device id and label. The reply carries
     * this device's color, its player_token and the first room snapshot, which passes through the
     * same parseRoom checks as every later one.
     */
    private fun joinRoom(gen: Int) {
        submit({
            engine.pause()
            val body = JSONObject().apply {
                put("join_token", joinToken)
                put("device_id", resolvedDeviceId)
                put("label", requestedDeviceLabel)
            }
            val root = request("POST", "/v1/matches/$matchId/join", body)
            val assignedColor = root.getString("color")
            val token = root.getString("player_token")
            val state = root.getJSONObject("state")
            Joined(assignedColor, token, parseRoom(state))
        }) { result ->
            if (destroyed || gen != generation || terminal) return@submit
            result.fold({ joined ->
                playerToken = joined.playerToken
                color = colorOf(joined.color)
                seat = joined.color
                publishRoom(joined.state)
                Log.i(TAG, "joined color=${joined.color} revision=${joined.state.revision}")
            }) { error -> fail(error.message ?: error.javaClass.simpleName) }
        }
    }

    /**
     * Central dispatcher for every snapshot. It copies the snapshot into the observable fields and
     * handles failed and finished rooms. Otherwise it starts, keeps or stops the local search,
     * depending on the room state, whose turn it is and whether this seat is referee.
     */
    private fun publishRoom(roomState: RoomState) {
        if (destroyed || terminal) return
        stones = roomState.stones
        lastX = roomState.lastX
        lastY = roomState.lastY
        moveCount = roomState.moves.size
        nextPlayer = roomState.nextPlayer
        revision = roomState.revision
        this.roomState = roomState.state
        blackRate = roomState.blackRate
        whiteRate = roomState.whiteRate
        resultText = roomState.resultText
        blackName = roomState.blackName
        whiteName = roomState.whiteName
        blackMoves = roomState.blackMoves
        whiteMoves = roomState.whiteMoves
        // Shows the label the server holds for this seat.
        if (seat == "black" && roomState.blackName.isNotBlank()) deviceLabel = roomState.blackName
        if (seat == "white" && roomState.whiteName.isNotBlank()) deviceLabel = roomState.whiteName

        // failed and finished are handled before the requestInFlight check, so they take effect
        // even while a post is outstanding.
        when (roomState.state) {
            "failed" -> return fail(roomState.errorText.ifBlank { "协调器结束对局" })
            "finished" -> {
                // The search is stopped and terminal is set before saving, so later poll or search
                // replies find the session already over.
                stopActiveSearch()
                terminal = true
                generation += 1
                // Only the room poll needs cancelling here, because stopActiveSearch has already
                // cancelled the engine poll.
                queue.cancel(roomPollTask)
                finished = true
                statusMessage = roomState.resultText.ifBlank { "对局结束" }
                saveSgf(roomState.sgf)
                return
            }
        }
        // While a post is pending, its own reply will publish the resulting room, so this snapshot
        // only keeps polling instead of starting a search from it.
        if (requestInFlight) {
            scheduleRoomPoll()
            return
        }
        when (roomState.state) {
            "playing" -> {
                // A running move search is kept only if it started from this same revision and
                // move count; any change restarts the search from the new position.
                if (roomState.nextPlayer == color) {
                    val active = activeSearch
                    if (active?.kind == SEARCH_MOVE &&
                        active.revision == roomState.revision &&
                        active.position.moves.size == roomState.moves.size
                    ) {
                        scheduleRoomPoll()
                    } else {
                        stopActiveSearch()
                        startMoveSearch(roomState)
                    }
                } else {
                    stopActiveSearch()
                    statusMessage = "等待对手走子…"
                    scheduleRoomPoll()
                }
            }
            "scoring" -> {
                // refereeColor is compared with the seat string, so only the seat the server names
                // as referee computes the score while the other seat waits.
                if (roomState.refereeColor == seat) {
                    val active = activeSearch
                    if (active?.kind == SEARCH_SCORE && active.revision == roomState.revision) {
                        statusMessage = "裁判计分中…"
                        scheduleRoomPoll()
                    } else {
                        stopActiveSearch()
                        startScoreSearch(roomState)
                    }
                } else {
                    stopActiveSearch()
                    statusMessage = "等待裁判计分…"
                    scheduleRoomPoll()
                }
            }
            else -> {
                // Any other state, including waiting for the second player to join, leaves the
                // engine idle and keeps polling.
                stopActiveSearch()
                statusMessage = "等待另一位玩家加入…"
                scheduleRoomPoll()
            }
        }
    }

    /**
     * Uses the server's turn deadline when one is given. If no time is left before it, the session
     * waits for a fresher snapshot instead of playing.
     */
    private fun startMoveSearch(roomState: RoomState) {
        val deadline = roomState.turnDeadlineMs ?: (System.currentTimeMillis() + DEFAULT_MOVE_MS)
        if (!beginSearch(SEARCH_MOVE, roomState, deadline)) {
            statusMessage = "等待协调器刷新行棋状态…"
            scheduleRoomPoll()
        }
    }

    /**
     * Works like startMoveSearch but for the referee's score, with a three-second fallback
     * deadline.
     */
    private fun startScoreSearch(roomState: RoomState) {
        val deadline = roomState.scoreDeadlineMs ?: (System.currentTimeMillis() + DEFAULT_SCORE_MS)
        if (!beginSearch(SEARCH_SCORE, roomState, deadline)) {
            statusMessage = "等待协调器刷新计分状态…"
            scheduleRoomPoll()
        }
    }

    /**
     * Creates a SearchSpec with a fresh token, makes it active and queues engine.beginSearch; the
     * search is meant to end at stopAt, which is the deadline minus submitMargin. Returns false
     * with no side effects when stopAt has already passed, and true once the start is queued, even
     * though the start may still fail.
     */
    private fun beginSearch(kind: String, roomState: RoomState, deadlineMs: Long): Boolean {
        // For example, a deadline 10 s away stops the search 8 s from now, and one 600 ms away
        // stops it after 300 ms.
        val stopAt = deadlineMs - submitMargin(deadlineMs)
        if (stopAt <= System.currentTimeMillis()) return false
        // The pre-increment gives this spec a unique token, so every older spec fails isActive
        // from now on.
        val spec = SearchSpec(++searchToken, kind, roomState.revision, roomState.position, deadlineMs, stopAt)
        activeSearch = spec
        thinkSeconds = 0.0
        statusMessage = if (kind == SEARCH_MOVE) "引擎思考中…" else "裁判引擎计分中…"
        submit({
            // startedAt uses the monotonic elapsedRealtime clock for think time, while stopping is
            // judged on wall-clock time so it can be compared with the server's deadlines.
            val started = SystemClock.elapsedRealtime()
            Log.i(TAG, "search begin kind=${spec.kind} revision=${spec.revision} moves=${spec.position.moves.size}")
            val ok = engine.beginSearch(spec.position)
            Log.i(TAG, "search begin result=$ok elapsed=${SystemClock.elapsedRealtime() - started}ms")
            BeginResult(ok, started, if (ok) "" else engine.problemForTelemetry())
        }) { result ->
            if (!isActive(spec)) return@submit
            result.fold({ begun ->
                if (!begun.started) {
                    activeSearch = null
                    searchToken += 1
                    fail("引擎未能开始搜索：${begun.problem}")
                } else {
                    spec.startedAt = begun.startedAt
                    scheduleEnginePoll(spec)
                }
            }) { error ->
                activeSearch = null
                searchToken += 1
                fail(error.message ?: error.javaClass.simpleName)
            }
        }
        return true
    }

    /**
     * Polls the running search at most every ENGINE_POLL_MS and aims the last poll at stopAtMs:
     * with 450 ms left the delay is 200 ms, with 30 ms left it is 30 ms, and once past it is 1 ms.
     * Each poll updates the rates and think time, then either reschedules or passes the reading to
     * finishMove or finishScore.
     */
    private fun scheduleEnginePoll(spec: SearchSpec) {
        if (!isActive(spec)) return
        val delay = (spec.stopAtMs - System.currentTimeMillis()).coerceAtLeast(1L).coerceAtMost(ENGINE_POLL_MS)
        enginePollTask = queue.schedule(delay) {
            submit({
                // Floored at one millisecond so the wallRate division below never divides by zero.
                val elapsed = ((SystemClock.elapsedRealtime() - spec.startedAt) / 1000.0).coerceAtLeast(0.001)
                EngineReading(engine.poll(), engine.positionsPerSecond(), System.currentTimeMillis(), elapsed)
            }) { result ->
                if (!isActive(spec)) return@submit
                result.fold({ reading ->
                    if (reading.analysis.error.isNotEmpty()) {
                        fail("引擎搜索中断：${reading.analysis.error}")
                    } else {
                        measuredRate = reading.rate
                        thinkSeconds = reading.elapsedSeconds
                        // For example, 12,000 positions after 4 s give a wallRate of 3,000 per
                        // second; negative position counts are treated as 0.
                        wallRate = if (reading.elapsedSeconds > 0.0) {
                            reading.analysis.positions.coerceAtLeast(0) / reading.elapsedSeconds
                        } else {
                            0.0
                        }
                        if (reading.analysis.candidates.isNotEmpty()) {
                            Log.i(
                                TAG,
                                "search candidate kind=${spec.kind} revision=${spec.revision} elapsed=${reading.elapsedSeconds}s positions=${reading.analysis.positions} candidates=${reading.analysis.candidates.size}",
                            )
                        }
                        // The cut-off uses the wall-clock time taken when the reading was made, so
                        // the first reading at or past stopAtMs is the one whose best candidate
                        // gets submitted.
                        if (reading.wallNowMs < spec.stopAtMs) {
                            scheduleEnginePoll(spec)
                        } else if (spec.kind == SEARCH_MOVE) {
                            Log.i(
                                TAG,
                                "search ready kind=move revision=${spec.revision} elapsed=${reading.elapsedSeconds}s positions=${reading.analysis.positions}",
                            )
                            finishMove(spec, reading)
                        } else {
                            Log.i(
                                TAG,
                                "search ready kind=score revision=${spec.revision} elapsed=${reading.elapsedSeconds}s positions=${reading.analysis.positions}",
                            )
                            finishScore(spec, reading)
                        }
                    }
                }) { error -> fail(error.message ?: error.javaClass.simpleName) }
            }
        }
    }

    /**
     * Turns the first candidate into a move, ends the search and posts the move with the spec's
     * revision and telemetry. The reply either publishes the new room or chooses between ending
     * the session and reading the room again.
     */
    private fun finishMove(spec: SearchSpec, reading: EngineReading) {
        val best = reading.analysis.candidates.firstOrNull()
            ?: return fail("引擎没有返回候选，未提交走子")
        // Any coordinate outside 0..18 counts as a pass, so a candidate at (-1,-1) or (19,3) is
        // posted as a pass and stored with x and y of -1.
        val pass = best.x !in 0 until 19 || best.y !in 0 until 19
        val move = MoveDecision(if (pass) -1 else best.x, if (pass) -1 else best.y, pass)
        val telemetry = telemetryOf(reading, best)
        activeSearch = null
        searchToken += 1
        queue.cancel(enginePollTask)
        // Set before the post is queued, so room polls still in flight cannot start a new search;
        // the reply clears it before checking whether the session has ended.
        requestInFlight = true
        statusMessage = if (move.pass) "提交停一手…" else "提交走子…"
        submit({
            val started = SystemClock.elapsedRealtime()
            Log.i(TAG, "move post start revision=${spec.revision}")
            // The engine is paused before the post, so it does no search work while the request
            // runs.
            engine.pause()
            val body = JSONObject().apply {
                put("revision", spec.revision)
                put("move", JSONObject().apply {
                    if (move.pass) put("pass", true) else {
                        put("x", move.x)
                        put("y", move.y)
                    }
                })
                put("telemetry", telemetryJson(telemetry, true))
            }
            val response = request("POST", "/v1/matches/$matchId/moves", body, playerToken)
            parseRoom(response).also { room ->
                Log.i(TAG, "move post done revision=${room.revision} moves=${room.moves.size} elapsed=${SystemClock.elapsedRealtime() - started}ms")
            }
        }) { result ->
            requestInFlight = false
            if (destroyed || terminal) return@submit
            result.fold({ room ->
                publishRoom(room)
            }) { error ->
                when (error) {
                    is HttpException -> when (error.status) {
                        // 409 means the revision no longer matches; the current room is fetched
                        // and publishRoom decides what happens next.
                        409 -> {
                            statusMessage = "行棋版本冲突，重新对棋…"
                            refreshRoom()
                        }
                        // These statuses are treated as final rejections and end the session.
                        400, 401, 403, 404, 422 -> fail(error.message ?: error.javaClass.simpleName)
                        else -> {
                            statusMessage = "提交结果不确定，重新对账…"
                            refreshRoom()
                        }
                    }
                    else -> {
                        // For any other status or non-HTTP error it is unknown whether the move
                        // was recorded, so the room is read again instead of repeating the post.
                        statusMessage = "提交结果不确定，重新对账…"
                        refreshRoom()
                    }
                }
            }
        }
    }

    /**
     * Posts the referee's result: the first candidate's lead, negated, is sent as black_lead, so a
     * lead of 2.5 is sent as -2.5. A missing candidate, or a lead that is null, NaN or infinite,
     * ends the session instead.
     */
    private fun finishScore(spec: SearchSpec, reading: EngineReading) {
        val best = reading.analysis.candidates.firstOrNull()
        val whiteLead = best?.lead
        if (best == null || whiteLead == null || !whiteLead.isFinite()) {
            fail("计分引擎没有返回有效目差")
            return
        }
        val telemetry = telemetryOf(reading, best)
        val reportedLead = -whiteLead
        activeSearch = null
        searchToken += 1
        queue.cancel(enginePollTask)
        requestInFlight = true
        statusMessage = "提交裁判目差…"
        submit({
            engine.pause()
            val body = JSONObject().apply {
                put("revision", spec.revision)
                put("black_lead", reportedLead)
                put("source", "engine")
                // includeEvaluation is false here, so the telemetry leaves out black_win_rate and
                // black_lead.
                put("telemetry", telemetryJson(telemetry, false))
            }
            parseRoom(request("POST", "/v1/matches/$matchId/score", body, playerToken))
        }) { result ->
            requestInFlight = false
            if (destroyed || terminal) return@submit
            result.fold({ room ->
                publishRoom(room)
            }) { error ->
                when (error) {
                    is HttpException -> when (error.status) {
                        // Error handling matches finishMove: a conflict reads the room again, the
                        // listed 4xx statuses end the session, and anything else reads the room
                        // again.
                        409 -> {
                            statusMessage = "计分版本冲突，重新对棋…"
                            refreshRoom()
                        }
                        400, 401, 403, 404, 422 -> fail(error.message ?: error.javaClass.simpleName)
                        else -> {
                            statusMessage = "提交结果不确定，重新对账…"
                            refreshRoom()
                        }
                    }
                    else -> {
                        statusMessage = "提交结果不确定，重新对账…"
                        refreshRoom()
                    }
                }
            }
        }
    }

    /**
     * Collects the values posted with each move or score. The platform is android-emulator when
     * the build fingerprint contains generic or the product contains sdk, and counts are floored
     * at 0. Win rate and lead come from the chosen candidate, are null when absent or not finite,
     * and the lead is negated just as in finishScore.
     */
    private fun telemetryOf(reading: EngineReading, best: Candidate?): Telemetry {
        val platform = if (
            Build.FINGERPRINT.contains("generic") || Build.PRODUCT.contains("sdk")
        ) {
            "android-emulator"
        } else {
            "android"
        }
        return Telemetry(
            modelId = modelId,
            backendId = backendId,
            platform = platform,
            deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}".trim().ifBlank { "Android device" },
            osVersion = Build.VERSION.RELEASE.ifBlank { "unknown" },
            wallSeconds = reading.elapsedSeconds.coerceAtLeast(0.001),
            positions = reading.analysis.positions.coerceAtLeast(0),
            visits = reading.analysis.visits.coerceAtLeast(0),
            measuredRate = reading.rate,
            blackWinRate = best?.let { candidateBlackWinRate(it) }?.takeIf { it.isFinite() }?.coerceIn(0.0, 1.0),
            blackLead = best?.lead?.takeIf { it.isFinite() }?.let { -it },
        )
    }

    /**
     * finite throws on NaN or infinity, which fails the whole queued post; the reply then treats
     * it like any non-HTTP error and reads the room again.
     */
    private fun telemetryJson(value: Telemetry, includeEvaluation: Boolean): JSONObject {
        return JSONObject().apply {
            put("model_id", value.modelId)
            put("backend_id", value.backendId)
            put("platform", value.platform)
            put("device_model", value.deviceModel)
            put("os_version", value.osVersion)
            put("wall_seconds", finite(value.wallSeconds.coerceAtLeast(0.001)))
            put("positions", value.positions)
            put("visits", value.visits)
            put("positions_per_second", finite(value.measuredRate))
            if (includeEvaluation) {
                value.blackWinRate?.let { put("black_win_rate", finite(it.coerceIn(0.0, 1.0))) }
                value.blackLead?.let { put("black_lead", finite(it)) }
            }
        }
    }

    /**
     * A single immediate fetch of the room, used after conflicting or uncertain posts; a failed
     * fetch does not end the session but falls back to the regular poll.
     */
    private fun refreshRoom() {
        if (destroyed || terminal) return
        queue.cancel(roomPollTask)
        statusMessage = "重新获取权威状态…"
        submit({ fetchRoom() }) { result ->
            if (destroyed || terminal) return@submit
            result.fold({ room ->
                publishRoom(room)
            }) { error ->
                statusMessage = "重新获取失败：${error.message ?: error.javaClass.simpleName}"
                scheduleRoomPoll()
            }
        }
    }

    /**
     * Keeps at most one room poll scheduled by cancelling the previous one. Each result goes to
     * publishRoom, which schedules the next poll, so polling continues as a chain.
     */
    private fun scheduleRoomPoll() {
        if (destroyed || terminal) return
        queue.cancel(roomPollTask)
        roomPollTask = queue.schedule(ROOM_POLL_MS) {
            submit({ fetchRoom() }) { result ->
                if (destroyed || terminal) return@submit
                result.fold({ room ->
                    publishRoom(room)
                }) { error ->
                    when (error) {
                        is HttpException -> when (error.status) {
                            // Authorization or missing-room errors end the session; any other HTTP
                            // status or I/O error retries after ROOM_POLL_MS.
                            401, 403, 404 -> fail(error.message ?: "鉴权或房间状态失效")
                            else -> {
                                statusMessage = "轮询失败：${error.message ?: error.javaClass.simpleName}"
                                scheduleRoomPoll()
                            }
                        }
                        else -> {
                            statusMessage = "轮询失败：${error.message ?: error.javaClass.simpleName}"
                            scheduleRoomPoll()
                        }
                    }
                }
            }
        }
    }

    /**
     * Authenticated GET of the whole room, which parseRoom checks before it is used.
     */
    private fun fetchRoom(): RoomState = parseRoom(request("GET", "/v1/matches/$matchId", token = playerToken))

    /**
     * Writes the final SGF once through store.writeRaw under "Saved" as remote-<sanitized match
     * id>-<millis>, so match a.b gives remote-a-b-…. A blank SGF returns before the flag is set,
     * so a later snapshot that carries an SGF can still be saved.
     */
    private fun saveSgf(sgf: String?) {
        if (sgf.isNullOrBlank()) return
        if (sgfSaved) return
        sgfSaved = true
        val name = "remote-${matchId.replace(Regex("[^A-Za-z0-9_-]"), "-")}-${System.currentTimeMillis()}"
        submit({ store.writeRaw("Saved", name, sgf) }) { result ->
            if (destroyed) return@submit
            val success = result.getOrNull().orEmpty().isNotEmpty()
            val label = resultText.ifBlank { "对局结束" }
            statusMessage = label + if (success) " · 已保存到棋谱库" else " · 存谱失败"
            if (success) Log.i(TAG, "sgf saved name=$name")
        }
    }

    /**
     * Always invalidates search callbacks and cancels the engine poll, but queues engine.pause
     * only if a search was active, so repeated calls cost little.
     */
    private fun stopActiveSearch() {
        val hadSearch = activeSearch != null
        activeSearch = null
        searchToken += 1
        queue.cancel(enginePollTask)
        enginePollTask = null
        if (hadSearch) submit({ engine.pause() }) { }
    }

    /**
     * A spec counts as current only if it is the same object as activeSearch, its token still
     * equals searchToken, and the session is neither destroyed nor terminal.
     */
    private fun isActive(spec: SearchSpec) =
        !destroyed && !terminal && activeSearch === spec && searchToken == spec.token

    /**
     * Ends the session once; later calls return early, so the first message stays shown. It
     * invalidates generations and searches, cancels both polls and pauses the engine if it was
     * started, but closes neither the engine nor the queue, which is left to destroy.
     */
    private fun fail(message: String) {
        if (destroyed || terminal) return
        terminal = true
        generation += 1
        searchToken += 1
        queue.cancel(roomPollTask)
        queue.cancel(enginePollTask)
        roomPollTask = null
        enginePollTask = null
        activeSearch = null
        statusMessage = message
        Log.e(TAG, message)
        if (engineTouched) submit({ engine.pause() }) { }
    }

    /**
     * Wraps the work in runCatching so exceptions reach reply as Result.failure; once destroyed,
     * the work is replaced by a failure and reply is skipped altogether.
     */
    private fun <T> submit(work: () -> T, reply: (Result<T>) -> Unit) {
        queue.submit({
            if (destroyed) Result.failure(IOException("session destroyed")) else runCatching(work)
        }) { result -> if (!destroyed) reply(result) }
    }

    /**
     * One blocking JSON call: caching and redirects are off, a bearer token is added when given,
     * and any body is sent as UTF-8 with a fixed length. A non-2xx status becomes an HttpException
     * built from the error body, and a 2xx body must parse as a JSON object.
     */
    private fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        token: String? = null,
    ): JSONObject {
        val connection = URL(endpoint + path).openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = method
            connection.connectTimeout = HTTP_TIMEOUT_MS
            connection.readTimeout = HTTP_TIMEOUT_MS
            connection.useCaches = false
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            if (!token.isNullOrBlank()) {
                connection.setRequestProperty("Authorization", "Bearer $token")
            }
            if (body != null) {
                val bytes = body.toString().toByteArray(Charsets.UTF_8)
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setFixedLengthStreamingMode(bytes.size)
                DataOutputStream(connection.outputStream).use { it.write(bytes) }
            }
            val status = connection.responseCode
            // Error bodies come from errorStream, which can be null; the text is then empty and
            // httpError falls back to the bare status.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.let { input -> BufferedReader(InputStreamReader(input, Charsets.UTF_8)).use { it.readText() } }.orEmpty()
            if (status !in 200..299) throw httpError(status, text)
            JSONObject(text)
        } finally {
            // Runs on success, on an HTTP error and on an exception alike.
            connection.disconnect()
        }
    }

    /**
     * An error object with code c and message m gives 'HTTP 409 c：m'. Without a message, or when
     * the body is not JSON, the result is just 'HTTP 409'.
     */
    private fun httpError(status: Int, text: String): HttpException {
        val message = try {
            val error = JSONObject(text).optJSONObject("error")
            val code = error?.optString("code").orEmpty()
            val detail = error?.optString("message").orEmpty()
            if (detail.isEmpty()) "HTTP $status" else "HTTP $status${if (code.isNotEmpty()) " $code" else ""}：$detail"
        } catch (e: Exception) {
            "HTTP $status"
        }
        return HttpException(status, message)
    }

    // Replays the authoritative move history and checks it against the reported board, ko and side to move.
    private fun parseRoom(root: JSONObject): RoomState {
        val moveArray = root.getJSONArray("moves")
        val boardArray = root.getJSONArray("board")
        // The board must list all SIZE points, and each one is compared below with the replayed
        // stones.
        if (boardArray.length() != SIZE) throw IllegalStateException("协调器棋盘长度无效")
        val moves = ArrayList<Move>(moveArray.length())
        var stones = emptyBoard()
        // The replay starts with black on an empty board, matching the firstPlayer of 1 set in
        // matchPosition.
        var expectedColor = 1
        var koX = -1
        var koY = -1
        var lastX = -1
        var lastY = -1
        for (index in 0 until moveArray.length()) {
            val item = moveArray.getJSONObject(index)
            val actual = colorOf(item.getString("color"))
            // Colors must alternate strictly, starting with black; two black moves in a row reject
            // the whole snapshot.
            if (actual != expectedColor) throw IllegalStateException("权威走子颜色不交替")
            val pass = item.getBoolean("pass")
            val move = if (pass) Move(-1, -1, true) else Move(item.getInt("x"), item.getInt("y"), false)
            // A pass clears both the ko point and the last-move marker.
            if (pass) {
                koX = -1
                koY = -1
                lastX = -1
                lastY = -1
            } else {
                // playMove checks legality against the current ko point; an illegal move
                // invalidates the whole snapshot instead of being skipped.
                val played = playMove(stones, move.x, move.y, actual, koX, koY)
                if (!played.ok) throw IllegalStateException("权威走子无法回放：${played.reason}")
                stones = played.nextStones
                koX = played.nextKoX
                koY = played.nextKoY
                lastX = move.x
                lastY = move.y
            }
            moves += move
            expectedColor = opposite(expectedColor)
        }

        // Any point that differs from the replay rejects the snapshot, so the stones published are
        // exactly the replayed array.
        for (index in stones.indices) {
            if (stones[index] != boardArray.getInt(index)) {
                throw IllegalStateException("权威棋盘与走子历史不一致")
            }
        }
        // A missing ko object, or one without x or y, counts as -1, meaning there is no ko.
        val koObject = root.optJSONObject("ko")
        val reportedKoX = koObject?.optInt("x", -1) ?: -1
        val reportedKoY = koObject?.optInt("y", -1) ?: -1
        if (reportedKoX != koX || reportedKoY != koY) {
            throw IllegalStateException("权威劫状态与走子历史不一致")
        }
        // After n moves the side to move must be black for even n and white for odd n; for
        // example, three moves mean white is next.
        val nextPlayer = colorOf(root.getString("next_player"))
        if (nextPlayer != expectedColor) {
            throw IllegalStateException("权威行棋方与走子历史不一致")
        }
        // This position is what a move or score search is started from.
        val position = matchPosition(moves)
        // Telemetry, players, result and error are optional; when a part is missing, the fields
        // fall back to 0, 等待加入, empty text or a null SGF instead of failing.
        val telemetry = root.optJSONObject("telemetry")
        val players = root.optJSONObject("players")
        val result = root.optJSONObject("result")
        val error = root.optJSONObject("error")
        return RoomState(
            state = root.getString("state"),
            revision = root.getInt("revision"),
            refereeColor = root.getString("referee_color"),
            nextPlayer = nextPlayer,
            stones = stones,
            position = position,
            moves = moves,
            lastX = lastX,
            lastY = lastY,
            turnDeadlineMs = root.optionalLong("turn_deadline_ms"),
            scoreDeadlineMs = root.optionalLong("score_deadline_ms"),
            blackRate = telemetry?.optJSONObject("black")?.optDouble("positions_per_second", 0.0)?.takeIf { it.isFinite() } ?: 0.0,
            whiteRate = telemetry?.optJSONObject("white")?.optDouble("positions_per_second", 0.0)?.takeIf { it.isFinite() } ?: 0.0,
            blackName = players?.optJSONObject("black")?.optString("label").orEmpty().ifBlank { "等待加入" },
            whiteName = players?.optJSONObject("white")?.optString("label").orEmpty().ifBlank { "等待加入" },
            blackMoves = telemetry?.optJSONObject("black")?.optInt("moves") ?: 0,
            whiteMoves = telemetry?.optJSONObject("white")?.optInt("moves") ?: 0,
            resultText = resultText(result),
            sgf = if (root.isNull("sgf")) null else root.optString("sgf").takeIf { it.isNotBlank() },
            errorText = error?.optString("message").orEmpty(),
        )
    }

    /**
     * Every search position, including the warm-up, uses black first, komi 6.5 and Japanese rules;
     * toMutableList copies the moves, so the caller's list is not shared.
     */
    private fun matchPosition(moves: List<Move>): SgfPosition {
        return SgfPosition().also { position ->
            position.firstPlayer = 1
            position.komi = MATCH_KOMI
            position.rules = "Japanese"
            position.moves = moves.toMutableList()
        }
    }

    private fun normalizeBaseUrl(raw: String): String {
        val uri = URI(raw)
        if (!uri.isAbsolute || uri.host == null || uri.userInfo != null || uri.query != null || uri.fragment != null) {
            throw IllegalStateException("base_url 无效")
        }
        if (!uri.scheme.equals("https", true) && !uri.scheme.equals("http", true)) {
            throw IllegalStateException("base_url 必须使用 HTTP(S)")
        }
        if (uri.scheme.equals("http", true) && uri.host != "127.0.0.1" && uri.host != "10.0.2.2") {
            throw IllegalStateException("明文 HTTP 仅允许 127.0.0.1 或 10.0.2.2")
        }
        return raw.trimEnd('/')
    }

    /**
     * Maps aliases, ignoring case, onto the four backend names passed to the engine; a blank value
     * selects cpu, and anything unrecognised is an error.
     */
    private fun normalizeBackend(raw: String): String = when (raw.lowercase(Locale.US)) {
        "", "cpu", "eigen", "android-eigen" -> "cpu"
        "gpu", "opencl", "android-opencl" -> "gpu"
        "npu-fp16", "android-qnn-fp16", "qnn-fp16" -> "npu-fp16"
        "npu-int8", "android-qnn-int8", "qnn-int8" -> "npu-int8"
        else -> throw IllegalArgumentException("未知后端：$raw")
    }

    /**
     * Reverse mapping to the ids sent as backend_id; any other name becomes android-<name>.
     */
    private fun backendIdOf(backend: String): String = when (backend) {
        "cpu" -> "android-eigen"
        "gpu" -> "android-opencl"
        "npu-fp16" -> "android-qnn-fp16"
        "npu-int8" -> "android-qnn-int8"
        else -> "android-$backend"
    }

    /**
     * Takes the first match of b plus digits, or tf3, ignoring case, and lowercases it, so
     * net-B18c384 gives b18; with no match the id is unknown.
     */
    private fun modelIdOf(modelName: String): String =
        Regex("(?i)(b\\d+|tf3)").find(modelName)?.value?.lowercase(Locale.US) ?: "unknown"

    /**
     * 1 and 2 are the stone values used for the replayed board and for nextPlayer; any other text
     * is rejected.
     */
    private fun colorOf(raw: String): Int = when (raw) {
        "black" -> 1
        "white" -> 2
        else -> throw IllegalArgumentException("无效颜色")
    }

    /**
     * In org.json, isNull is true both for a missing key and for an explicit null, so either case
     * yields null.
     */
    private fun JSONObject.optionalLong(name: String): Long? =
        if (isNull(name)) null else getLong(name)

    /**
     * Formats the winner with a one-decimal margin, so black winning by 3.5 gives 黑胜 3.5 目 and a
     * missing margin shows 0.0. A draw leaves out the margin, and an unknown winner gives 对局结束.
     */
    private fun resultText(result: JSONObject?): String {
        if (result == null) return ""
        val winner = when (result.optString("winner")) {
            "black" -> "黑胜"
            "white" -> "白胜"
            "draw" -> "和棋"
            else -> return "对局结束"
        }
        if (winner == "和棋") return winner
        val margin = result.optDouble("margin", 0.0)
        return "$winner ${String.format(Locale.US, "%.1f", margin)} 目"
    }

    /**
     * Half the remaining time, clamped between 5 ms and MAX_SUBMIT_MARGIN_MS, or 0 once the
     * deadline has passed: 10 ms left gives 5 ms, and 3 s left gives 1.5 s.
     */
    private fun submitMargin(deadlineMs: Long): Long {
        val remaining = deadlineMs - System.currentTimeMillis()
        if (remaining <= 0L) return 0L
        return (remaining / 2L).coerceAtLeast(5L).coerceAtMost(MAX_SUBMIT_MARGIN_MS)
    }

    /**
     * Rejects NaN and infinities before they reach the JSON body.
     */
    private fun finite(value: Double): Double {
        if (!value.isFinite()) throw IllegalStateException("遥测数值无效")
        return value
    }

    /**
     * Carries the status so the post and poll replies can branch on it; being an IOException, it
     * is also an ordinary failure for runCatching.
     */
    private data class HttpException(val status: Int, override val message: String) : IOException(message)
    private data class Joined(val color: String, val playerToken: String, val state: RoomState)
    private data class MoveDecision(val x: Int, val y: Int, val pass: Boolean)
    /**
     * startedAt is the elapsedRealtime just before engine.beginSearch; problem is filled only when
     * the start failed.
     */
    private data class BeginResult(val started: Boolean, val startedAt: Long, val problem: String)
    private data class EngineConfig(
        val backend: String,
        val modelName: String,
        val modelId: String,
        val backendId: String,
    )
    /**
     * Values telemetryJson sends; blackWinRate and blackLead are null when the candidate gave
     * none.
     */
    private data class Telemetry(
        val modelId: String,
        val backendId: String,
        val platform: String,
        val deviceModel: String,
        val osVersion: String,
        val wallSeconds: Double,
        val positions: Int,
        val visits: Int,
        val measuredRate: Double,
        val blackWinRate: Double?,
        val blackLead: Double?,
    )

    /**
     * A snapshot that has passed parseRoom's replay checks; stones, position and moves all come
     * from the replay, not from the raw board array.
     */
    private data class RoomState(
        val state: String,
        val revision: Int,
        val refereeColor: String,
        val nextPlayer: Int,
        val stones: IntArray,
        val position: SgfPosition,
        val moves: List<Move>,
        val lastX: Int,
        val lastY: Int,
        val turnDeadlineMs: Long?,
        val scoreDeadlineMs: Long?,
        val blackRate: Double,
        val whiteRate: Double,
        val blackName: String,
        val whiteName: String,
        val blackMoves: Int,
        val whiteMoves: Int,
        val resultText: String,
        val sgf: String?,
        val errorText: String,
    )
    /**
     * The defaults are evaluated when the reading is built inside the queued work, so wallNowMs is
     * the time of the poll; warm-up readings keep elapsedSeconds at 0.
     */
    private data class EngineReading(
        val analysis: Analysis,
        val rate: Double,
        val wallNowMs: Long = System.currentTimeMillis(),
        val elapsedSeconds: Double = 0.0,
    )

    /**
     * Identifies one search: token and revision tie replies to it, stopAtMs ends its polling, and
     * startedAt is filled in once the engine confirms the start.
     */
    private data class SearchSpec(
        val token: Int,
        val kind: String,
        val revision: Int,
        val position: SgfPosition,
        val deadlineMs: Long,
        val stopAtMs: Long,
        var startedAt: Long = 0L,
    )

    /**
     * SIZE is 19 × 19 points; ENGINE_POLL_MS is both the warm-up poll interval and the cap on
     * search polls, and ROOM_POLL_MS is the delay between room polls.
     */
    private companion object {
        const val TAG = "LuminGoRemoteMatch"
        const val SIZE = 361
        const val WARM_TIMEOUT_MS = 60_000L
        const val ENGINE_POLL_MS = 200L
        const val ROOM_POLL_MS = 200L
    }
}
