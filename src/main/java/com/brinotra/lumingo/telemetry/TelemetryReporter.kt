/*
 * Drains pending diagnostics from the engine into a TelemetryStore and sends one JSON report per
 * flush over HTTP in the background. flush does the draining and builds the payload on the
 * caller's thread. It then hands only the finished string to a single worker thread, so posts run
 * one at a time in submission order. Network or HTTP failures are only logged, and nothing is
 * retried.
 */
package com.brinotra.lumingo.telemetry

import android.content.Context
import android.os.Build
import android.util.Log
import com.brinotra.lumingo.engine.EngineService
import com.brinotra.lumingo.store.TelemetryStore
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

private const val ENDPOINT = "https://telemetry.example/v1/diagnostics"

object TelemetryReporter {

    private const val TAG = "LuminGoTelemetry"

    /**
     * With a single worker thread, two quick flushes never post at the same time; each waits for
     * the one before it.
     */
    private val executor = Executors.newSingleThreadExecutor()

    fun flush(context: Context, engine: EngineService) {
        val app = context.applicationContext
        val store = TelemetryStore(app)
        store.add(engine.drainTelemetry())

        // The payload is built before the handoff so the background thread reads no engine or
        // store state; only the finished string crosses threads.
        val payload = buildJson(store, engine)
        executor.execute { post(payload) }
    }

    private fun buildJson(store: TelemetryStore, engine: EngineService): String {
        return JSONObject().apply {
            put("schema_version", 1)
            put("install_id", store.installId)
            put("app_version", "1.2.7-android.27 (27)")

            put("brand", Build.BRAND)
            put("model", Build.MODEL)
            put("android_sdk", Build.VERSION.SDK_INT)
            put("android_release", Build.VERSION.RELEASE)

            put("backend", engine.backend)
            put("engine_ready", engine.isReady)
            put("engine_problem", engine.problemForTelemetry())

            put("npu", leg(engine.npuUsable, engine.npuProbeSpeed, engine.npuProblem))
            put("gpu", leg(engine.gpuUsable, engine.gpuProbeSpeed, engine.gpuProblem))
            // The CPU leg is always reported as usable, unlike the NPU and GPU legs, which take
            // their flags from the engine.
            put("cpu", leg(true, engine.cpuProbeSpeed, engine.cpuProblem))

            put(
                "totals",
                JSONObject().apply {
                    put("searches", store.searches)
                    put("visits", store.visits)
                    put("analysis_seconds", store.analysisSeconds)
                },
            )
        }.toString()
    }

    private fun leg(usable: Boolean, speed: Double, problem: String): JSONObject {
        return JSONObject().apply {
            put("usable", usable)
            put("positions_per_sec", speed)
            // take(300) keeps at most the first 300 characters of the problem text; a shorter
            // string passes unchanged.
            put("problem", problem.take(300))
        }
    }

    private fun post(body: String) {
        try {
            // The system property lumingo.telemetry.url points the post elsewhere (a stand-in here).
            val connection = URL(System.getProperty("lumingo.telemetry.url", ENDPOINT)).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // Reading responseCode sends the request and waits for the reply, bounded by the
            // 10-second read timeout.
            val code = connection.responseCode
            connection.disconnect()
            // Only 204 counts as accepted, so even a 200 response is logged as rejected.
            if (code == HttpURLConnection.HTTP_NO_CONTENT) {
                Log.i(TAG, "diagnostics accepted")
            } else {
                Log.w(TAG, "diagnostics rejected: http $code")
            }
        } catch (e: Exception) {
            Log.w(TAG, "post failed: ${e.message}")
        }
    }
}
