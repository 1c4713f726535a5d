package com.brinotra.lumingo

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * Standalone Compose harness for UI smoke checks.
 *
 * It does not initialize the inference engine.
 */
class UiSmokeActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No session, store or engine is created here, unlike in RemoteMatchActivity.
        setContent { BoardSmoke() }
    }
}
