/*
 * Mutable score record holding area, territory and captures per colour, a numeric score and a
 * winner string.
 */
package com.brinotra.lumingo.rules

class ScoreResult(
    var blackArea: Int = 0,
    var whiteArea: Int = 0,
    var territoryBlack: Int = 0,
    var territoryWhite: Int = 0,
    var capturesBlack: Int = 0,
    var capturesWhite: Int = 0,
    var score: Double = 0.0,
    var winner: String = "和",
)
