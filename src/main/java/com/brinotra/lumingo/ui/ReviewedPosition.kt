/*
 * Holds one reviewed game position, with its chosen move and engine candidates, and checks whether
 * the chosen move matches any candidate.
 */
package com.brinotra.lumingo.ui

import com.brinotra.lumingo.model.Move

/** One position of a reviewed game. */
class ReviewedPosition {
    var moveIndex: Int = 0
    var player: Int = 1
    var selected: Move = Move(-1, -1, true)
    var candidates: IntArray = intArrayOf()  // flattened (x, y) pairs
    var visits: Int = 0
    var blackLead: Double = 0.0
    var blackWinRate: Double = 0.5

    fun hitTopOne(): Boolean =
        candidates.size >= 2 && candidates[0] == selected.x && candidates[1] == selected.y

    /**
     * Walks the candidates as (x, y) pairs. A trailing odd value is never read, and an empty array
     * gives false.
     */
    fun hitTopThree(): Boolean {
        var i = 0
        while (i + 1 < candidates.size) {
            if (candidates[i] == selected.x && candidates[i + 1] == selected.y) return true
            i += 2
        }
        return false
    }
}
