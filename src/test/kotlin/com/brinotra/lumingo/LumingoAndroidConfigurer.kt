package com.brinotra.lumingo

import org.robolectric.config.AndroidConfigurer
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.internal.bytecode.Interceptors
import org.robolectric.internal.bytecode.ShadowProviders

/** Keeps the JNI classes (the engine, OpenCV, ONNX Runtime) out of Robolectric's sandboxes: a native library loads into one class loader only. */
class LumingoAndroidConfigurer(shadowProviders: ShadowProviders) : AndroidConfigurer(shadowProviders) {
    override fun configure(builder: InstrumentationConfiguration.Builder, interceptors: Interceptors) {
        super.configure(builder, interceptors)
        builder.doNotAcquireClass("com.brinotra.lumingo.engine.KataEngineEigen")
        for (native in listOf("org.opencv.", "nu.pattern.", "ai.onnxruntime.")) builder.doNotAcquirePackage(native)
    }
}
