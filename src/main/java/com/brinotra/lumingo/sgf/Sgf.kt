/*
 * Reads and writes 19x19 SGF game records. writePositionSgf emits game info, setup stones and a
 * move list whose colours alternate from firstPlayer. parseSgf runs scanNodes, which cuts the text
 * into nodes with nodeEnd and fills each one through scanNode, keeping only the first variation at
 * each depth. It then takes game info from the first node and collects setup until the first move.
 * It turns B and W values into moves, inserting passes to keep colours alternating, adds standard
 * handicap stones to an empty setup and decides who plays next.
 */
package com.brinotra.lumingo.sgf

import com.brinotra.lumingo.js.numberToString
import com.brinotra.lumingo.js.parseFloat
import com.brinotra.lumingo.js.round
import com.brinotra.lumingo.model.Move
import com.brinotra.lumingo.model.inBounds
import com.brinotra.lumingo.model.leadingInt
import com.brinotra.lumingo.model.opposite
import com.brinotra.lumingo.model.sgfCoord
import kotlin.math.abs

/**
 * Any colour other than 2, including 0, is written as black.
 */
private fun colorLetter(color: Int): String = if (color == 2) "W" else "B"

/**
 * Puts a backslash before each '\' and ']', the two characters that would otherwise escape or end
 * an SGF value; "a]b" becomes "a\]b".
 */
private fun escapeValue(value: String): String {
    val out = StringBuilder()
    for (ch in value) {
        if (ch == '\\' || ch == ']') out.append('\\')
        out.append(ch)
    }
    return out.toString()
}

fun writePositionSgf(position: SgfPosition): String {
    // Blank rules fall back to "Chinese", so RU is always written, as is KM.
    val rules = position.rules.ifEmpty { "Chinese" }
    val out = StringBuilder()
    // The size is fixed at 19, matching the row-major setup index i = y * 19 + x.
    out.append("(;GM[1]FF[4]SZ[19]")
    if (position.blackPlayer.isNotEmpty()) out.append("PB[").append(escapeValue(position.blackPlayer)).append(']')
    if (position.whitePlayer.isNotEmpty()) out.append("PW[").append(escapeValue(position.whitePlayer)).append(']')
    if (position.blackRank.isNotEmpty()) out.append("BR[").append(escapeValue(position.blackRank)).append(']')
    if (position.whiteRank.isNotEmpty()) out.append("WR[").append(escapeValue(position.whiteRank)).append(']')
    if (position.eventName.isNotEmpty()) out.append("EV[").append(escapeValue(position.eventName)).append(']')
    if (position.label.isNotEmpty()) out.append("GN[").append(escapeValue(position.label)).append(']')
    if (position.date.isNotEmpty()) out.append("DT[").append(escapeValue(position.date)).append(']')
    out.append("KM[").append(numberToString(position.komi)).append("]RU[")
        .append(escapeValue(rules)).append(']')
    if (position.handicap > 0) out.append("HA[").append(position.handicap).append(']')
    if (position.result.isNotEmpty()) out.append("RE[").append(escapeValue(position.result)).append(']')

    // All black stones are written before any white ones, each under its own AB or AW key; for
    // example index 60 gives x 3, y 3.
    val keys = arrayOf("AB", "AW")
    val colors = intArrayOf(1, 2)
    for (colorIndex in 0 until 2) {
        val color = colors[colorIndex]
        for (i in position.setup.indices) {
            if (position.setup[i] == color) {
                out.append(keys[colorIndex]).append('[')
                out.append(sgfCoord(i % 19, i / 19))
                out.append(']')
            }
        }
    }
    out.append("PL[").append(colorLetter(position.firstPlayer)).append(']')

    // Moves carry no colour of their own: colours alternate from firstPlayer, so the list must
    // already alternate, which parseSgf ensures by inserting passes.
    var color = position.firstPlayer
    for (move in position.moves) {
        // A pass or an off-board point is written as an empty value, which sgfPoint reads back as
        // a pass.
        val coord = if (move.pass || !inBounds(move.x, move.y)) "" else sgfCoord(move.x, move.y)
        out.append(';').append(colorLetter(color)).append('[').append(coord).append(']')
        color = opposite(color)
    }
    out.append(')')
    return out.toString()
}

/**
 * Reads at most two uppercase letters, and a lowercase letter ends the key. A long name such as
 * "Black" yields "B" and then an empty key, which makes scanNode fail.
 */
private fun propertyKey(text: String, from: Int): String {
    val key = StringBuilder()
    var index = from
    while (index < text.length && key.length < 2) {
        val ch = text[index]
        if (ch !in 'A'..'Z') break
        key.append(ch)
        index++
    }
    return key.toString()
}

private fun charAtOrEmpty(text: String, index: Int): String {
    return if (index < 0 || index >= text.length) "" else text[index].toString()
}

/**
 * Parses the properties in text[from, end) into node and returns the index reached, or -1 when a
 * key is missing or a value is left unclosed. Each bracketed value after one key is added
 * separately, so AB[aa][bb] adds two AB values.
 */
private fun scanNode(text: String, from: Int, end: Int, node: SgfNode): Int {
    var index = from
    while (index < end) {
        // Only the four characters accepted by isSpace are skipped between properties.
        while (index < end && isSpace(text[index])) index++
        if (index >= end) break
        val key = propertyKey(text, index)
        if (key.isEmpty()) return -1
        index += key.length

        while (index < end && text[index] == '[') {
            val value = StringBuilder()
            index++
            var closed = false
            while (index < end) {
                val ch = text[index]
                if (ch == ']') {
                    index++
                    closed = true
                    break
                }
                // A backslash keeps the next character literally, so \] stays inside the value. A
                // backslash at the very end steps past the end and leaves the value unclosed.
                if (ch == '\\') {
                    index++
                    if (index < end) value.append(text[index])
                    index++
                    continue
                }
                value.append(ch)
                index++
            }
            // One unclosed value fails the node, and scanNodes then fails the whole parse.
            if (!closed) return -1
            node.add(key, value.toString())
        }
    }
    return index
}

/**
 * Returns the index just past the matching ')', or the text length if it never closes.
 * Bracketed values are skipped whole, as in [nodeEnd], so a '(' or ')' inside text is not counted.
 */
private fun skipBalanced(text: String, from: Int): Int {
    // from is expected at '(' so that depth becomes 1 there; nested groups raise and lower it
    // until it returns to 0.
    var depth = 0
    var index = from
    while (index < text.length) {
        val ch = text[index]
        if (ch == '(') {
            depth++
        } else if (ch == ')') {
            depth--
            if (depth == 0) return index + 1
        } else if (ch == '[') {
            index++
            while (index < text.length && text[index] != ']') index += if (text[index] == '\\') 2 else 1
        }
        index++
    }
    return minOf(index, text.length)
}

/**
 * Returns the index of the next '(', ')' or ';' outside a bracketed value, or the text length, so
 * a node spans text[from, end). Escapes are stepped over, so C[a\]b] stays one value.
 */
private fun nodeEnd(text: String, from: Int): Int {
    var index = from
    while (index < text.length) {
        val ch = text[index]
        if (ch == '(' || ch == ')' || ch == ';') return index
        if (ch == '[') {
            index++
            while (index < text.length) {
                if (text[index] == '\\') {
                    index += 2
                    continue
                }
                if (text[index] == ']') {
                    index++
                    break
                }
                index++
            }
            continue
        }
        index++
    }
    return index
}

/**
 * A missing slot, null and false all read as not seen.
 */
private fun seenAt(list: ArrayList<Boolean?>, i: Int): Boolean = i < list.size && list[i] === true

/**
 * Pads the list with nulls so index i exists before it is set.
 */
private fun markSeen(list: ArrayList<Boolean?>, i: Int) {
    while (list.size <= i) list.add(null)
    list[i] = true
}

// Follows only the first variation at each depth; later sibling variations are skipped.
private fun scanNodes(text: String, nodes: MutableList<SgfNode>): Boolean {
    var start = 0
    // Only isSpace characters may precede the opening '('; anything else fails the scan.
    while (start < text.length && isSpace(text[start])) start++
    if (start >= text.length || text[start] != '(') return false

    // seen[d] tells whether a variation has already been opened at depth d. For "(;A(;B)(;C))",
    // the first '(' at depth 1 is unseen, so it is marked and entered and B is read. After its
    // ')', the second '(' at depth 1 is already seen and is skipped whole, so C is never read.
    val seen = ArrayList<Boolean?>()
    seen.add(false)
    var depth = 1
    var i = start + 1
    while (i < text.length) {
        val char = text[i]
        if (char == ';') {
            i++
            val end = nodeEnd(text, i)
            val node = SgfNode()
            if (scanNode(text, i, end, node) < 0) return false
            nodes.add(node)
            i = end
            continue
        }

        if (char == '(') {
            if (seenAt(seen, depth)) {
                i = skipBalanced(text, i)
                continue
            }
            markSeen(seen, depth)
            depth++
            seen.add(false)
        } else if (char == ')') {
            // The ')' that closes the outer tree ends scanning, so any later game tree in the text
            // is ignored.
            if (depth == 1) break
            depth--
            if (seen.isNotEmpty()) seen.removeAt(seen.size - 1)
        }
        i++
    }
    // Text such as "()" that holds no node returns false.
    return nodes.isNotEmpty()
}

/**
 * Only the first two letters are read, so "dc" is x 3, y 2. Values shorter than two characters,
 * such as the empty B[] value, become a pass, and so do letters outside a..s, such as "tt".
 */
private fun sgfPoint(value: String): Move {
    if (value.length < 2) return Move(-1, -1, pass = true)
    val x = "abcdefghijklmnopqrs".indexOf(charAtOrEmpty(value, 0))
    val y = "abcdefghijklmnopqrs".indexOf(charAtOrEmpty(value, 1))
    return if (x < 0 || y < 0 || x >= 19 || y >= 19) Move(-1, -1, pass = true) else Move(x, y)
}

// Rescales komi written in hundredths and doubles values that end in a quarter point.
private fun normalizedKomi(value: String): Double {
    // "375" is at least 100, so it becomes 3.75, which is at most 4 and doubles to 7.5; that is 30
    // quarter points, an even count, so 7.5 is kept. "3.75" is 15 quarter points, an odd count, so
    // it doubles to 7.5. "6.5" stays 6.5.
    var komi = parseFloat(value.trim())
    if (komi.isNaN()) return Double.NaN
    if (abs(komi) >= 100.0) {
        komi /= 100.0
        if (abs(komi) <= 4.0) komi *= 2.0
    }
    val quarterPoints = komi * 4.0
    // The test holds only when komi is a whole number of quarter points, within 1e-6, and that
    // number is odd.
    if (quarterPoints.isFinite() && abs(round(quarterPoints) - quarterPoints) < 1e-6 && abs(round(quarterPoints)).mod(2.0) == 1.0) {
        return komi * 2.0
    }
    return komi
}

/**
 * Matching ignores case. Japanese, nihon, nippon and Korean names, or exactly "kr", give
 * "Japanese"; every other value gives "Chinese".
 */
private fun rulesFromSgf(value: String): String {
    val rules = value.lowercase()
    return if (
        rules.contains("japanese") ||
        rules.contains("nihon") ||
        rules.contains("nippon") ||
        rules == "kr" ||
        rules.contains("korean")
    ) "Japanese" else "Chinese"
}

/**
 * Any other character, such as a form feed, reaches propertyKey as the start of a key and fails
 * the node.
 */
private fun isSpace(ch: Char): Boolean {
    return ch == ' ' || ch == '\n' || ch == '\t' || ch == '\r'
}

/**
 * Points are 0-based x, y with y growing down the board; 3 and 15 lie on the fourth lines and 9 is
 * the centre. Two opposite corners come first, then the other two. 5, 7 and 9 add the centre, 6 to
 * 9 add the left and right sides, and 8 and 9 also add top and bottom. Any count outside 2..9
 * gives an empty list.
 */
fun standardHandicapPlacement(handicap: Int): List<Move> {
    val tengen = Move(9, 9)
    val topLeft = Move(3, 3)
    val bottomRight = Move(15, 15)
    val topRight = Move(15, 3)
    val bottomLeft = Move(3, 15)
    val topSide = Move(9, 3)
    val bottomSide = Move(9, 15)
    val leftSide = Move(3, 9)
    val rightSide = Move(15, 9)
    return when (handicap) {
        2 -> listOf(bottomLeft, topRight)
        3 -> listOf(bottomLeft, topRight, bottomRight)
        4 -> listOf(bottomLeft, topRight, bottomRight, topLeft)
        5 -> listOf(bottomLeft, topRight, bottomRight, topLeft, tengen)
        6 -> listOf(bottomLeft, topRight, bottomRight, topLeft, leftSide, rightSide)
        7 -> listOf(bottomLeft, topRight, bottomRight, topLeft, leftSide, rightSide, tengen)
        8 -> listOf(bottomLeft, topRight, bottomRight, topLeft, leftSide, rightSide, topSide, bottomSide)
        9 -> listOf(bottomLeft, topRight, bottomRight, topLeft, leftSide, rightSide, topSide, bottomSide, tengen)
        else -> emptyList()
    }
}

fun parseSgf(text: String): SgfRecord {
    val record = SgfRecord()
    val nodes = ArrayList<SgfNode>()
    if (!scanNodes(text, nodes)) {
        // On failure the record is returned with only error set here, and ok is not set to true.
        record.error = "SGF 读取失败：不认识的棋谱结构"
        return record
    }

    // Game information is read only from the first node. Ranks and event are trimmed, while names,
    // result, date and label are kept as written.
    val root = nodes[0]
    record.blackPlayer = root.first("PB")
    record.whitePlayer = root.first("PW")
    record.blackRank = root.first("BR").trim()
    record.whiteRank = root.first("WR").trim()
    record.eventName = root.first("EV").trim()
    record.result = root.first("RE")
    record.date = root.first("DT")
    record.label = root.first("GN")
    val komiValue = root.first("KM")
    // Komi is stored and marked declared only when it parses to a number.
    if (komiValue.isNotEmpty()) {
        val komi = normalizedKomi(komiValue)
        if (!komi.isNaN()) {
            record.komi = komi
            record.komiDeclared = true
        }
    }
    val rulesValue = root.first("RU").trim()
    if (rulesValue.isNotEmpty()) {
        record.rules = rulesFromSgf(rulesValue)
        record.rulesDeclared = true
    }
    val handicapValue = root.first("HA")
    if (handicapValue.isNotEmpty()) {
        val handicap = leadingInt(handicapValue)
        // A null or negative result leaves the record's handicap as it was.
        if (handicap != null && handicap >= 0) record.handicap = handicap
    }

    // These track the colour expected next, whether PL was seen and whether the first move has
    // been met.
    var nextPlayer = 1
    var playerSet = false
    var firstMoveColor = 1
    var started = false

    for (node in nodes) {
        // Setup and PL are read from every node up to and including the first move node; later
        // ones are ignored. AE is applied after AB and AW, so it wins on a shared point.
        if (!started) {
            for (value in node.all("AB")) {
                val point = sgfPoint(value)
                if (!point.pass) record.setup.set(point.y * 19 + point.x, 1)
            }
            for (value in node.all("AW")) {
                val point = sgfPoint(value)
                if (!point.pass) record.setup.set(point.y * 19 + point.x, 2)
            }
            for (value in node.all("AE")) {
                val point = sgfPoint(value)
                if (!point.pass) record.setup[point.y * 19 + point.x] = 0
            }
            val playerValue = node.first("PL")
            if (playerValue.isNotEmpty()) {
                // Any PL value other than "W" means black.
                nextPlayer = if (playerValue == "W") 2 else 1
                playerSet = true
            }
        }

        val blackMove = node.first("B")
        val whiteMove = node.first("W")
        // An empty value (B[] / W[]) is a pass; only a node with neither key is skipped.
        if (node.all("B").isEmpty() && node.all("W").isEmpty()) continue
        // A node holding both B and W is taken as a white move.
        val moveColor = if (node.all("W").isNotEmpty()) 2 else 1
        if (!started) {
            // The first move's colour replaces any PL value as the expected colour.
            firstMoveColor = moveColor
            nextPlayer = firstMoveColor
            started = true
        } else if (moveColor != nextPlayer) {
            // Insert a pass so that colours keep alternating.
            record.moves.add(Move(-1, -1, pass = true))
            // For B[aa] then B[bb], nextPlayer is 2 at the second move, so the list becomes aa,
            // pass, bb, which writePositionSgf writes back as B, W[], B.
            nextPlayer = moveColor
        }
        // Only the first value of the move property is used.
        record.moves.add(sgfPoint(if (moveColor == 2) whiteMove else blackMove))
        nextPlayer = opposite(nextPlayer)
    }

    var hasStones = false
    var hasSetupBlack = false
    for (value in record.setup) {
        if (value != 0) {
            hasStones = true
            if (value == 1) hasSetupBlack = true
        }
    }
    // Standard stones are added only when the setup holds no stone at all and the handicap is 2 to
    // 9.
    if (!hasStones && record.handicap in 2..9) {
        for (base in standardHandicapPlacement(record.handicap)) {
            record.setup[base.y * 19 + base.x] = 1
            hasSetupBlack = true
        }
    }

    // This is true for a handicap of 2 or more even when no stone was placed, such as HA[10] with
    // an empty setup.
    val handicapStones = hasSetupBlack || record.handicap >= 2
    // This applies only when there are no moves: PL decides, otherwise white plays after handicap
    // stones, otherwise black. With moves, nextPlayer is the colour after the last move.
    if (!started) when {
        playerSet -> Unit
        handicapStones -> nextPlayer = 2
        else -> nextPlayer = 1
    }

    record.nextPlayer = nextPlayer
    record.ok = true
    return record
}
