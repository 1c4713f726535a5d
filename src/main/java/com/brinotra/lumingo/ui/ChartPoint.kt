/*
 * Mutable chart sample; win rate defaults to 0.5, lead to 0.0.
 */
package com.brinotra.lumingo.ui

class ChartPoint {
    var moveIndex: Int = 0
    var blackWinRate: Double = 0.5
    var blackLead: Double = 0.0
}
