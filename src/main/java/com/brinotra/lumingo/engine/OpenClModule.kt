/*
 * Implements EngineModule for the OpenCL native library. Each method passes its arguments
 * unchanged to the matching KataEngineOpenCL native function and returns the native string as it
 * is, with no parsing or checks. The object has no fields, so any state kept between calls lives
 * behind the native functions. Unlike QnnModule, it also forwards setHomeDataDir, and a null
 * directory is passed through too.
 */
package com.brinotra.lumingo.engine

import com.brinotra.lumingo.model.EngineModule

internal object OpenClModule : EngineModule {
    override fun analyze(model: String, sgf: String, moves: Int, visits: Int,
                         searchThreads: Int, nnThreads: Int): String =
        KataEngineOpenCL.nativeAnalyze(model, sgf, moves, visits, searchThreads, nnThreads)

    override fun startContinuous(model: String, sgf: String, moves: Int,
                                 searchThreads: Int, nnThreads: Int): String =
        KataEngineOpenCL.nativeStartContinuous(model, sgf, moves, searchThreads, nnThreads)

    override fun snapshotContinuous(): String = KataEngineOpenCL.nativeSnapshotContinuous()
    override fun stopContinuous(): String = KataEngineOpenCL.nativeStopContinuous()

    override fun startAnalysis(model: String, sgf: String, moves: Int,
                               key: String, searchThreads: Int, nnThreads: Int): String =
        KataEngineOpenCL.nativeStartAnalysis(model, sgf, moves, key, searchThreads, nnThreads)

    override fun pauseAnalysis(): String = KataEngineOpenCL.nativePauseAnalysis()

    override fun setAnalysisParams(wideRootNoise: Double, playoutDoublingAdvantage: Double) =
        KataEngineOpenCL.nativeSetAnalysisParams(wideRootNoise, playoutDoublingAdvantage)

    override fun setHomeDataDir(dir: String?) = KataEngineOpenCL.nativeSetHomeDataDir(dir)
}
