/*
 * Walks the main activity end to end under Robolectric. It waits for the engine, checks that a
 * saved setting reaches it, opens every route from home and by push, imports an SGF through the
 * document picker into review, and follows the settings links. The AppModel is read through
 * reflection on the activity's private model field, and settle calls let the UI catch up after
 * each step.
 */
package com.brinotra.lumingo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.brinotra.lumingo.engine.KataEngineEigen
import com.brinotra.lumingo.store.DeviceSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun startsOnHomeHandsSettingsToTheEngineAndOpensEveryRoute() {
        val app = RuntimeEnvironment.getApplication()
        // Written before the activity is built, so the setting already exists when the engine
        // starts.
        DeviceSettings(app).analysisBreadth = 0.5
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val model = MainActivity::class.java.getDeclaredField("model").apply { isAccessible = true }.get(activity) as AppModel
        settleUntil { model.engine.isReady }
        settle(300)
        assertEquals("", model.engineProblem)
        // The red banner carries a problem until it is dismissed.
        model.engineProblem = "engine status"; settle(100)
        activity.click("知道了")
        assertEquals("", model.engineProblem)
        // The saved breadth reached the engine once it was ready.
        val report = KataEngineEigen.nativeAnalyze(File(app.filesDir, "model.bin.gz").path, File(app.filesDir, "lumingo-position.sgf").path, 0, 2, 1, 1)
        assertTrue(report, report.contains("wideRootNoise 0.5"))

        // Home: six cards, each opening its screen.
        val routes = listOf(ROUTE_REVIEW, ROUTE_LIBRARY, ROUTE_PHOTO, ROUTE_PLAY, ROUTE_PUZZLES, ROUTE_SETTINGS)
        // Home must show exactly six clickables, which are clicked in the order of the routes
        // list.
        assertEquals(6, activity.clickables().size)
        for ((index, route) in routes.withIndex()) {
            activity.clickAt(index)
            assertEquals(route, model.route)
            assertTrue(activity.texts().isNotEmpty())
            model.goHome(); settle(100)
        }
        // These routes are not home cards, so they are pushed and popped with back instead.
        for (route in listOf(ROUTE_ONLINE, ROUTE_ABOUT, ROUTE_PRIVACY, ROUTE_NOTICES)) {
            model.push(route); settle(100)
            assertTrue(route, activity.texts().isNotEmpty())
            model.back(); settle(100)
        }
        // The library imports an SGF file from the document picker and opens it in review.
        val sgf = File(app.cacheDir, "picked.sgf").apply { writeText("(;PB[Picked]PW[Other];B[dd];W[pp])") }
        model.push(ROUTE_LIBRARY); settle(100)
        activity.click("导入 SGF")
        // The picker intent is captured and answered with a file Uri, so the import reads
        // picked.sgf.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(sgf)))
        settle(300)
        assertEquals(ROUTE_REVIEW, model.route)
        assertEquals("Picked", model.review.blackName)
        // The two moves are B[dd] and W[pp].
        assertEquals(2, model.review.moves.size)
        model.goHome(); settle(100)

        // Settings reaches the diagnostics activity and the engine match.
        model.push(ROUTE_SETTINGS); settle(100)
        activity.click("诊断报告")
        // Diagnostics opens as a separate activity, while the engine match is a route in the same
        // model.
        assertEquals(ProbeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.click("机机对弈")
        assertEquals(ROUTE_MATCH, model.route)
        assertTrue(activity.texts().contains("开始对弈"))
    }
}
