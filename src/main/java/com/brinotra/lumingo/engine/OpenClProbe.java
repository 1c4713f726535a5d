package com.brinotra.lumingo.engine;

/** JNI wrapper for the OpenCL device probe (libopenclprobe.so). */
public final class OpenClProbe {
    static { System.loadLibrary("openclprobe"); }
    private OpenClProbe() {}
    /**
     * If libopenclprobe.so fails to load during class initialization, calling this throws
     * UnsatisfiedLinkError.
     */
    public static native String nativeProbe();
}
