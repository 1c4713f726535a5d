/*
 * A mutable holder for one candidate point: x and y start at -1, off the board, and every double
 * starts at NaN.
 */
package com.brinotra.lumingo.model

/**
 * 引擎候选点。winLoss (-1..1) 与 lead 均为白方视角：正值表示白方占优。
 * pv 为该点之后的主要变化。
 */
class Candidate {
    var x: Int = -1
    var y: Int = -1
    var visits: Int = 0
    var winLoss: Double = Double.NaN
    var scoreMean: Double = Double.NaN
    var lead: Double = Double.NaN
    var policy: Double = Double.NaN
    var pv: List<Move> = emptyList()
}
