/*
 * Implements EngineModule for the QNN native library. Each argument goes straight to the matching
 * KataEngineQnn native function, and the string that comes back is returned without parsing. The
 * object keeps no fields, so any state between calls lives behind the native functions.
 * setHomeDataDir is not overridden here, so the version EngineModule itself provides applies.
 */
package com.brinotra.lumingo.engine

import com.brinotra.lumingo.model.EngineModule

internal object QnnModule : EngineModule {
    override fun analyze(model: String, sgf: String, moves: Int, visits: Int,
                         searchThreads: Int, nnThreads: Int): String =
        KataEngineQnn.nativeAnalyze(model, sgf, moves, visits, searchThreads, nnThreads)

    override fun startContinuous(model: String, sgf: String, moves: Int,
                                 searchThreads: Int, nnThreads: Int): String =
        KataEngineQnn.nativeStartContinuous(model, sgf, moves, searchThreads, nnThreads)

    override fun snapshotContinuous(): String = KataEngineQnn.nativeSnapshotContinuous()
    override fun stopContinuous(): String = KataEngineQnn.nativeStopContinuous()

    override fun startAnalysis(model: String, sgf: String, moves: Int,
                               key: String, searchThreads: Int, nnThreads: Int): String =
        KataEngineQnn.nativeStartAnalysis(model, sgf, moves, key, searchThreads, nnThreads)

    override fun pauseAnalysis(): String = KataEngineQnn.nativePauseAnalysis()

    override fun setAnalysisParams(wideRootNoise: Double, playoutDoublingAdvantage: Double) =
        KataEngineQnn.nativeSetAnalysisParams(wideRootNoise, playoutDoublingAdvantage)
}
