package com.brinotra.lumingo.js

import kotlin.math.abs
import kotlin.math.floor

// Like JS Number.prototype.toString() for integral values below 1e21, which
// render without a decimal point; other values use Kotlin's Double.toString().
fun numberToString(value: Double): String = when {
    value.isNaN() -> "NaN"
    value.isInfinite() -> if (value > 0) "Infinity" else "-Infinity"
    value == floor(value) && abs(value) < 1e21 -> java.math.BigDecimal(value.toString()).stripTrailingZeros().toPlainString()
    else -> value.toString()
}

// JS parseFloat(): consume the longest numeric prefix after leading whitespace
// ("+"/"-" sign, digits with optional fraction, exponent when digits follow,
// "Infinity"); NaN when no digits are consumed.
fun parseFloat(text: String): Double {
    var pos = 0
    while (pos < text.length && text[pos].isWhitespace()) pos++
    val sign = if (pos < text.length && (text[pos] == '+' || text[pos] == '-')) pos + 1 else pos
    val negative = sign > pos && text[pos] == '-'
    // Checked after the sign, so "-Infinity" gives negative infinity.
    if (text.startsWith("Infinity", sign)) {
        return if (negative) Double.NEGATIVE_INFINITY else Double.POSITIVE_INFINITY
    }
    var digits = false
    var end = sign
    while (end < text.length && text[end] in '0'..'9') { end++; digits = true }
    if (end < text.length && text[end] == '.') {
        end++
        while (end < text.length && text[end] in '0'..'9') { end++; digits = true }
    }
    if (digits && end < text.length && (text[end] == 'e' || text[end] == 'E')) {
        var exponentEnd = end + 1
        if (exponentEnd < text.length && (text[exponentEnd] == '+' || text[exponentEnd] == '-')) {
            exponentEnd += 1
        }
        var exponentDigits = false
        while (exponentEnd < text.length && text[exponentEnd] in '0'..'9') {
            exponentEnd++
            exponentDigits = true
        }
        // The exponent is kept only when digits follow it, so "1e" and "1e+" both parse as 1.
        if (exponentDigits) end = exponentEnd
    }
    if (!digits) return Double.NaN
    // The substring keeps the sign, so "-.5" gives -0.5; a lone "." or "-" has already returned
    // NaN.
    return text.substring(pos, end).toDoubleOrNull() ?: Double.NaN
}

/**
 * Halves round toward positive infinity, as JS Math.round does: 2.5 gives 3, -2.5 gives -2.
 */
fun round(value: Double): Double = floor(value + 0.5)
