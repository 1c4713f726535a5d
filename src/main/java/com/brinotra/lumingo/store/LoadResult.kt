package com.brinotra.lumingo.store

import com.brinotra.lumingo.sgf.SgfRecord

/** load() 的结果：解析出的棋谱 + 读取/解析错误（空串=成功）。 */
class LoadResult {
    var record: SgfRecord = SgfRecord()
    var error: String = ""  // 空串 = 读取+解析都成功
}
