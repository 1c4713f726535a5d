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
            String gtpCommands,
            String katagoSection,
            int maxVisits,
            int reportAnalysisWinratesAs,
            int topMoveLimit,
            int graphThreadsOverride);

    /** Starts a continuous analysis session. */
    public static native String nativeStartContinuous(
            String gtpCommands,
            String katagoSection,
            int visitsInitial,
            int topN,
            int graphThreadsOverride);

    /** Newest snapshot of the continuous session. */
    public static native String nativeSnapshotContinuous();

    /** Stops the continuous session. */
    public static native String nativeStopContinuous();

    /**
     * Same parameter order as the OpenCL binding, with initialPlayer inserted after visitsInitial.
     */
    public static native String nativeStartAnalysis(
            String gtpCommands, String katagoSection, int visitsInitial,
            String initialPlayer, int topN, int graphThreadsOverride);

    public static native String nativePauseAnalysis();

    /**
     * Returns no status; nothing here reports whether the values took effect.
     */
    public static native void nativeSetAnalysisParams(double winrate, double score);

    /** Identity of the engine's resolved backend. */
    public static native String nativeBackendIdentity();
}
