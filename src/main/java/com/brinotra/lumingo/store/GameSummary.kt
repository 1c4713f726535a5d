/*
 * Mutable holder that GameStore.list fills per SGF file. When parsing fails, moveCount stays 0 and
 * metadata stays empty.
 */
package com.brinotra.lumingo.store

class GameSummary {
    var path: String = ""
    var name: String = ""
    var title: String = ""
    /** 文件修改时间（秒），用于列表排序。 */
    var stamp: Long = 0
    var moveCount: Int = 0
    /** 列表次行信息（日期、来源、手数）。 */
    var metadata: String = ""
    /** 来源标记，见 sourceOf。 */
    var source: String = "imported"
}
