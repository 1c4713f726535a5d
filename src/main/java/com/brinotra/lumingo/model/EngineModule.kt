/*
 * Only setHomeDataDir has a default body, and that body does nothing, so implementations may skip
 * it; every other method must be implemented.
 */
package com.brinotra.lumingo.model

/** 一个引擎后端（CPU / GPU / NPU）的原生调用；每个方法返回引擎的报告文本。 */
interface EngineModule {
    fun setHomeDataDir(dir: String?) {}
    fun analyze(model: String, sgf: String, moves: Int, visits: Int, searchThreads: Int, nnThreads: Int): String
    fun startContinuous(model: String, sgf: String, moves: Int, searchThreads: Int, nnThreads: Int): String
    fun snapshotContinuous(): String
    fun stopContinuous(): String
    fun startAnalysis(model: String, sgf: String, moves: Int, key: String, searchThreads: Int, nnThreads: Int): String
    fun pauseAnalysis(): String
    /**
     * This is the only method with no return value, so it yields no report text.
     */
    fun setAnalysisParams(wideRootNoise: Double, playoutDoublingAdvantage: Double)
}
