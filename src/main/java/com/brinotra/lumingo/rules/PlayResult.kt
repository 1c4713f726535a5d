/*
 * Holds the outcome of a play; the defaults describe a failure with no captures, no ko point (-1,
 * -1) and colour 0.
 */
package com.brinotra.lumingo.rules

class PlayResult(
    val ok: Boolean = false,
    val reason: String = "",
    val captured: IntArray = IntArray(0),
    val nextStones: IntArray = IntArray(0),
    val nextKoX: Int = -1,
    val nextKoY: Int = -1,
    val nextColor: Int = 0,
)
