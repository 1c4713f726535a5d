/*
 * A mutable result holder whose fields start empty or zero until an analysis fills them.
 */
package com.brinotra.lumingo.model

/** 一次分析的结果：访问数、神经网络评估数、耗时、候选表；error 非空表示失败原因。 */
class Analysis {
    var error: String = ""
    var backend: String = ""
    var visits: Int = 0
    var positions: Int = 0
    var elapsedSeconds: Double = 0.0
    var candidates: MutableList<Candidate> = mutableListOf()
}
