package com.brinotra.lumingo.engine;

/**
 * JNI bindings for the OpenCL variant of the embedded Go engine
 * (libkataengine_opencl.so).
 */
public final class KataEngineOpenCL {
    static {
        // Runs once at class initialization; a missing libkataengine_opencl.so surfaces as
        // UnsatisfiedLinkError the first time this class is touched.
        System.loadLibrary("kataengine_opencl");
    }

    private KataEngineOpenCL() {}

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
     * By signature, differs from nativeStartContinuous only by key, passed as a string
     * after moves.
     */
    public static native String nativeStartAnalysis(
            String model, String sgf, int moves,
            String key, int searchThreads, int nnThreads);

    public static native String nativePauseAnalysis();

    /**
     * Returns nothing, so callers get no confirmation that the values were applied.
     */
    public static native void nativeSetAnalysisParams(double wideRootNoise, double playoutDoublingAdvantage);

    /** Sets the engine's home data directory. */
    public static native void nativeSetHomeDataDir(String homeDataDir);

    /** Identity of the engine's resolved backend. */
    public static native String nativeBackendIdentity();
}
