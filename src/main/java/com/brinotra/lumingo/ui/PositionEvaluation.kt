package com.brinotra.lumingo.ui

/** One position's evaluation, plus the move index it describes. */
class PositionEvaluation {
    var moveIndex: Int = 0
    /**
     * Starts at 0.5, an even chance, with zero lead and visits.
     */
    var blackWinRate: Double = 0.5
    var blackLead: Double = 0.0
    var visits: Int = 0
}
