package com.brinotra.lumingo.sgf

import com.brinotra.lumingo.model.Move
import com.brinotra.lumingo.rules.emptyBoard

/**
 * SGF import/export record with game information, position and parse status.
 */
class SgfRecord(
    var blackPlayer: String = "",
    var whitePlayer: String = "",
    var komi: Double = 7.5,
    var rules: String = "Chinese",
    var result: String = "",
    var date: String = "",
    var label: String = "",
    var blackRank: String = "",
    var whiteRank: String = "",
    var eventName: String = "",
    var handicap: Int = 0,
    var komiDeclared: Boolean = false,
    var rulesDeclared: Boolean = false,
    var setup: IntArray = emptyBoard(),
    var moves: MutableList<Move> = mutableListOf(),
    var nextPlayer: Int = 1,
    var ok: Boolean = false,
    var error: String = ""
)
