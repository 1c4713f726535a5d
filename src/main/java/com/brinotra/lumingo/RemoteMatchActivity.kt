/*
 * Builds a remote match session from the launching intent's extras, wiring a new GameStore, an
 * EngineService for the packaged model asset and an EngineQueue into it, then hands the session to
 * the Compose RemoteMatchApp under LuminTheme. The session is created in onCreate and released in
 * onDestroy, so its lifetime follows this activity instance.
 */
package com.brinotra.lumingo

import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import com.brinotra.lumingo.engine.EngineQueue
import com.brinotra.lumingo.engine.EngineService
import com.brinotra.lumingo.engine.RemoteMatchSession
import com.brinotra.lumingo.store.GameStore
import com.brinotra.lumingo.ui.LuminTheme
import androidx.activity.ComponentActivity

/**
 * Activity that hosts a remote match session.
 *
 * Intent extras:
 * - [EXTRA_BASE_URL] backend base URL
 * - [EXTRA_MATCH_ID] match id
 * - [EXTRA_JOIN_TOKEN] join token
 * - [EXTRA_DEVICE_NAME] display name (optional, defaults to manufacturer and model)
 * - [EXTRA_DEVICE_ID] device id (optional)
 * - [EXTRA_BACKEND] requested backend (optional, default cpu)
 * - [EXTRA_MODEL_PATH] model path (optional)
 * - [EXTRA_AUTO_JOIN] auto-join flag passed to the UI (default false)
 */
class RemoteMatchActivity : ComponentActivity() {
    /**
     * Assigned only in onCreate; onDestroy reads it, so it must be set before any teardown.
     */
    private lateinit var session: RemoteMatchSession

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the Compose content draw behind the system bars instead of being inset by the
        // window.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        val store = GameStore()
        val engineService = EngineService(applicationContext, "assets/model.binpkg")
        val engineQueue = EngineQueue()

        // Missing extras become empty strings rather than null, and the session is still built
        // with them.
        val baseUrl = intent.getStringExtra(EXTRA_BASE_URL).orEmpty()
        val matchId = intent.getStringExtra(EXTRA_MATCH_ID).orEmpty()
        val joinToken = intent.getStringExtra(EXTRA_JOIN_TOKEN).orEmpty()
        // Backend defaults to "cpu"; model path and device id default to empty strings.
        val backend = intent.getStringExtra(EXTRA_BACKEND) ?: "cpu"
        val modelPath = intent.getStringExtra(EXTRA_MODEL_PATH) ?: ""
        val deviceId = intent.getStringExtra(EXTRA_DEVICE_ID) ?: ""

        session = RemoteMatchSession(
            context = applicationContext,
            store = store,
            engine = engineService,
            queue = engineQueue,
            baseUrl = baseUrl,
            matchId = matchId,
            joinToken = joinToken,
            backend = backend,
            modelPath = modelPath,
            deviceId = deviceId
        )

        // Used only by the UI; falls back to the build manufacturer and model joined after
        // "Android".
        val deviceName = intent.getStringExtra(EXTRA_DEVICE_NAME)
            ?: "Android ${Build.MANUFACTURER} ${Build.MODEL}"

        setContent {
            LuminTheme {
                // The auto-join flag is false when the extra is absent.
                RemoteMatchApp(session, deviceName, intent.getBooleanExtra(EXTRA_AUTO_JOIN, false))
            }
        }
    }

    override fun onDestroy() {
        // Each onCreate builds its own session, so this releases exactly that instance before the
        // activity finishes tearing down.
        session.destroy()
        super.onDestroy()
    }

    /**
     * Intent extra keys that callers must use when starting this activity.
     */
    companion object {
        const val EXTRA_BASE_URL = "base_url"
        const val EXTRA_MATCH_ID = "match_id"
        const val EXTRA_JOIN_TOKEN = "join_token"
        const val EXTRA_DEVICE_NAME = "device_name"
        const val EXTRA_DEVICE_ID = "device_id"
        const val EXTRA_BACKEND = "backend"
        const val EXTRA_MODEL_PATH = "model_path"
        const val EXTRA_AUTO_JOIN = "auto_join"
    }
}
