package com.brinotra.lumingo.model

/** 一手棋：x, y 为 0..18 的交叉点；pass 为停一手（此时 x, y 无意义）。 */
data class Move(val x: Int, val y: Int, val pass: Boolean = false)
