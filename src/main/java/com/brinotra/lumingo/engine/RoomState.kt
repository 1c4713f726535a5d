/*
 * Holds one room snapshot as plain data: game state and revision, the board with its move list and
 * position, optional deadlines, and per-side telemetry, names and result text.
 */
package com.brinotra.lumingo.engine

import com.brinotra.lumingo.model.Move
import com.brinotra.lumingo.sgf.SgfPosition

internal data class RoomState(
    val state: String,
    val revision: Int,
    val refereeColor: String,
    val nextPlayer: Int,
    val stones: IntArray,
    val position: SgfPosition,
    val moves: List<Move>,
    val lastX: Int,
    val lastY: Int,
    val turnDeadlineMs: Long?,
    val scoreDeadlineMs: Long?,
    val blackRate: Double,
    val whiteRate: Double,
    val blackName: String,
    val whiteName: String,
    val blackMoves: Int,
    val whiteMoves: Int,
    val resultText: String,
    val sgf: String?,
    val errorText: String,
)
