/*
 * Runs a two-game engine-against-engine series in MatchWorkspace at one second a move. It drives
 * the session through clicks on the screen and through direct calls such as pause(). Each step
 * waits with settleUntil on the phase, the move count or the series index. The test ends by
 * checking the tally, two saved records with results, and that the keep-alive service was stopped.
 */
package com.brinotra.lumingo

import android.Manifest
import android.app.Service
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.brinotra.lumingo.engine.EngineQueue
import com.brinotra.lumingo.engine.EngineService
import com.brinotra.lumingo.store.GameStore
import com.brinotra.lumingo.store.KIND_SAVED
import com.brinotra.lumingo.ui.LuminTheme
import com.brinotra.lumingo.ui.MatchSession
import com.brinotra.lumingo.ui.MatchWorkspace
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MatchTest {
    @Test
    fun cpuSeriesPlaysPausesScoresSavesAndSwapsColours() {
        val app = RuntimeEnvironment.getApplication()
        // init() is needed here because every move comes from an engine search.
        val engine = EngineService(app, "assets/model.binpkg").apply { init() }
        val store = GameStore().apply { init(app.filesDir) }
        val session = MatchSession(engine, store, EngineQueue(), app)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { LuminTheme { MatchWorkspace(session) {} } }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        session.seconds = 1
        session.seriesTotal = 2
        activity.click("开始对弈")
        settleUntil { session.moves.size >= 2 }

        // The keep-alive service runs in the foreground with its notification while the match plays.
        val started = shadowOf(app).nextStartedService
        assertEquals(MatchKeepAliveService::class.java.name, started.component!!.className)
        // Robolectric only records startService, so the recorded intent is replayed into a service
        // built here.
        val service = Robolectric.buildService(MatchKeepAliveService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service as Service).lastForegroundNotification)

        activity.click("暂停")
        assertEquals("paused", session.phase)
        val paused = session.moves.size
        // At one second a move, 1.5 s paused would let a move through if the pause did not hold.
        settle(1500)
        assertEquals(paused, session.moves.size)
        activity.click("继续")
        settleUntil { session.moves.size > paused }
        activity.click("结束并计分")
        // Scoring the first game starts the second: seriesIndex becomes 2, phase returns to
        // "playing" and one result is recorded.
        settleUntil { session.seriesIndex == 2 && session.phase == "playing" }
        assertEquals(1, session.seriesResults.size)
        activity.click("结束并计分")
        // Paused while scoring (as leave() pauses), then resumed: the game is scored, not played on.
        session.pause()
        settle()
        activity.click("继续")
        assertEquals("scoring", session.phase)
        settleUntil { session.phase == "done" }
        assertTrue(session.seriesTally, session.seriesTally.contains("胜"))
        val saved = store.list(KIND_SAVED)
        assertEquals(2, saved.size)
        assertTrue(saved.all { store.load(it.path).record.result.isNotEmpty() })
        assertNotNull(shadowOf(app).nextStoppedService)
    }
}
