/*
 * Coordinate helpers for the 19×19 board, plus conversions of a candidate's white-side values into
 * a given side's view; colour 1 is black and 2 is white throughout.
 */
package com.brinotra.lumingo.model

import java.util.Locale

/** 棋盘列字母（跳过 I），与 GoBoard 的坐标一致。 */
private const val COLUMNS = "ABCDEFGHJKLMNOPQRST"

/**
 * Both axes run 0..18 inclusive, so -1, the value used for a pass, is out of bounds.
 */
fun inBounds(x: Int, y: Int): Boolean = x in 0..18 && y in 0..18

/** 1 黑 ↔ 2 白。 */
fun opposite(color: Int): Int = if (color == 1) 2 else 1

/** SGF 坐标：(3, 3) → "dd"。 */
fun sgfCoord(x: Int, y: Int): String = "${'a' + x}${'a' + y}"

/** 显示坐标：(3, 3) → "D16"，行号自下而上。 */
fun pointLabel(x: Int, y: Int): String = "${COLUMNS[x]}${19 - y}"

/** 引擎坐标（与 [pointLabel] 同格式，"pass" 为停一手）；无法解析时也返回停一手。 */
fun parseEnginePoint(text: String): Move {
    // Trimming and uppercasing let " d16 " parse the same as "D16".
    val t = text.trim().uppercase(Locale.US)
    if (t.length < 2) return Move(-1, -1, true)
    val x = COLUMNS.indexOf(t[0])
    // Everything after the first letter must be an integer, so "PASS" falls out here as a pass
    // even though P is a column letter.
    val row = t.substring(1).toIntOrNull() ?: return Move(-1, -1, true)
    // Row 19 is the top line, so "D16" gives y 3 and "D20" gives y -1, which inBounds rejects; a
    // letter outside COLUMNS, such as I, gives x -1.
    val y = 19 - row
    return if (x >= 0 && inBounds(x, y)) Move(x, y) else Move(-1, -1, true)
}

/** 开头的整数（可带符号），如 "3 stones" → 3；没有数字时为 null。 */
fun leadingInt(text: String): Int? = Regex("^\\s*[+-]?\\d+").find(text)?.value?.trim()?.toIntOrNull()

/** 访问数的简写：1500 → "1.5k"，2300000 → "2.3M"。 */
fun compactVisits(visits: Int): String = when {
    visits >= 1_000_000 -> String.format(Locale.US, "%.1fM", visits / 1_000_000.0)
    visits >= 1_000 -> String.format(Locale.US, "%.1fk", visits / 1_000.0)
    else -> visits.toString()
}

/** 候选点的黑方胜率（0..1）；winLoss 为白方视角。 */
fun candidateBlackWinRate(candidate: Candidate): Double = (1.0 - candidate.winLoss) / 2.0

/** [color] 方（1 黑 / 2 白）的胜率。 */
fun candidateWinRateFor(candidate: Candidate, color: Int): Double =
    candidateBlackWinRate(candidate).let { if (color == 1) it else 1.0 - it }

/** [color] 方的领先目数；lead 为白方领先。 */
fun candidateLeadFor(candidate: Candidate, color: Int): Double =
    if (color == 2) candidate.lead else -candidate.lead
