/*
 * Mutable accumulator of integer points, with flags set on contact with black or white.
 */
package com.brinotra.lumingo.rules

internal class Region {
    val points: MutableList<Int> = ArrayList()
    var touchesBlack = false
    var touchesWhite = false
}
