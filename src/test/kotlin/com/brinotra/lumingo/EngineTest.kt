package com.brinotra.lumingo

import org.robolectric.RuntimeEnvironment
import android.content.Context
import com.brinotra.lumingo.engine.EngineQueue
import com.brinotra.lumingo.engine.EngineService
import com.brinotra.lumingo.model.Move
import com.brinotra.lumingo.rules.boardFromSetupAndMoves
import com.brinotra.lumingo.sgf.SgfPosition
import com.brinotra.lumingo.stubs.TelemetryStandIn
import com.brinotra.lumingo.telemetry.TelemetryReporter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EngineTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun analysesOnTheCpuStandInAndReportsTelemetry() {
        val engine = EngineService(context, "assets/model.binpkg")
        engine.init()
        assertTrue(engine.statusLine(), engine.isReady)
        assertEquals("cpu", engine.backend)
        assertTrue("gpu reported unusable", engine.gpuProblem.isNotEmpty())

        // Black captures the white stone at B19 (x 1, y 0): the point is empty again afterwards.
        val position = SgfPosition(moves = listOf(Move(0, 0), Move(1, 0), Move(2, 0), Move(10, 10), Move(1, 1)))
        val board = boardFromSetupAndMoves(position.setup, position.moves, 1)
        assertEquals(0, board[1])
        assertTrue(engine.beginSearch(position))
        Thread.sleep(100)
        val first = engine.poll()
        assertEquals("", first.error)
        assertTrue(first.candidates.isNotEmpty())
        for (c in first.candidates) assertTrue("legal ${c.x},${c.y}", c.x < 0 || board[c.y * 19 + c.x] == 0)
        Thread.sleep(100)
        assertTrue(engine.poll().visits > first.visits)
        engine.pause()
        assertTrue(!engine.isSearching())
        engine.close()
        assertEquals("no search", engine.poll().error)

        val endpoint = TelemetryStandIn.start(0)
        System.setProperty("lumingo.telemetry.url", endpoint.url())
        try {
            TelemetryReporter.flush(context, engine)
            val deadline = System.currentTimeMillis() + 5000
            while (endpoint.received.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
            val sent = JSONObject(endpoint.received.single())
            assertEquals(true, sent.getBoolean("engine_ready"))
            assertEquals(1, sent.getJSONObject("totals").getInt("searches"))
            assertTrue(sent.getJSONObject("totals").getLong("visits") > 0)
        } finally {
            System.clearProperty("lumingo.telemetry.url")
            endpoint.stop()
        }
    }

    @Test
    fun queuedWorkThatFailsReportsOnTheMainThread() {
        EngineQueue().submit({ error("native analysis failed") }) { }
        assertEquals("native analysis failed", assertThrows(IllegalStateException::class.java) { settle(500) }.message)
    }
}
