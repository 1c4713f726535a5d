package com.brinotra.lumingo.sgf

import com.brinotra.lumingo.model.Move
import com.brinotra.lumingo.rules.emptyBoard

/**
 * Mutable SGF position: initial setup, moves and game information.
 */
class SgfPosition(
    var setup: IntArray = emptyBoard(),
    var moves: List<Move> = mutableListOf(),
    var firstPlayer: Int = 1,
    var komi: Double = 7.5,
    var rules: String = "Chinese",
    var blackPlayer: String = "",
    var whitePlayer: String = "",
    var result: String = "",
    var date: String = "",
    var label: String = "",
    var blackRank: String = "",
    var whiteRank: String = "",
    var eventName: String = "",
    var handicap: Int = 0
)
