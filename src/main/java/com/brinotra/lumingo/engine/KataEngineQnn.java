package com.brinotra.lumingo.engine;

/**
 * JNI bindings for the QNN variant of the embedded Go engine
 * (libkataengine_qnn.so).
 */
public final class KataEngineQnn {
    static {
        // Loaded at class initialization; if libkataengine_qnn.so cannot be found,
        // UnsatisfiedLinkError is thrown on first use.
        System.loadLibrary("kataengine_qnn");
    }

    private KataEngineQnn() {}

    public static native String nativeAnalyze(
            String model,
            String sgf,
            int moves,
            int visits,
            int searchThreads,
            int nnThreads);

    /** Starts a continuous analysis session. */
    public static native String nativeStartContinuous(
            String model,
            String sgf,
            int moves,
            int searchThreads,
            int nnThreads);

    /** Newest snapshot of the continuous session. */
    public static native String nativeSnapshotContinuous();

    /** Stops the continuous session. */
    public static native String nativeStopContinuous();

    /**
     * Same parameter order as the OpenCL binding, with key inserted after moves.
     */
    public static native String nativeStartAnalysis(
            String model, String sgf, int moves,
            String key, int searchThreads, int nnThreads);

    public static native String nativePauseAnalysis();

    /**
     * Returns no status; nothing here reports whether the values took effect.
     */
    public static native void nativeSetAnalysisParams(double wideRootNoise, double playoutDoublingAdvantage);

    /** Identity of the engine's resolved backend. */
    public static native String nativeBackendIdentity();
}
