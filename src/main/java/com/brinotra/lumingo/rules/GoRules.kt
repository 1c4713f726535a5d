/*
 * Implements 19x19 Go rules on a flat row-major IntArray where 0 is empty, 1 black and 2 white:
 * move legality with captures, suicide and single-stone ko, replay of move lists, and end-of-game
 * scoring. playMove is the core step, and isLegal, legalMoves and replayMoves all go through it.
 * replayMoves passes the ko point and side to move from each PlayResult into the next call, so ko
 * state lives only in the caller's arguments. groupOf and libertiesOf do the 4-neighbour flood
 * fill and liberty count behind capture and suicide, while scoreBoard uses regionAt to assign
 * empty regions. selfTest runs scripted positions against these functions.
 */
package com.brinotra.lumingo.rules

import com.brinotra.lumingo.js.numberToString
import com.brinotra.lumingo.model.Move
import com.brinotra.lumingo.model.inBounds
import com.brinotra.lumingo.model.opposite

/**
 * Reason texts stored in PlayResult.reason by reject; the self-tests compare them by exact string,
 * so editing one means editing nothing else, but they must stay distinct.
 */
const val REASON_OCCUPIED = "该位置已有棋子。"
const val REASON_BOUNDS = "棋盘外不能落子。"
const val REASON_KO = "此处会立即打劫还原。"
const val REASON_SUICIDE = "这里是禁入点。"
/**
 * Winner labels returned by scoreBoard; a score of exactly zero after komi yields WINNER_DRAW.
 */
const val WINNER_BLACK = "黑"
const val WINNER_WHITE = "白"
const val WINNER_DRAW = "和"

// 19 路棋盘的交叉点总数
private const val SQUARES = 19 * 19

// 四方向偏移：左、右、上、下
private val DX = intArrayOf(-1, 1, 0, 0)
private val DY = intArrayOf(0, 0, -1, 1)

/**
 * Always returns an array of exactly SQUARES entries: a shorter input is padded with zeros (empty
 * points), and a longer one is cut off at SQUARES, so later indexing by indexAt never overruns.
 */
private fun copyBoard(stones: IntArray): IntArray {
    val next = IntArray(SQUARES)
    for (i in 0 until minOf(stones.size, SQUARES)) next[i] = stones[i]
    return next
}

/**
 * Every call allocates a fresh all-zero array, so callers may write into it freely.
 */
fun emptyBoard(): IntArray = IntArray(SQUARES)

/** 从空盘回放一串着法得到局面 */
fun boardFromMoves(moves: List<Move>, nextPlayerAtStart: Int): IntArray {
    // Starts from a fresh empty board, so the returned array is never shared with the caller.
    return replayMoves(emptyBoard(), moves, nextPlayerAtStart)
}

/**
 * 从初始摆子(setup)开局，再回放后续着数。
 */
fun boardFromSetupAndMoves(setup: IntArray, moves: List<Move>, nextPlayerAtStart: Int): IntArray {
    // 对初始摆子拷贝一份，避免外部引用被修改
    return replayMoves(setup.copyOf(), moves, nextPlayerAtStart)
}

/**
 * 回放 moves，返回结果盘面。遇到非法着法即停下不再继续；pass 会清除劫点。
 */
fun replayMoves(stones: IntArray, moves: List<Move>, nextPlayerAtStart: Int): IntArray {
    // No copy is made here: with an empty move list, or an illegal first move, the caller's own
    // array is returned. The two builders above hand in a fresh or copied board for this reason.
    var working = stones
    var color = nextPlayerAtStart
    // The ko point starts unset (-1,-1), so a ko that existed in a setup position is not carried
    // into the replay.
    var koX = -1
    var koY = -1
    for (m in moves) {
        // A pass only hands the turn over and clears ko; it never reaches playMove, so its x and y
        // are ignored.
        if (m.pass) {
            color = opposite(color)
            koX = -1; koY = -1
            continue
        }
        val result = playMove(working, m.x, m.y, color, koX, koY)
        // Stops at the first illegal move and drops every later move, even legal ones; the prefix
        // already played is kept.
        if (!result.ok) break
        working = result.nextStones
        koX = result.nextKoX
        koY = result.nextKoY
        color = result.nextColor
    }
    return working
}

/** 找到 (x,y) 所属的同色连通块（4-邻接）。 */
fun groupOf(stones: IntArray, x: Int, y: Int): IntArray {
    if (!inBounds(x, y)) return IntArray(0)
    val start = indexAt(x, y)
    // The size check lets a board shorter than SQUARES be read without an out-of-range index at
    // the start point.
    val color = if (start < stones.size) stones[start] else 0
    if (color == 0) return IntArray(0)
    // 保留访问顺序：ArrayList 记录顺序，HashSet 判重
    val visited = HashSet<Int>()
    val order = ArrayList<Int>()
    visited.add(start)
    order.add(start)
    // Breadth-first queue: head walks forward through order, so each point is expanded once and
    // the returned array lists the start point first.
    var head = 0
    while (head < order.size) {
        val cur = order[head]
        head++
        val cx = cur % 19
        val cy = cur / 19
        for (d in DX.indices) {
            val nx = cx + DX[d]
            val ny = cy + DY[d]
            if (!inBounds(nx, ny)) continue
            val ni = indexAt(nx, ny)
            if (!visited.contains(ni) && stones[ni] == color) {
                visited.add(ni)
                order.add(ni)
            }
        }
    }
    return order.toIntArray()
}

/** 计算一组棋子的不重复气数。 */
fun libertiesOf(stones: IntArray, group: IntArray): Int {
    // A set is needed because stones in one chain often share a liberty. For the chain
    // (5,5),(6,5),(6,6), the point (5,6) touches two of its stones but counts once, giving 7
    // liberties.
    val seen = HashSet<Int>()
    for (idx in group) {
        val cx = idx % 19
        val cy = idx / 19
        for (d in DX.indices) {
            val nx = cx + DX[d]
            val ny = cy + DY[d]
            if (!inBounds(nx, ny)) continue
            val ni = indexAt(nx, ny)
            if (stones[ni] == 0) seen.add(ni)
        }
    }
    return seen.size
}

/**
 * 在空点 (x,y) 落 color 色，按规则结算提子、自杀、劫。
 * 不修改入参 stones，产出 nextStones 拷贝。
 * captured 内的索引顺序由 BFS 访问顺序决定。
 */
fun playMove(stones: IntArray, x: Int, y: Int, color: Int, koX: Int, koY: Int): PlayResult {
    // Every rejection returns an untouched copy of the input, no captures, and the same ko point
    // and colour, so a caller can keep using the result as if nothing was played.
    fun reject(reason: String) =
        PlayResult(false, reason, IntArray(0), copyBoard(stones), koX, koY, color)

    // The bounds check must come before indexAt, because an off-board coordinate could map to a
    // wrong or out-of-range index.
    if (!inBounds(x, y)) return reject(REASON_BOUNDS)
    val idx = indexAt(x, y)
    if (stones[idx] != 0) return reject(REASON_OCCUPIED)
    // Checked after occupancy, so a filled ko point reports REASON_OCCUPIED; the ko point is only
    // ever an empty point left by a capture.
    if (x == koX && y == koY) return reject(REASON_KO)

    val other = opposite(color)
    val next = copyBoard(stones)
    next[idx] = color

    // 提对方气数归 0 的连通块（按 BFS 访问顺序展开）
    val captured = ArrayList<Int>()
    // If one enemy group touches the new stone on two sides, its stones are already zeroed on the
    // second visit, so next[ni] != other skips it and nothing is captured twice.
    for (d in DX.indices) {
        val nx = x + DX[d]
        val ny = y + DY[d]
        if (!inBounds(nx, ny)) continue
        val ni = indexAt(nx, ny)
        if (next[ni] != other) continue
        val group = groupOf(next, nx, ny)
        // Liberties are counted on next, which already holds the new stone, so filling a group's
        // last liberty brings it to zero.
        if (libertiesOf(next, group) <= 0) {
            for (cidx in group) {
                next[cidx] = 0
                captured.add(cidx)
            }
        }
    }

    // 自杀判定：落完且提子之后，自身气数仍为 0
    val ownGroup = groupOf(next, x, y)
    val ownLiberties = libertiesOf(next, ownGroup)
    if (ownLiberties == 0) return reject(REASON_SUICIDE)

    // 劫：恰好提 1 子、自身块只剩 1 子且气数 1 → 单子回提，可能成立
    val newKoX: Int
    val newKoY: Int
    // All three conditions must hold. In the snapback test one stone is taken, but the capturing
    // stone joins a 2-stone chain, so no ko is set. In the centre-capture test the lone capturer
    // keeps 4 liberties, so no ko is set either.
    if (captured.size == 1 && ownGroup.size == 1 && ownLiberties == 1) {
        // The ko point is the single captured stone's square, the only place an immediate
        // recapture would restore the previous position.
        newKoX = captured[0] % 19
        newKoY = captured[0] / 19
    } else {
        newKoX = -1
        newKoY = -1
    }

    return PlayResult(
        ok = true,
        reason = "",
        captured = captured.toIntArray(),
        nextStones = next,
        nextKoX = newKoX,
        nextKoY = newKoY,
        nextColor = opposite(color)
    )
}

/**
 * Runs a full playMove, including a board copy, so this check costs as much as playing the move.
 */
fun isLegal(stones: IntArray, x: Int, y: Int, color: Int, koX: Int, koY: Int): Boolean =
    playMove(stones, x, y, color, koX, koY).ok

/** 返回所有合法落子点索引（行优先顺序）。 */
fun legalMoves(stones: IntArray, color: Int, koX: Int, koY: Int): IntArray {
    val out = ArrayList<Int>()
    var idx = 0
    // Visits all 361 points in row-major order, so an empty board with no ko returns every index
    // from 0 to 360.
    while (idx < SQUARES) {
        val x = idx % 19
        val y = idx / 19
        if (isLegal(stones, x, y, color, koX, koY)) out.add(idx)
        idx++
    }
    return out.toIntArray()
}

/** 从空点 start 洪水扩张，收集同一空区并判定它接触的颜色。seen 中 1 表示已访问。 */
private fun regionAt(stones: IntArray, start: Int, seen: IntArray): Region {
    // seen is shared across calls from scoreBoard, so every empty point joins exactly one region.
    val region = Region()
    val queue = ArrayList<Int>()
    queue.add(start)
    seen[start] = 1
    var head = 0
    while (head < queue.size) {
        val cur = queue[head]
        head++
        region.points.add(cur)
        val cx = cur % 19
        val cy = cur / 19
        for (d in DX.indices) {
            val nx = cx + DX[d]
            val ny = cy + DY[d]
            if (!inBounds(nx, ny)) continue
            val ni = indexAt(nx, ny)
            val c = stones[ni]
            // Stones are recorded as touching colours but never queued, so the fill stays inside
            // the empty area bounded by stones and the board edge.
            if (c == 1) { region.touchesBlack = true; continue }
            if (c == 2) { region.touchesWhite = true; continue }
            if (seen[ni] == 0) {
                seen[ni] = 1
                queue.add(ni)
            }
        }
    }
    return region
}

/** 规则形态归一化：Japanese 或含 japan/日本 → 地盘法，其余 → 数目法。 */
private fun usesTerritoryScoring(rules: String): Boolean {
    // The two exact names are checked first. Any other string is lowercased and searched, so
    // "Japan" or "日本规则" selects territory scoring and anything unmatched falls back to area
    // scoring.
    if (rules == "Japanese") return true
    if (rules == "Chinese") return false
    // 兼容自由字符串（如 "日本规则" 或 "Japan"）：包含 "japan" 或 "日本" 即按地盘法
    val lower = rules.lowercase()
    return lower.contains("japan") || lower.contains("日本")
}

fun scoreBoard(stones: IntArray, komi: Double, rules: String): ScoreResult {
    val territoryScoring = usesTerritoryScoring(rules)
    var stoneBlack = 0
    var stoneWhite = 0
    for (i in 0 until SQUARES) {
        val c = stones[i]
        if (c == 1) stoneBlack++ else if (c == 2) stoneWhite++
    }
    // A 1 in seen marks an empty point already assigned to a region, so the loop below starts one
    // flood fill per separate empty region.
    val seen = IntArray(SQUARES)
    var territoryBlack = 0
    var territoryWhite = 0
    var i = 0
    while (i < SQUARES) {
        if (stones[i] == 0 && seen[i] == 0) {
            val region = regionAt(stones, i, seen)
            // A region touching both colours, or neither (such as the whole empty board), counts
            // for nobody.
            if (region.touchesBlack && !region.touchesWhite) territoryBlack += region.points.size
            else if (region.touchesWhite && !region.touchesBlack) territoryWhite += region.points.size
        }
        i++
    }
    val areaBlack: Int
    val areaWhite: Int
    // Territory mode counts only surrounded empty points; area mode adds each side's stones on the
    // board.
    if (territoryScoring) {
        areaBlack = territoryBlack
        areaWhite = territoryWhite
    } else {
        areaBlack = stoneBlack + territoryBlack
        areaWhite = stoneWhite + territoryWhite
    }
    // Positive favours black. In the test position Japanese scoring gives 114 - 112 - 6.5 = -4.5,
    // so white wins.
    val score = areaBlack - areaWhite - komi
    val winner = when {
        score > 0 -> WINNER_BLACK
        score < 0 -> WINNER_WHITE
        else -> WINNER_DRAW
    }
    return ScoreResult(
        blackArea = areaBlack,
        whiteArea = areaWhite,
        territoryBlack = territoryBlack,
        territoryWhite = territoryWhite,
        score = score,
        winner = winner
    )
}

// ---------- selfTest ----------

/** 直接摆子（0 空，1 黑，2 白），不做规则检查。 */
private fun setStone(stones: IntArray, x: Int, y: Int, c: Int) { stones[indexAt(x, y)] = c }

/** 数值比较：按 double 值相等判定。 */
private fun expectNumber(fail: MutableList<String>, name: String, got: Number, want: Number) {
    // Compares as Double so an Int result matches a Double expectation, for example a score of 0.0
    // against 0.
    if (got.toDouble() != want.toDouble()) {
        fail.add("$name: expected ${numberToString(want.toDouble())}, got ${numberToString(got.toDouble())}")
    }
}

private fun expectText(fail: MutableList<String>, name: String, got: String, want: String) {
    if (got != want) fail.add("$name: expected '$want', got '$got'")
}

private fun expectLegal(fail: MutableList<String>, name: String, r: PlayResult, want: Boolean) {
    if (r.ok != want) {
        if (want) fail.add("$name: expected ok, got illegal (${r.reason})")
        else fail.add("$name: expected illegal, got ok")
    }
}

private fun expectPoint(fail: MutableList<String>, name: String, gotX: Int, gotY: Int, wantX: Int, wantY: Int) {
    if (gotX != wantX || gotY != wantY) fail.add("$name: expected $wantX,$wantY, got $gotX,$gotY")
}

/** 空局、基本气数、连通块与非法落子原因。 */
private fun testBasics(fail: MutableList<String>) {
    val s = emptyBoard()
    expectNumber(fail, "empty-board-size", s.size, SQUARES)
    // With no stones and no ko, all 361 points are legal.
    expectNumber(fail, "empty-board-legal-moves", legalMoves(s, 1, -1, -1).size, SQUARES)
    expectNumber(fail, "group-of-empty-point", groupOf(s, 3, 3).size, 0)

    // 角/边/中气：角 2，边 3，中 4
    val s2 = emptyBoard()
    setStone(s2, 0, 0, 1)
    setStone(s2, 9, 0, 1)
    setStone(s2, 9, 9, 1)
    expectNumber(fail, "corner-liberties", libertiesOf(s2, groupOf(s2, 0, 0)), 2)
    expectNumber(fail, "edge-liberties", libertiesOf(s2, groupOf(s2, 9, 0)), 3)
    expectNumber(fail, "centre-liberties", libertiesOf(s2, groupOf(s2, 9, 9)), 4)

    // 同色连通块识别 + 气数
    val s3 = emptyBoard()
    setStone(s3, 5, 5, 2)
    setStone(s3, 6, 5, 2)
    setStone(s3, 6, 6, 2)
    expectNumber(fail, "chain-size", groupOf(s3, 5, 5).size, 3)
    expectNumber(fail, "chain-liberties", libertiesOf(s3, groupOf(s3, 6, 6)), 7)
    // (5,6) is empty in s3, so groupOf returns an empty array.
    expectNumber(fail, "other-colour-group-of-adjacent", groupOf(s3, 5, 6).size, 0)

    // 非法落子原因：该位已有子 / 棋盘外
    val r = playMove(s3, 5, 5, 1, -1, -1)
    expectLegal(fail, "occupied-point", r, false)
    expectText(fail, "occupied-point-reason", r.reason, REASON_OCCUPIED)
    val r2 = playMove(s3, -1, 0, 1, -1, -1)
    expectLegal(fail, "off-board", r2, false)
    expectText(fail, "off-board-reason", r2.reason, REASON_BOUNDS)
}

/** playMove 不修改入参 stones。 */
private fun testImmutable(fail: MutableList<String>) {
    val base = emptyBoard()
    setStone(base, 3, 3, 2)
    // (3,4) is empty before the move; it must still read 0 afterwards, because the move wrote only
    // to a copy.
    val beforeBoard = base[indexAt(3, 4)]
    val r = playMove(base, 3, 4, 1, -1, -1)
    expectNumber(fail, "input-board-unmodified", base[indexAt(3, 4)], beforeBoard)
    expectNumber(fail, "input-group-unmodified", groupOf(base, 3, 3).size, 1)
    expectNumber(fail, "output-board-size", r.nextStones.size, SQUARES)
}

/** 边角提子：白在角、黑填空气、白子被提，检查 captured 与新局面。 */
private fun testEdgeCapture(fail: MutableList<String>) {
    // Black (1,0) and (0,1) take both liberties of the white corner stone at (0,0), whose index is
    // 0.
    val a = playMove(emptyBoard(), 1, 0, 1, -1, -1)
    val b = playMove(a.nextStones, 0, 0, 2, -1, -1)
    expectLegal(fail, "edge-setup-white", b, true)
    val c = playMove(b.nextStones, 0, 1, 1, -1, -1)
    expectLegal(fail, "edge-capture", c, true)
    expectNumber(fail, "edge-capture-count", c.captured.size, 1)
    expectNumber(fail, "edge-captured-index", c.captured[0], indexAt(0, 0))
    expectNumber(fail, "edge-captured-point-empty", c.nextStones[indexAt(0, 0)], 0)
    expectNumber(fail, "edge-white-stone-gone", groupOf(c.nextStones, 0, 0).size, 0)
}

/** 中腹四面包围提一子。 */
private fun testCentreCapture(fail: MutableList<String>) {
    var s = emptyBoard()
    s = playMove(s, 10, 10, 2, -1, -1).nextStones
    s = playMove(s, 9, 10, 1, -1, -1).nextStones
    s = playMove(s, 11, 10, 1, -1, -1).nextStones
    s = playMove(s, 10, 9, 1, -1, -1).nextStones
    // Black (10,11) fills white (10,10)'s last liberty. The lone capturer then has 4 liberties, so
    // no ko is recorded and the turn passes to colour 2.
    val r = playMove(s, 10, 11, 1, -1, -1)
    expectLegal(fail, "centre-capture", r, true)
    expectNumber(fail, "centre-capture-count", r.captured.size, 1)
    expectNumber(fail, "centre-captured-point-empty", r.nextStones[indexAt(10, 10)], 0)
    expectPoint(fail, "centre-no-ko", r.nextKoX, r.nextKoY, -1, -1)
    expectNumber(fail, "centre-next-colour", r.nextColor, 2)
}

/** 禁自杀。 */
private fun testSuicide(fail: MutableList<String>) {
    val s = emptyBoard()
    setStone(s, 1, 0, 2)
    setStone(s, 0, 1, 2)
    val r = playMove(s, 0, 0, 1, -1, -1)
    expectLegal(fail, "suicide-corner", r, false)
    expectText(fail, "suicide-reason", r.reason, REASON_SUICIDE)
    expectNumber(fail, "suicide-no-captures", r.captured.size, 0)

    val s2 = emptyBoard()
    setStone(s2, 9, 10, 2)
    setStone(s2, 11, 10, 2)
    setStone(s2, 10, 9, 2)
    setStone(s2, 10, 11, 2)
    expectLegal(fail, "suicide-centre", playMove(s2, 10, 10, 1, -1, -1), false)

    val s3 = emptyBoard()
    setStone(s3, 8, 8, 2); setStone(s3, 9, 8, 2); setStone(s3, 10, 8, 2)
    setStone(s3, 8, 9, 2); setStone(s3, 10, 9, 2)
    setStone(s3, 8, 10, 2); setStone(s3, 9, 10, 2); setStone(s3, 10, 10, 2)
    expectLegal(fail, "suicide-into-eye", playMove(s3, 9, 9, 1, -1, -1), false)
}

/** 先提对方获得气后不算自杀。 */
private fun testCaptureBeforeSuicide(fail: MutableList<String>) {
    val s = emptyBoard()
    setStone(s, 1, 0, 2); setStone(s, 0, 1, 2)
    setStone(s, 2, 0, 1); setStone(s, 1, 1, 1); setStone(s, 0, 2, 1)
    // Each white stone's only liberty is (0,0), so black's move there removes both and lands with
    // 2 liberties; 2 captures rule out ko.
    val r = playMove(s, 0, 0, 1, -1, -1)
    expectLegal(fail, "capture-before-suicide", r, true)
    expectNumber(fail, "capture-before-suicide-count", r.captured.size, 2)
    expectNumber(fail, "capture-before-suicide-cleared-1", r.nextStones[indexAt(1, 0)], 0)
    expectNumber(fail, "capture-before-suicide-cleared-2", r.nextStones[indexAt(0, 1)], 0)
    expectNumber(fail, "capture-before-suicide-own-liberties",
        libertiesOf(r.nextStones, groupOf(r.nextStones, 0, 0)), 2)
    expectPoint(fail, "two-stone-trade-no-ko", r.nextKoX, r.nextKoY, -1, -1)
}

/** 倒扑：提一子后被整块回提，不算劫。 */
private fun testSnapback(fail: MutableList<String>) {
    val s = emptyBoard()
    setStone(s, 0, 0, 2); setStone(s, 1, 1, 2); setStone(s, 2, 1, 2); setStone(s, 3, 0, 2)
    setStone(s, 0, 1, 1); setStone(s, 2, 0, 1)
    // Black (1,0) takes white (0,0) but joins black (2,0) into a 2-stone chain whose only liberty
    // is (0,0). White then replays (0,0) and captures both stones.
    val take = playMove(s, 1, 0, 1, -1, -1)
    expectLegal(fail, "snapback-take", take, true)
    expectNumber(fail, "snapback-take-count", take.captured.size, 1)
    expectNumber(fail, "snapback-group-size", groupOf(take.nextStones, 1, 0).size, 2)
    expectNumber(fail, "snapback-in-atari", libertiesOf(take.nextStones, groupOf(take.nextStones, 1, 0)), 1)
    expectPoint(fail, "snapback-not-ko", take.nextKoX, take.nextKoY, -1, -1)
    val back = playMove(take.nextStones, 0, 0, 2, take.nextKoX, take.nextKoY)
    expectLegal(fail, "snapback-retake", back, true)
    expectNumber(fail, "snapback-retake-count", back.captured.size, 2)
    expectNumber(fail, "snapback-retake-cleared-1", back.nextStones[indexAt(1, 0)], 0)
    expectNumber(fail, "snapback-retake-cleared-2", back.nextStones[indexAt(2, 0)], 0)
}

/** 劫：提劫后立即回提被拒，其他点仍合法。 */
private fun testKo(fail: MutableList<String>) {
    var s = emptyBoard()
    s = playMove(s, 8, 10, 1, -1, -1).nextStones
    s = playMove(s, 9, 9, 1, -1, -1).nextStones
    s = playMove(s, 9, 11, 1, -1, -1).nextStones
    s = playMove(s, 10, 9, 2, -1, -1).nextStones
    s = playMove(s, 11, 10, 2, -1, -1).nextStones
    s = playMove(s, 10, 11, 2, -1, -1).nextStones
    val setup = playMove(s, 9, 10, 2, -1, -1)
    expectLegal(fail, "ko-setup-white", setup, true)
    // Black (10,10) captures the lone white stone at (9,10) and is left alone with that single
    // liberty, so (9,10) becomes the ko point.
    val take = playMove(setup.nextStones, 10, 10, 1, -1, -1)
    expectLegal(fail, "ko-take", take, true)
    expectNumber(fail, "ko-capture-count", take.captured.size, 1)
    expectPoint(fail, "ko-point", take.nextKoX, take.nextKoY, 9, 10)
    val retake = playMove(take.nextStones, 9, 10, 2, take.nextKoX, take.nextKoY)
    expectLegal(fail, "ko-retake", retake, false)
    expectText(fail, "ko-retake-reason", retake.reason, REASON_KO)
    // Passing -1,-1 instead of the recorded ko point makes the same recapture legal, showing the
    // ko rule depends only on what the caller passes in.
    val retakeWrongKo = playMove(take.nextStones, 9, 10, 2, -1, -1)
    expectLegal(fail, "ko-retake-without-record", retakeWrongKo, true)
    expectLegal(fail, "ko-other-point-legal",
        playMove(take.nextStones, 0, 18, 2, take.nextKoX, take.nextKoY), true)
    val moves = legalMoves(take.nextStones, 2, take.nextKoX, take.nextKoY)
    expectNumber(fail, "ko-legal-moves-exclude-ko", moves.indexOf(indexAt(9, 10)), -1)
}

/** boardFromMoves 回放 + pass + 非法着法停止。 */
private fun testBoardFromMoves(fail: MutableList<String>) {
    // Black (3,3), white (3,4), two passes that return the turn to black, then black (4,4).
    val m: List<Move> = listOf(Move(3, 3, false), Move(3, 4, false), Move(-1, -1, true), Move(-1, -1, true), Move(4, 4, false))
    val board = boardFromMoves(m, 1)
    expectNumber(fail, "replay-black-stone", board[indexAt(3, 3)], 1)
    expectNumber(fail, "replay-white-stone", board[indexAt(3, 4)], 2)
    expectNumber(fail, "replay-after-passes", board[indexAt(4, 4)], 1)
    expectNumber(fail, "replay-size", board.size, SQUARES)
    // The second (2,2) is occupied, so replay stops and (16,16) is never placed.
    val clash: List<Move> = listOf(Move(2, 2, false), Move(2, 2, false), Move(16, 16, false))
    val nope = boardFromMoves(clash, 1)
    expectNumber(fail, "replay-stops-at-illegal", nope[indexAt(16, 16)], 0)
    expectNumber(fail, "replay-keeps-prefix", nope[indexAt(2, 2)], 1)
    // 劫：最后一手立即回提被拒，回放在此停下
    val ko: List<Move> = listOf(
        Move(8, 10, false), Move(10, 9, false), Move(9, 9, false),
        Move(11, 10, false), Move(9, 11, false), Move(10, 11, false),
        Move(-1, -1, true),
        Move(9, 10, false), Move(10, 10, false),
        Move(9, 10, false)
    )
    // The pass makes white play (9,10); black (10,10) then captures it and sets the ko, so white's
    // final (9,10) is rejected and replay ends.
    val koBoard = boardFromMoves(ko, 1)
    expectNumber(fail, "replay-ko-respected", koBoard[indexAt(9, 10)], 0)
    expectNumber(fail, "replay-ko-taken-stone", koBoard[indexAt(10, 10)], 1)
}

/** 已知局面的领地/数目法切换 + 空局。 */
private fun testScoring(fail: MutableList<String>) {
    val s = emptyBoard()
    // Black column x=6 and white column x=12. Black's territory is columns 0 to 5, 6×19 = 114.
    // White's is columns 13 to 18 minus its two extra stones, 114 - 2 = 112. Columns 7 to 11 touch
    // both colours. Area is 19+114 = 133 for black and 21+112 = 133 for white.
    for (i in 0 until 19) {
        setStone(s, 6, i, 1)
        setStone(s, 12, i, 2)
    }
    setStone(s, 15, 15, 2)
    setStone(s, 16, 15, 2)

    val cn = scoreBoard(s, 0.0, "Chinese")
    expectNumber(fail, "chinese-territory-black", cn.territoryBlack, 114)
    expectNumber(fail, "chinese-territory-white", cn.territoryWhite, 112)
    expectNumber(fail, "chinese-area-black", cn.blackArea, 133)
    expectNumber(fail, "chinese-area-white", cn.whiteArea, 133)
    expectNumber(fail, "chinese-score", cn.score, 0)
    expectText(fail, "chinese-winner", cn.winner, WINNER_DRAW)

    val jp = scoreBoard(s, 0.0, "Japanese")
    expectNumber(fail, "japanese-area-black", jp.blackArea, 114)
    expectNumber(fail, "japanese-area-white", jp.whiteArea, 112)
    expectNumber(fail, "japanese-score", jp.score, 2)
    expectText(fail, "japanese-winner", jp.winner, WINNER_BLACK)

    val jp2 = scoreBoard(s, 6.5, "Japanese")
    expectNumber(fail, "japanese-komi-score", jp2.score, -4.5)
    expectText(fail, "japanese-komi-winner", jp2.winner, WINNER_WHITE)

    val empty = scoreBoard(emptyBoard(), 0.5, "Chinese")
    expectNumber(fail, "empty-board-black", empty.blackArea, 0)
    expectNumber(fail, "empty-board-white", empty.whiteArea, 0)
    expectNumber(fail, "empty-board-score", empty.score, -0.5)
    expectText(fail, "empty-board-winner", empty.winner, WINNER_WHITE)

    val stone = emptyBoard()
    setStone(stone, 0, 0, 1)
    setStone(stone, 18, 18, 2)
    // Both stones border the same single empty region, which touches both colours, so neither side
    // gets territory and each area is just its one stone.
    val ss = scoreBoard(stone, 0.0, "Chinese")
    expectNumber(fail, "solo-stone-area-black", ss.blackArea, 1)
    expectNumber(fail, "solo-stone-area-white", ss.whiteArea, 1)
    expectNumber(fail, "solo-stone-territory", ss.territoryBlack, 0)
    expectNumber(fail, "solo-stone-japanese-score", scoreBoard(stone, 0.0, "Japanese").score, 0)
}

/** 跑全部规则自测，返回失败消息列表。 */
fun selfTest(): List<String> {
    // Each test appends to this shared list; an empty result means every check passed.
    val failures = ArrayList<String>()
    testBasics(failures)
    testImmutable(failures)
    testEdgeCapture(failures)
    testCentreCapture(failures)
    testSuicide(failures)
    testCaptureBeforeSuicide(failures)
    testSnapback(failures)
    testKo(failures)
    testBoardFromMoves(failures)
    testScoring(failures)
    return failures
}

/** 坐标 (x,y) 转为行优先的一维索引。 */
private fun indexAt(x: Int, y: Int): Int = y * 19 + x
