/*
 * Starts the app as a single activity. onCreate builds settings, stores, engine, queue and
 * sessions, and bundles them into AppModel before showing the Compose UI. Both stores read
 * filesDir before any session or UI is created. Engine startup runs as a queued task whose
 * follow-up block publishes the engine status and sends telemetry. When the trial check returns
 * early, model and queue are never assigned. That is why onPause and onDestroy check
 * isInitialized. onDestroy stops the sessions and queues engine shutdown behind already-submitted
 * work.
 */
package com.brinotra.lumingo

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import com.brinotra.lumingo.engine.EngineQueue
import com.brinotra.lumingo.engine.EngineService
import com.brinotra.lumingo.photo.PhotoService
import com.brinotra.lumingo.store.DeviceSettings
import com.brinotra.lumingo.store.GameStore
import com.brinotra.lumingo.store.NotesStore
import com.brinotra.lumingo.store.UserSearchStore
import com.brinotra.lumingo.telemetry.TelemetryReporter
import com.brinotra.lumingo.ui.LuminTheme
import com.brinotra.lumingo.ui.MatchSession
import com.brinotra.lumingo.ui.OnlineSearchSession
import com.brinotra.lumingo.ui.PlaySession
import com.brinotra.lumingo.ui.ReviewSession
import com.brinotra.lumingo.ui.StoneSound

/**
 * Asset path handed to EngineService as the model it loads.
 */
private const val MODEL_LABEL = "assets/model.binpkg"

/** Smallest screen width (dp) from which a device counts as a tablet. */
private const val TABLET_MIN_SMALLEST_WIDTH_DP = 600

/** 单 Activity：组装全部单例，进首页后在后台拉起引擎。 */
class MainActivity : ComponentActivity() {

    private lateinit var model: AppModel
    private lateinit var queue: EngineQueue

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning here leaves model and queue uninitialized, and the later lifecycle methods
        // guard against that.
        if (trialExpired()) {
            setContent { TrialExpiredView() }
            return
        }
        // 手机固定竖屏；平板跟随系统，不强制方向。
        if (resources.configuration.smallestScreenWidthDp < TABLET_MIN_SMALLEST_WIDTH_DP) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // 让状态栏 / 导航栏文字图标为深色，与浅色界面匹配。
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }

        val ctx: Context = this
        val settings = DeviceSettings(ctx)
        StoneSound.init(ctx) // 落子音效预加载。
        val store = GameStore()
        val notes = NotesStore()
        val engine = EngineService(ctx, MODEL_LABEL)
        queue = EngineQueue()

        // 数据仓库依赖 filesDir，进 UI 前初始化。
        store.init(filesDir)
        notes.init(filesDir.absolutePath)

        // 用户搜索仓库。
        val searchStore = UserSearchStore()
        searchStore.init(ctx)

        val review = ReviewSession(engine, store, notes, settings, queue)
        val play = PlaySession(engine, store, settings, queue)
        // 在线搜索会话：从用户搜索仓库读记录。
        val online = OnlineSearchSession(store, searchStore)
        val photo = PhotoService(ctx)
        // 机机对弈会话。
        val match = MatchSession(engine, store, queue, ctx)

        // Arguments are positional and must follow AppModel's constructor order.
        model = AppModel(engine, store, notes, settings, queue, review, play, online, photo, searchStore, match)

        // 启动时带入图片路径则直接进入拍照页。
        intent.getStringExtra(EXTRA_PHOTO_PATH)?.let {
            model.photoPath = it
            model.push(ROUTE_PHOTO)
        }

        setContent {
            LuminTheme {
                LuminApp(model)
            }
        }

        // 后台初始化引擎；完成后记录诊断信息并上报一次遥测（见 [TelemetryReporter]）。
        queue.submit(
            {
                // Runs as the queue's first task, so engine work that the sessions submit later is
                // queued behind it.
                engine.init()
                // 设置里保存的激进度/广度在引擎就绪后交给引擎。
                if (engine.isReady) engine.setAnalysisParams(settings.analysisAggression, settings.analysisBreadth)
            },
            {
                // An empty string means the engine is ready. Otherwise the engine's status line
                // explains why it is not.
                model.engineProblem = if (engine.isReady) "" else engine.statusLine()
                TelemetryReporter.flush(this, engine)
            },
        )
    }

    // 退到后台时再上报一次。
    override fun onPause() {
        super.onPause()
        // Skipped when onCreate returned early on the trial check, because model was never
        // assigned.
        if (!::model.isInitialized) return
        TelemetryReporter.flush(this, model.engine)
    }

    override fun onDestroy() {
        if (::model.isInitialized) {
            // 停止会话，再经队列排在已提交任务之后关闭引擎，最后关闭队列。
            model.review.tearDown()
            model.play.tearDown()
            // Closing the queue in the second block means it shuts only after the engine close has
            // run.
            queue.submit({ model.engine.close() }, { queue.close() })
        }
        super.onDestroy()
    }
}
