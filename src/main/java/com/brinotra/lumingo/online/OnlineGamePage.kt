/*
 * A mutable page of summaries that starts empty, with no next-page code.
 */
package com.brinotra.lumingo.online

/** 一页最近棋谱；nextLastCode 为空表示没有下一页。 */
class OnlineGamePage {
    var games: MutableList<OnlineGameSummary> = ArrayList()
    var nextLastCode: String = ""
}
