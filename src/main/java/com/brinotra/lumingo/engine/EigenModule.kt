/*
 * Routes each call of this EngineModule except setHomeDataDir straight to the matching native
 * function on KataEngineEigen, passing arguments unchanged and returning its report strings as
 * they come. The object holds no state of its own.
 */
package com.brinotra.lumingo.engine

import com.brinotra.lumingo.model.EngineModule

// Eigen 后端的 EngineModule 实现:逐个转发到 [KataEngineEigen]。
internal object EigenModule : EngineModule {
    /**
     * Not forwarded to native code: this runs the EngineModule default body, so home data dir
     * handling here is whatever that default does.
     */
    override fun setHomeDataDir(homeDataDir: String?) = super.setHomeDataDir(homeDataDir)
    override fun analyze(model: String, sgf: String, moves: Int, visits: Int, searchThreads: Int, nnThreads: Int): String =
        KataEngineEigen.nativeAnalyze(model, sgf, moves, visits, searchThreads, nnThreads)
    override fun startContinuous(model: String, sgf: String, moves: Int, searchThreads: Int, nnThreads: Int): String =
        KataEngineEigen.nativeStartContinuous(model, sgf, moves, searchThreads, nnThreads)
    override fun snapshotContinuous(): String = KataEngineEigen.nativeSnapshotContinuous()
    override fun stopContinuous(): String = KataEngineEigen.nativeStopContinuous()
    override fun startAnalysis(model: String, sgf: String, moves: Int, key: String, searchThreads: Int, nnThreads: Int): String =
        KataEngineEigen.nativeStartAnalysis(model, sgf, moves, key, searchThreads, nnThreads)
    override fun pauseAnalysis(): String = KataEngineEigen.nativePauseAnalysis()
    override fun setAnalysisParams(wideRootNoise: Double, playoutDoublingAdvantage: Double) =
        KataEngineEigen.nativeSetAnalysisParams(wideRootNoise, playoutDoublingAdvantage)
}
