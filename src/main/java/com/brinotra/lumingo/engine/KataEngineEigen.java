/*
 * Static JNI entry points into the native kataengine_eigen library, loaded once when the class
 * initializes; most calls return their results as strings.
 */
package com.brinotra.lumingo.engine;

public final class KataEngineEigen {
    static {
        // A failed load aborts class initialization, leaving every native method here unusable.
        System.loadLibrary("kataengine_eigen");
    }

    private KataEngineEigen() {}

    public static native String nativeAnalyze(String model, String sgf, int moves, int visits, int searchThreads, int nnThreads);
    public static native String nativeStartContinuous(String model, String sgf, int moves, int searchThreads, int nnThreads);
    public static native String nativeSnapshotContinuous();
    public static native String nativeStopContinuous();
    /**
     * Takes the same arguments as nativeStartContinuous, plus key inserted after moves.
     */
    public static native String nativeStartAnalysis(String model, String sgf, int moves, String key, int searchThreads, int nnThreads);
    public static native String nativePauseAnalysis();
    public static native void nativeSetAnalysisParams(double wideRootNoise, double playoutDoublingAdvantage);
    public static native String nativeBackendIdentity();
}
