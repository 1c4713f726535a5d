/*
 * Runs one engine session over three EngineModule backends and keeps the values the UI reads in
 * Compose state. init stages the packaged model assets, looks for optional tf3 files, then picks a
 * backend by probing npu, gpu and cpu in turn, or copies those results from availabilityFrom.
 * beginSearch then writes the position to a shared SGF file and starts analysis on the active
 * module, poll reads snapshots, and pause or close end it. Switching backend or model stops a
 * running search first, and search, visit and time telemetry accumulates until drainTelemetry
 * resets it.
 */
package com.brinotra.lumingo.engine

import android.content.Context
import android.os.SystemClock
import android.system.Os
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.brinotra.lumingo.model.Analysis
import com.brinotra.lumingo.model.EngineModule
import com.brinotra.lumingo.report.ReportMetrics
import com.brinotra.lumingo.report.parseReport
import com.brinotra.lumingo.report.parseReportMetrics
import com.brinotra.lumingo.sgf.SgfPosition
import com.brinotra.lumingo.sgf.writePositionSgf
import com.brinotra.lumingo.store.TelemetryTotals
import java.io.File

/**
 * Identity strings testModel expects in each backend's probe report; a different non-empty
 * identity fails that probe.
 */
private const val EIGEN_IDENTITY = "android-eigen"
private const val MODEL_ASSET = "model.binpkg"
private const val MODEL_FILE = "model.bin.gz"
private const val MODEL_NAME_ASSET = "model-name.txt"
private const val NPU_FP16_BINARY_ASSET = "b18_npu_fp16.bin"
private const val NPU_FP16_MANIFEST_ASSET = "npu_fp16.mobile-katago.json"
private const val NPU_FP16_MANIFEST_FILE = "npu_fp16.mobile-katago.json"
private const val NPU_INT8_BINARY_ASSET = "b18_npu_int8.bin"
private const val NPU_INT8_MANIFEST_ASSET = "npu_int8.mobile-katago.json"
private const val NPU_INT8_MANIFEST_FILE = "npu_int8.mobile-katago.json"
private const val OPENCL_IDENTITY = "android-opencl"
private const val POSITION_FILE = "lumingo-position.sgf"
/**
 * Visits for each probe run in testModel; the probe only needs a valid report and a speed.
 */
private const val PROBE_VISITS = 2
private const val PROFILE_DEFAULT = 0
private const val QNN_IDENTITY = "android-qnn"
/**
 * init sets this environment variable to the app's native library directory, overwriting any
 * existing value, before staging the NPU assets.
 */
private const val QNN_LIBDIR_ENV = "LUMINGO_QNN_LIBDIR"
/**
 * These binaries must sit in the same directory as the tf3 NPU manifests for tf3Usable and
 * tf3Fp16Usable to become true.
 */
private const val TF3_NPU_BINARY_NAME = "lumingo-tf3-npu.bin"
private const val TF3_NPU_FP16_BINARY_NAME = "lumingo-tf3-npu-fp16.bin"

/**
 * When availabilityFrom is given, init copies its probe results instead of probing again.
 */
class EngineService(
    private val context: Context,
    private val modelLabel: String,
    private val availabilityFrom: EngineService? = null,
) {
    /**
     * One of cpu, gpu, npu-int8 or npu-fp16; it selects the module in activeModule and the model
     * file in modelPathForBackend.
     */
    var backend: String by mutableStateOf("cpu")
        private set
    var gpuUsable: Boolean by mutableStateOf(false)
        private set
    /**
     * Raw OpenClProbe text, kept so a later service can inherit it; plain field, not Compose
     * state.
     */
    var openClReport: String = ""
        private set
    var gpuProblem: String by mutableStateOf("")
        private set
    var npuUsable: Boolean by mutableStateOf(false)
        private set
    var npuProblem: String by mutableStateOf("")
        private set
    /**
     * Positions per second from each probe; stays 0.0 for a backend not probed or that failed.
     */
    var npuProbeSpeed: Double = 0.0
        private set
    var gpuProbeSpeed: Double = 0.0
        private set
    var cpuProblem: String = ""
        private set
    var cpuProbeSpeed: Double = 0.0
        private set
    /**
     * b18 or tf3; tf3 only takes effect through the files init found, and is refused on gpu.
     */
    var modelChoice: String by mutableStateOf("b18")
        private set
    var tf3Usable: Boolean by mutableStateOf(false)
        private set
    var tf3Fp16Usable: Boolean by mutableStateOf(false)
        private set

    private val cpu: EngineModule = EigenModule
    private val gpu: EngineModule = OpenClModule
    private val npu: EngineModule = QnnModule
    private val filesDir = context.filesDir

    /**
     * Absolute paths filled in by init; an empty string means not staged or not found, and the
     * sideloaded helpers treat it as absent.
     */
    private var weightsPath = ""
    private var externalModelPath = ""
    private var npuInt8ManifestPath = ""
    private var npuFp16ManifestPath = ""
    private var tf3RawPath = ""
    private var tf3NpuManifestPath = ""
    private var tf3NpuFp16ManifestPath = ""
    private var positionPath = ""
    /**
     * Sent to the module's setAnalysisParams as wideRootNoise and playoutDoublingAdvantage
     * respectively.
     */
    private var analysisBreadth = 0.04
    private var analysisAggression = 0.0

    /**
     * Set once assets are staged and cleared again if no backend passes; switch methods and
     * writePosition refuse to act while it is false.
     */
    private var ready = false
    private var searching = false
    private var problem: String by mutableStateOf("")
    private var displayName: String by mutableStateOf(modelLabel)
    private var rate: Double by mutableStateOf(0.0)
    private var rateLabel: String by mutableStateOf("last")

    /**
     * Baseline for countTelemetry; lastSeenAt of 0 means none, so the next count only records one.
     */
    private var lastSeenVisits = 0L
    private var lastSeenAt = 0L

    private var telSearches = 0L
    private var telVisits = 0L
    private var telSeconds = 0.0

    fun problemForTelemetry(): String = problem

    @Synchronized
    fun init() {
        // Returns at once after a successful init; a failed init leaves ready false so init can
        // run again.
        if (ready) return
        displayName = readModelName()
        positionPath = File(filesDir, POSITION_FILE).absolutePath
        // The weights are required: on failure the problem is recorded and init stops with ready
        // still false.
        weightsPath = try {
            stage(MODEL_ASSET, MODEL_FILE)
        } catch (error: Throwable) {
            problem = "engine assets unavailable: ${error.message}"
            return
        }
        tf3RawPath = firstReadable(TF3_RAW_CANDIDATES)
        tf3NpuManifestPath = firstReadable(TF3_NPU_MANIFEST_CANDIDATES)
        // tf3 needs the raw weights, the NPU manifest and the named binary in that manifest's
        // directory; the fp16 variant needs only its manifest and binary.
        tf3Usable = tf3RawPath.isNotEmpty() && tf3NpuManifestPath.isNotEmpty() &&
            File(File(tf3NpuManifestPath).parentFile, TF3_NPU_BINARY_NAME).canRead()
        tf3NpuFp16ManifestPath = firstReadable(TF3_NPU_FP16_MANIFEST_CANDIDATES)
        tf3Fp16Usable = tf3NpuFp16ManifestPath.isNotEmpty() &&
            File(File(tf3NpuFp16ManifestPath).parentFile, TF3_NPU_FP16_BINARY_NAME).canRead()
        // Not fatal: npuProblem is set, any manifest path not yet assigned stays empty, and with
        // no int8 manifest pickBackend keeps this message instead of probing.
        try {
            Os.setenv(QNN_LIBDIR_ENV, context.applicationInfo.nativeLibraryDir, true)
            npuInt8ManifestPath = stageNpu(
                NPU_INT8_MANIFEST_ASSET,
                NPU_INT8_MANIFEST_FILE,
                NPU_INT8_BINARY_ASSET,
            )
            npuFp16ManifestPath = stageNpu(
                NPU_FP16_MANIFEST_ASSET,
                NPU_FP16_MANIFEST_FILE,
                NPU_FP16_BINARY_ASSET,
            )
        } catch (error: Throwable) {
            npuProblem = "npu assets unavailable: ${error.message}"
        }
        // Must come before pickBackend, because writePosition refuses to write the probe position
        // while not ready.
        ready = true
        // Copies probe results and picks npu-int8, then gpu, then cpu without running any probe;
        // cpuProblem and problem are not copied.
        availabilityFrom?.let { prior ->
            openClReport = prior.openClReport
            gpuProblem = prior.gpuProblem
            gpuUsable = prior.gpuUsable
            npuProblem = prior.npuProblem
            npuUsable = prior.npuUsable
            npuProbeSpeed = prior.npuProbeSpeed
            gpuProbeSpeed = prior.gpuProbeSpeed
            cpuProbeSpeed = prior.cpuProbeSpeed
            backend = if (npuUsable) "npu-int8" else if (gpuUsable) "gpu" else "cpu"
            Log.i("LuminGoEngine", "init(inherited) backend=$backend")
            return
        }
        pickBackend()
        // pickBackend sets problem only when the probe file fails or all three backends fail,
        // leaving the service not ready.
        if (problem.isNotEmpty()) ready = false
        Log.i(
            "LuminGoEngine",
            "init backend=$backend npuUsable=$npuUsable gpuUsable=$gpuUsable " +
                "npuProblem=$npuProblem problem=$problem",
        )
    }

    @Synchronized
    fun setExternalModel(path: String) {
        // Ignored before init or when unchanged; a running search is stopped so the next
        // beginSearch loads the new file through modelPathForBackend.
        if (path == externalModelPath || !ready) return
        if (searching) close()
        externalModelPath = path
        // Clearing rate and problem makes statusLine read no search yet until the new model
        // reports.
        rate = 0.0; rateLabel = "last"; problem = ""
    }

    @Synchronized
    fun switchBackend(name: String) {
        // Unknown names and backends whose probe failed are ignored silently; both NPU variants
        // depend on npuUsable, which only the int8 probe sets.
        if (name == backend || !ready) return
        if (name != "cpu" && name != "gpu" && name != "npu-int8" && name != "npu-fp16") return
        if ((name == "npu-int8" || name == "npu-fp16") && !npuUsable) return
        if (name == "gpu" && !gpuUsable) return
        if (searching) close()
        backend = name
        // Keeps the rules switchModel enforces, falling back to b18 where tf3 cannot run on the
        // new backend.
        if (name == "gpu" && modelChoice == "tf3") modelChoice = "b18"
        if (name == "npu-fp16" && modelChoice == "tf3" && !tf3Fp16Usable) modelChoice = "b18"
        rate = 0.0; rateLabel = "last"; problem = ""
        // Reapplies the stored params so the newly active module gets them.
        activeModule().setAnalysisParams(analysisBreadth, analysisAggression)
    }

    @Synchronized
    fun switchModel(name: String) {
        if (name == modelChoice || !ready) return
        if (name != "b18" && name != "tf3") return
        // Mirrors switchBackend: tf3 is refused on gpu, needs tf3Fp16Usable on npu-fp16 and
        // tf3Usable on cpu or npu-int8.
        if (name == "tf3" && backend == "gpu") return
        if (name == "tf3" && backend == "npu-fp16" && !tf3Fp16Usable) return
        if (name == "tf3" && backend != "npu-fp16" && !tf3Usable) return
        if (searching) close()
        modelChoice = name
        rate = 0.0; rateLabel = "last"; problem = ""
    }

    @Synchronized
    fun setAnalysisParams(aggression: Double, breadth: Double) {
        analysisAggression = aggression
        analysisBreadth = breadth
        // The module receives breadth first, then aggression; the stored values are reapplied by
        // beginSearch and switchBackend.
        activeModule().setAnalysisParams(breadth, aggression)
    }

    /**
     * Adds visits gained and time passed since the previous call; a drop in visits adds none, but
     * time still counts. Example: baseline 100 visits at 1000 ms, then 350 at 3500 ms adds 250
     * visits and 2.5 s.
     */
    private fun countTelemetry(visits: Long) {
        val now = SystemClock.elapsedRealtime()
        if (lastSeenAt > 0) {
            val delta = visits - lastSeenVisits
            if (delta > 0) telVisits += delta
            telSeconds += (now - lastSeenAt) / 1000.0
        }
        lastSeenVisits = visits.coerceAtLeast(0)
        lastSeenAt = now
    }

    @Synchronized
    fun drainTelemetry(): TelemetryTotals {
        // While searching, this bills time up to now with no new visits before the totals reset.
        if (searching) countTelemetry(lastSeenVisits)
        val totals = TelemetryTotals(telSearches, telVisits, telSeconds)
        telSearches = 0
        telVisits = 0
        telSeconds = 0.0
        // With the baseline cleared, the next countTelemetry only records a new one, so time
        // between this drain and that call is not counted.
        lastSeenAt = 0
        return totals
    }

    @Synchronized
    fun beginSearch(position: SgfPosition): Boolean {
        val file = writePosition(position)
        // A write error, including not being ready, clears searching and returns false without
        // calling the module.
        if (file.error.isNotEmpty()) { problem = file.error; searching = false; return false }
        activeModule().setAnalysisParams(analysisBreadth, analysisAggression)
        val report = activeModule().startAnalysis(
            modelPathForBackend(),
            file.path,
            position.moves.size,
            positionKey(position),
            searchThreads(),
            nnThreads(),
        )
        // Success rests only on the parsed error field; rate is still updated from a failed report
        // that carries a speed.
        val analysis = parseReport(report)
        searching = analysis.error.isEmpty()
        problem = analysis.error
        recordRate(parseReportMetrics(report))
        // Only started searches count toward telSearches; their first visits feed countTelemetry,
        // setting a baseline if none exists.
        if (searching) { telSearches++; countTelemetry(analysis.visits.toLong()) }
        return searching
    }

    @Synchronized
    fun poll(): Analysis {
        // When idle, returns an Analysis carrying the last problem, or no search if there is none.
        if (!searching) return failed(problem.ifEmpty { "no search" })
        val analysis = finish(activeModule().snapshotContinuous())
        // Failed snapshots leave telemetry untouched.
        if (analysis.error.isEmpty()) countTelemetry(analysis.visits.toLong())
        return analysis
    }

    @Synchronized
    fun pause() {
        if (!searching) return
        // Cleared before the native pause, so the service counts as stopped whatever that call
        // reports.
        searching = false
        val paused = parseReport(activeModule().pauseAnalysis())
        countTelemetry(paused.visits.toLong())
        // Final visits are counted, then the baseline is dropped so the paused time is not billed
        // later.
        lastSeenAt = 0
        problem = paused.error
    }

    @Synchronized
    fun close() {
        // Unlike pause, this always calls the native stop, even when nothing is running.
        val closed = parseReport(activeModule().stopContinuous())
        searching = false
        countTelemetry(closed.visits.toLong())
        lastSeenAt = 0
        // A no session reply means nothing was running and is not kept as a problem.
        problem = if (closed.error == "no session") "" else closed.error
    }

    fun modelName(): String {
        val path = modelPathForBackend()
        // Packaged files show the name from model-name.txt; external and tf3 files show their file
        // name.
        return if (path == weightsPath || path == npuInt8ManifestPath || path == npuFp16ManifestPath) displayName else File(path).name
    }

    fun packagedModelName(): String = displayName
    fun isSearching(): Boolean = searching
    val isReady: Boolean get() = ready
    fun positionsPerSecond(): Double = rate

    fun statusLine(): String {
        val speed = when {
            rate > 0.0 -> "${rate.toFixed(1)} positions/s $rateLabel"
            problem.isNotEmpty() -> problem
            else -> "no search yet"
        }
        // Notes are added only for hardware not in use: the gpu note on cpu, the npu note on cpu
        // or gpu.
        val gpuNote = if (backend == "cpu" && gpuProblem.isNotEmpty()) " | gpu: $gpuProblem" else ""
        val npuNote = if (backend != "npu-int8" && backend != "npu-fp16" && npuProblem.isNotEmpty()) " | npu: $npuProblem" else ""
        return "backend $backend | $displayName | $speed$gpuNote$npuNote"
    }

    /**
     * Falls back to modelLabel when the asset is missing, unreadable or blank.
     */
    private fun readModelName(): String = try {
        context.assets.open(MODEL_NAME_ASSET).bufferedReader().use { it.readText().trim() }
            .ifEmpty { modelLabel }
    } catch (_: Throwable) {
        modelLabel
    }

    // Copies the asset only when the staged file's size differs from it.
    private fun stage(assetName: String, fileName: String): String {
        val file = File(filesDir, fileName)
        // A missing file has length 0, so it is copied unless the asset is empty; an asset of
        // equal size is taken as already staged.
        if (file.length() != assetSize(assetName)) {
            context.assets.open(assetName).use { input ->
                file.outputStream().use { output -> input.copyTo(output, 1 shl 16) }
            }
        }
        return file.absolutePath
    }

    /**
     * AssetManager.openFd throws for assets stored compressed in the APK; that error reaches
     * init's catch.
     */
    private fun assetSize(assetName: String): Long =
        context.assets.openFd(assetName).use { it.length }

    /**
     * The binary is staged under its asset name with the size check, while the manifest is
     * rewritten on every call; returns the manifest path the npu module loads.
     */
    private fun stageNpu(
        manifestAsset: String,
        manifestFile: String,
        binaryAsset: String,
    ): String {
        stage(binaryAsset, binaryAsset)
        val manifest = File(filesDir, manifestFile)
        context.assets.open(manifestAsset).use { input ->
            manifest.outputStream().use { output -> input.copyTo(output, 1 shl 16) }
        }
        return manifest.absolutePath
    }

    /**
     * npu is probed first, then gpu; cpu is probed only when both fail, so cpuProbeSpeed stays 0.0
     * when an accelerator is chosen.
     */
    private fun pickBackend() {
        val probe = writePosition(probePosition())
        if (probe.error.isNotEmpty()) { problem = probe.error; return }
        npuProblem = if (npuInt8ManifestPath.isEmpty()) {
            npuProblem.ifEmpty { "npu assets not staged" }
        } else {
            testModel(npu, QNN_IDENTITY, npuInt8ManifestPath) { npuProbeSpeed = it }
        }
        npuUsable = npuProblem.isEmpty()
        val gpuSkip = gpuSkipReason()
        gpuProblem = if (gpuSkip.isEmpty()) {
            // Tuning files and the home data dir are set up before the OpenCL probe runs.
            GpuTuneFiles.seed(context)
            gpu.setHomeDataDir(filesDir.absolutePath)
            testModel(gpu, OPENCL_IDENTITY, weightsPath) { gpuProbeSpeed = it }
        } else {
            gpuSkip
        }
        gpuUsable = gpuProblem.isEmpty()
        backend = when {
            npuUsable -> "npu-int8"
            gpuUsable -> "gpu"
            else -> {
                cpuProblem = testModel(cpu, EIGEN_IDENTITY, weightsPath) { cpuProbeSpeed = it }
                if (cpuProblem.isEmpty()) "cpu" else {
                    // All three failing leaves backend as it was and sets problem, which makes
                    // init mark the service not ready.
                    problem = "no engine: npu $npuProblem | gpu $gpuProblem | cpu $cpuProblem"
                    return
                }
            }
        }
    }

    /**
     * A device counts only if a line of the native probe report contains numeric PASS or signature
     * PASS; a probe that throws skips the gpu with the error class name.
     */
    private fun gpuSkipReason(): String {
        val report = try {
            OpenClProbe.nativeProbe()
        } catch (error: Throwable) {
            return "probe unavailable: ${error.javaClass.name}"
        }
        openClReport = report
        return if (report.lineSequence().any { it.contains("numeric PASS") || it.contains("signature PASS") })
            "" else "no OpenCL device that computes"
    }

    /**
     * Runs a PROBE_VISITS analysis of the probe position at move 0 with thread counts 0; returns
     * an empty string on success, else a reason. A report with no identity is accepted, but an
     * OpenCL probe reporting android-eigen returns answered as android-eigen.
     */
    private fun testModel(
        target: EngineModule,
        expectIdentity: String,
        modelPath: String,
        onSpeed: (Double) -> Unit = {},
    ): String {
        val raw = try {
            target.analyze(modelPath, positionPath, 0, PROBE_VISITS, 0, 0)
        } catch (error: Throwable) {
            return "load failed: ${error.javaClass.name}"
        }
        val analysis = parseReport(raw)
        if (analysis.error.isNotEmpty()) return analysis.error
        val metrics = parseReportMetrics(raw)
        if (metrics.backendIdentity.isNotEmpty() && metrics.backendIdentity != expectIdentity) {
            return "answered as ${metrics.backendIdentity}"
        }
        onSpeed(metrics.positionsPerSecond)
        return ""
    }

    /**
     * Both NPU variants share the QNN module; only the model path differs.
     */
    private fun activeModule(): EngineModule = when (backend) {
        "cpu" -> cpu
        "npu-int8", "npu-fp16" -> npu
        else -> gpu
    }

    private fun modelPathForBackend(): String = when (backend) {
        "npu-int8" -> sideloadedNpu(npuInt8ManifestPath)
        "npu-fp16" -> sideloadedNpuFp16(npuFp16ManifestPath)
        else -> sideloadedRaw(weightsPath)
    }

    /**
     * An external .mobile-katago.json replaces the packaged manifest, and any other external file
     * is ignored here; an external file takes priority over tf3.
     */
    private fun sideloadedNpu(packaged: String): String = when {
        externalModelPath.isNotEmpty() ->
            if (externalModelPath.endsWith(".mobile-katago.json")) externalModelPath else packaged
        modelChoice == "tf3" && tf3NpuManifestPath.isNotEmpty() -> tf3NpuManifestPath
        else -> packaged
    }

    private fun sideloadedNpuFp16(packaged: String): String = when {
        externalModelPath.isNotEmpty() ->
            if (externalModelPath.endsWith(".mobile-katago.json")) externalModelPath else packaged
        modelChoice == "tf3" && tf3NpuFp16ManifestPath.isNotEmpty() -> tf3NpuFp16ManifestPath
        else -> packaged
    }

    /**
     * The reverse of the NPU rule: an external file that is not a manifest replaces the packaged
     * weights for cpu and gpu.
     */
    private fun sideloadedRaw(packaged: String): String = when {
        externalModelPath.isNotEmpty() ->
            if (externalModelPath.endsWith(".mobile-katago.json")) packaged else externalModelPath
        modelChoice == "tf3" && tf3RawPath.isNotEmpty() -> tf3RawPath
        else -> packaged
    }

    /**
     * Returns the first readable candidate, or an empty string when none is readable.
     */
    private fun firstReadable(paths: List<String>): String =
        paths.firstOrNull { File(it).canRead() }.orEmpty()

    /**
     * Only cpu gets a thread count from cpuThreads; the other backends pass 0 for both.
     */
    private fun searchThreads(): Int = if (backend == "cpu") cpuThreads() else 0
    private fun nnThreads(): Int = if (backend == "cpu") cpuThreads() else 0

    /**
     * Every probe and search overwrites the same file at positionPath.
     */
    private fun writePosition(position: SgfPosition): PositionFile {
        if (!ready) return PositionFile("", problem.ifEmpty { "engine not initialised" })
        return try {
            File(positionPath).writeText(writePositionSgf(position))
            PositionFile(positionPath, "")
        } catch (error: Throwable) {
            PositionFile("", "position sgf write failed: ${error.message}")
        }
    }

    private fun finish(report: String): Analysis {
        val analysis = parseReport(report)
        analysis.backend = backend
        recordRate(parseReportMetrics(report))
        return analysis
    }

    /**
     * Prefers the last rate, then the plain rate, then the average, which alone is labelled avg;
     * when all are 0 the previous rate stays. Example: last 0, plain 0, avg 40.5 gives 40.5 avg.
     */
    private fun recordRate(metrics: ReportMetrics) {
        when {
            metrics.positionsPerSecondLast > 0.0 -> {
                rate = metrics.positionsPerSecondLast
                rateLabel = "last"
            }
            metrics.positionsPerSecond > 0.0 -> {
                rate = metrics.positionsPerSecond
                rateLabel = "last"
            }
            metrics.positionsPerSecondAvg > 0.0 -> {
                rate = metrics.positionsPerSecondAvg
                rateLabel = "avg"
            }
        }
    }

    private fun failed(message: String): Analysis =
        Analysis().also {
            it.backend = backend
            it.error = message
        }
}
