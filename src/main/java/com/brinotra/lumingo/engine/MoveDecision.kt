/*
 * A chosen board point, or a pass when pass is set.
 */
package com.brinotra.lumingo.engine

internal data class MoveDecision(val x: Int, val y: Int, val pass: Boolean)
