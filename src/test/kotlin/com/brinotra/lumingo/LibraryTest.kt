/*
 * Drives the library, puzzle and settings screens in a Robolectric ComponentActivity, over a
 * GameStore kept in the activity's files directory. Each test writes records or settings first and
 * then shows the screen through show(). It then acts through text clicks, semantics actions or raw
 * touch events, and checks both the screen and the files on disk.
 */
package com.brinotra.lumingo

import android.os.SystemClock
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import com.brinotra.lumingo.engine.EngineService
import com.brinotra.lumingo.model.Move
import com.brinotra.lumingo.sgf.SgfPosition
import com.brinotra.lumingo.store.DeviceSettings
import com.brinotra.lumingo.store.GameStore
import com.brinotra.lumingo.store.KIND_DRAFT
import com.brinotra.lumingo.store.KIND_SAVED
import com.brinotra.lumingo.store.UserSearchStore
import com.brinotra.lumingo.ui.LibraryView
import com.brinotra.lumingo.ui.PuzzlesView
import com.brinotra.lumingo.ui.SettingsView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val store = GameStore().apply { init(activity.filesDir) }

    /**
     * Settles for 500 ms after setting the content, so the first composition and the record
     * listing are done before any text is read.
     */
    private fun show(content: @Composable () -> Unit) { activity.setContent(content = content); settle(500) }

    /**
     * Drags left across the row found by its exact text. The finger goes down 5 px inside the
     * right edge, makes ten moves of 8% of the row width each and lifts at 80%. On a 400 px row it
     * travels from right - 5 to right - 325. The events go to the decor view, as a real finger's
     * would.
     */
    private fun swipeLeft(text: String) {
        val b = activity.clickable(text, exact = true).boundsInWindow
        fun touch(action: Int, x: Float) {
            val t = SystemClock.uptimeMillis()
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, b.center.y, 0))
            settle(4)
        }
        touch(MotionEvent.ACTION_DOWN, b.right - 5)
        for (i in 1..10) touch(MotionEvent.ACTION_MOVE, b.right - 5 - i * b.width * 0.08f)
        touch(MotionEvent.ACTION_UP, b.right - 5 - b.width * 0.8f)
        settle(500)
    }

    @Test
    fun libraryListsSavedAndDraftsFiltersByTitleAndSwipeDeletes() {
        store.write(KIND_SAVED, SgfPosition(label = "Alpha"), "a")
        store.write(KIND_SAVED, SgfPosition(label = "Beta"), "b")
        val drafts = listOf("Gamma", "Delta", "Epsilon").associateWith { store.write(KIND_DRAFT, SgfPosition(label = it), it) }
        // A directory named like a draft, with a file inside, is listed with the drafts but cannot
        // be removed. It is made before the screen is shown, so it is in the first listing.
        File(store.dirOf(KIND_DRAFT), "Stuck.sgf").apply { mkdirs() }.resolve("x").writeText("") // a folder: it won't delete
        val searchStore = UserSearchStore().apply { init(activity) }
        show { LibraryView(store, searchStore, {}, {}, { _, _ -> }, {}) }
        activity.click("我的棋谱")
        assertTrue(activity.texts().containsAll(listOf("Alpha", "Beta")))
        // Calls the SetText action of the first node that offers it, which is the search field.
        // "alp" keeps "Alpha" and drops "Beta", so titles match on a part and regardless of case.
        activity.nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString("alp"))
        settle(500)
        assertTrue("Alpha" in activity.texts() && "Beta" !in activity.texts())
        activity.click("未保存棋谱")
        // The drafts are taken in the order the screen shows them rather than an assumed order, so
        // listed[1] is the middle row.
        val listed = activity.texts().filter { it in drafts }
        assertEquals(3, listed.size)
        swipeLeft(listed[1])
        assertFalse(File(drafts.getValue(listed[1])).exists())
        val left = listOf(listed[0], listed[2])
        assertEquals(left, activity.texts().filter { it in drafts })
        assertTrue(left.all { File(drafts.getValue(it)).exists() })
        // A row whose delete fails swings back into place.
        val stuck = activity.clickable("Stuck", exact = true).boundsInWindow
        swipeLeft("Stuck")
        assertTrue(activity.texts().toString(), activity.texts().any { it.startsWith("删除失败") })
        assertEquals(stuck, activity.clickable("Stuck", exact = true).boundsInWindow)
    }

    @Test
    fun puzzleCardsSayWhichSideMoves() {
        store.writePuzzle(SgfPosition(moves = listOf(Move(3, 3), Move(15, 15)), date = "2026-03-05"))
        store.writePuzzle(SgfPosition(moves = listOf(Move(3, 3)), date = "2026-04-06"))
        show { PuzzlesView(store, {}, {}) }
        assertTrue(activity.texts().containsAll(listOf("黑先 · 2026年3月5日", "白先 · 2026年4月6日")))
    }

    @Test
    fun settingsChosenOnTheScreenPersist() {
        val settings = DeviceSettings(activity)
        show { SettingsView(EngineService(activity, "assets/model.binpkg"), settings, {}, {}, {}, {}) }
        activity.click("10 秒")
        assertEquals(10, DeviceSettings(activity).paceSeconds)
    }
}
