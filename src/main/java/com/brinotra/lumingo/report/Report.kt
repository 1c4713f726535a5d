package com.brinotra.lumingo.report

import com.brinotra.lumingo.js.parseFloat
import com.brinotra.lumingo.model.Analysis

/**
 * A report backend's text parsed into the engine-independent [Analysis] and [ReportMetrics].
 *
 * Parsing is anchored to the *labels* rather than column positions, and reads only the fields it
 * knows. A failure is *attributed* via [Analysis.error] (and the internal [ReportParser.fail]); it
 * never throws.
 */

/** Split a line into tokens, dropping empty ones. */
internal fun tokensOf(line: String): List<String> = line.split(' ').filter { it.isNotEmpty() }

/** Index of the first token starting with [prefix], or `-1` — locates a label by its prefix. */
internal fun indexOfToken(tokens: List<String>, prefix: String): Int {
    for (i in tokens.indices) if (tokens[i].startsWith(prefix)) return i
    return -1
}

/** Index of the first token exactly equal to [token], or `-1`. */
internal fun indexOfExact(tokens: List<String>, token: String): Int = tokens.indexOf(token)

/**
 * The numeric value of a token, parsed from its first digit, sign or dot onward — so a `"31%"` → 31.
 * A token with no such character at all yields NaN.
 */
private fun leadingNumber(token: String): Double {
    for (i in token.indices) {
        val c = token[i]
        if ((c in '0'..'9') || c == '-' || c == '+' || c == '.') {
            return parseFloat(token.substring(i))
        }
    }
    return Double.NaN
}

/** The leading number of the token at [index], or NaN when the index is off the line or the token is not numeric. */
internal fun numberAt(tokens: List<String>, index: Int): Double {
    return if (index in tokens.indices) leadingNumber(tokens[index]) else Double.NaN
}

internal fun isCount(value: Double): Boolean = !value.isNaN() && value >= 0.0

internal fun isRate(value: Double): Boolean = !value.isNaN() && value > 0.0

/** The parsed count truncated to an int, or 0 when it is NaN. */
internal fun countOf(value: Double): Int {
    if (value.isNaN()) return 0
    return value.toInt()
}

/**
 * Parse a backend's report text. Anchored to the labels, not column positions. A bad or absent field
 * is *attributed* via [Analysis.error]; it never throws.
 */
fun parseReport(text: String): Analysis {
    val parser = ReportParser()
    try {
        parser.run(text)
    } catch (e: Throwable) {
        // Attribute the failure instead of propagating it.
        parser.fail("report parse failed: ${e.message}")
    }
    return parser.analysis
}

/**
 * Parse only the runtime metrics out of a report. Shares the parser with [parseReport]. Never throws.
 */
fun parseReportMetrics(text: String): ReportMetrics {
    val parser = ReportParser()
    try {
        parser.run(text)
    } catch (e: Throwable) {
        parser.fail("report parse failed: ${e.message}")
    }
    return parser.metrics
}
