/*
 * Holds a game summary with its stone array, side to move and date text.
 */
package com.brinotra.lumingo.ui

import com.brinotra.lumingo.store.GameSummary

internal class PuzzleCard(
    val row: GameSummary,
    val stones: IntArray,
    val blackToMove: Boolean,
    val dateText: String,
)
