/*
 * Helpers that turn SGF records and positions into the strings the game store lists and names
 * files with: a list title and a metadata line, a source read back from a filename prefix,
 * timestamps at second and millisecond precision, cleaned player names for free-play filenames,
 * and a hash identity for puzzles. Both stamp formats split epoch milliseconds with fieldsOf in
 * the default time zone and zero-fill with pad. puzzleIdentityFor and positionFromRecord both
 * derive the side to move from the parity of the move count, in opposite directions.
 */
@file:JvmName("GameStoreKt")

package com.brinotra.lumingo.store

import com.brinotra.lumingo.model.opposite
import com.brinotra.lumingo.rules.boardFromSetupAndMoves
import com.brinotra.lumingo.sgf.SgfPosition
import com.brinotra.lumingo.sgf.SgfRecord

// 目录常量、来源、标题/元数据、时间戳。
const val KIND_SAVED = "Saved"
const val KIND_PUZZLE = "Puzzles"
const val KIND_DRAFT = "Drafts"

internal const val ROOT = "LuminGo"
internal const val SUFFIX = ".sgf"

/** 列表标题：优先 label，其次对弈双方，再次文件名（去掉后缀）。 */
internal fun titleOf(record: SgfRecord, name: String): String {
    // A non-empty label wins over both the players and the filename.
    if (record.label.isNotEmpty()) return record.label
    if (record.blackPlayer.isNotEmpty() || record.whitePlayer.isNotEmpty()) {
        val b = if (record.blackPlayer.isNotEmpty()) record.blackPlayer else ""
        val w = if (record.whitePlayer.isNotEmpty()) record.whitePlayer else ""
        return b + "" + w
    }
    return name.replace(SUFFIX, "")
}

/** 列表次行：日期、来源、手数。 */
internal fun metadataOf(record: SgfRecord, moveCount: Int, source: String): String {
    val parts = ArrayList<String>()
    if (record.date.isNotEmpty()) parts.add(record.date)
    parts.add(sourceTitle(source))
    parts.add("$moveCount")
    return parts.joinToString(separator = "")
}

private fun sourceTitle(source: String): String = when (source) {
    "camera" -> ""
    "txwq" -> ""
    "foxwq" -> ""
    else -> ""
}

/** 按文件名前缀判断来源。 */
fun sourceOf(name: String): String = when {
    // Each prefix includes the double dash, so a name such as "camera-shot.sgf" falls through to
    // "imported"; the camera prefix is the one PhotoWorkspace writes when it saves.
    name.startsWith("txwq--") -> "txwq"
    name.startsWith("foxwq--") -> "foxwq"
    name.startsWith("camera--") -> "camera"
    else -> "imported"
}

// 时间戳拆解：Calendar.getInstance() 为系统默认时区。
private fun fieldsOf(ms: Long): IntArray {
    // Calendar.MONTH counts from 0, hence the +1 below; the locale only picks the calendar, while
    // the zone stays the default one.
    val c = java.util.Calendar.getInstance(java.util.Locale.getDefault())
    c.timeInMillis = ms
    return intArrayOf(
        c.get(java.util.Calendar.YEAR),
        c.get(java.util.Calendar.MONTH) + 1,
        c.get(java.util.Calendar.DAY_OF_MONTH),
        c.get(java.util.Calendar.HOUR_OF_DAY),
        c.get(java.util.Calendar.MINUTE),
        c.get(java.util.Calendar.SECOND),
    )
}

/**
 * Left-pads with zeros up to width and never truncates, so pad(7, 2) gives "07" and pad(123, 2)
 * stays "123".
 */
private fun pad(value: Int, width: Int): String {
    var s = value.toString()
    while (s.length < width) s = "0$s"
    return s
}

/** 文件名时间戳（秒精度）：yyyyMMdd-HHmmss。 */
internal fun stampText(ms: Long): String {
    // The fields are written from largest to smallest, each fixed-width after the year, so names
    // built from these stamps sort in time order.
    val p = fieldsOf(ms)
    return "${p[0]}${pad(p[1], 2)}${pad(p[2], 2)}-${pad(p[3], 2)}${pad(p[4], 2)}${pad(p[5], 2)}"
}

// 只保留 ASCII 字母数字、'-'、'_' 与常用汉字，其余连续字符合并为一个 '-'，最长 32 个字符。
private fun safePlayerName(name: String, fallback: String): String {
    // For example "  Lee Sedol!! " trims to "Lee Sedol!!", builds "Lee-Sedol-" (the space and the
    // run of two '!' each become a single dash), and the trailing dash is then trimmed to
    // "Lee-Sedol".
    val trimmed = name.trim()
    val builder = StringBuilder()
    for (i in trimmed.indices) {
        val ch = trimmed[i]
        if (ch in '0'..'9' || ch in 'A'..'Z' || ch in 'a'..'z' || ch == '-' || ch == '_' || ch.code in 0x4E00..0x9FFF) {
            builder.append(ch)
        } else if (builder.isEmpty() || builder[builder.length - 1] != '-') {
            builder.append('-')
        }
        // The cap is checked after each appended character, so at most 32 characters are kept
        // before the dashes at both ends are trimmed.
        if (builder.length >= 32) break
    }
    val cleaned = builder.toString().trimStart('-').trimEnd('-')
    return cleaned.ifEmpty { fallback }
}

private fun stampTextMs(ms: Long): String {
    // Same layout as stampText plus a three-digit millisecond part, so 45 ms becomes "-045" and
    // two free-play saves within one second still get different names.
    val p = fieldsOf(ms)
    return "${p[0]}${pad(p[1], 2)}${pad(p[2], 2)}-${pad(p[3], 2)}${pad(p[4], 2)}${pad(p[5], 2)}-${pad((ms % 1000).toInt(), 3)}"
}

/** 自由摆手默认文件名：对弈双方用户名 + 精确时间戳（毫秒）。 */
internal fun freePlayFilename(position: SgfPosition, ms: Long): String {
    val black = safePlayerName(position.blackPlayer, "")
    val white = safePlayerName(position.whitePlayer, "")
    return "$black-$white-${stampTextMs(ms)}"
}

// 64 位 FNV-1a 哈希，十六进制输出。
private fun stableIdentifier(value: String): String {
    // Each UTF-8 byte is widened without its sign (and 0xFF) before the xor, then the hash is
    // multiplied; Long overflow wraps, as the 64-bit algorithm expects.
    var hash = -0x340D631B7BDDDCDBL
    for (byte in value.toByteArray(Charsets.UTF_8)) {
        hash = hash xor (byte.toLong() and 0xFF)
        hash *= 0x100000001B3L
    }
    // toHexString reads the value as unsigned, so no minus sign appears and leading zeros are
    // dropped.
    return java.lang.Long.toHexString(hash)
}

/** 由对弈双方、日期、轮到方与盘面计算稳定标识，不含文件时间戳。 */
internal fun puzzleIdentityFor(position: SgfPosition): String {
    // Only the resulting stones count, so two records with the same players, date and side to move
    // that reach the same board share one identity whatever their move order.
    val board = boardFromSetupAndMoves(position.setup, position.moves, position.firstPlayer)
    // With an even number of moves the first player is to move again; with an odd number it is the
    // other side.
    val side = if (position.moves.size % 2 == 0) position.firstPlayer else opposite(position.firstPlayer)
    val canonicalBoard = StringBuilder()
    for (index in board.indices) {
        if (board[index] != 0) {
            if (canonicalBoard.isNotEmpty()) canonicalBoard.append(';')
            val color = if (board[index] == 1) 'B' else 'W'
            // Points are written column then row, so a black stone at index 60 becomes "B3,3";
            // indices are visited in ascending order, so the same board always yields the same
            // string.
            canonicalBoard.append(color).append(index % 19).append(',').append(index / 19)
        }
    }
    val canonical = "${position.blackPlayer}|${position.whitePlayer}|${position.date}|${if (side == 1) 'B' else 'W'}|$canonicalBoard"
    return stableIdentifier(canonical)
}

fun positionFromRecord(record: SgfRecord): SgfPosition {
    val p = SgfPosition()
    p.setup = record.setup
    p.moves = record.moves
    // A record stores the side to move after its moves, so this reverses the parity rule: with 3
    // moves and White (2) next, Black (1) is the first player.
    p.firstPlayer = if (record.moves.size % 2 == 0) record.nextPlayer else opposite(record.nextPlayer)
    p.komi = record.komi
    p.rules = if (record.rules.isNotEmpty()) record.rules else "Chinese"
    p.blackPlayer = record.blackPlayer
    p.whitePlayer = record.whitePlayer
    p.result = record.result
    p.date = record.date
    p.label = record.label
    p.blackRank = record.blackRank
    p.whiteRank = record.whiteRank
    p.eventName = record.eventName
    p.handicap = record.handicap
    return p
}
