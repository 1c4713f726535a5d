/*
 * The fields default to empty strings, so title() on an unfilled summary gives " vs ".
 */
package com.brinotra.lumingo.online

/** 联网棋谱列表中的一盘对局。 */
class OnlineGameSummary {
    var id: String = ""
    /** 搜索时输入的用户名。 */
    var username: String = ""
    var blackPlayer: String = ""
    var whitePlayer: String = ""
    var startTime: String = ""

    /** 列表标题：黑方 vs 白方。 */
    fun title(): String = "$blackPlayer vs $whitePlayer"
}
