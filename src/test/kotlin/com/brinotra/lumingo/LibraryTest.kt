package com.brinotra.lumingo

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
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
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val store = GameStore().apply { init(activity.filesDir) }

    private fun show(content: @Composable () -> Unit) { activity.setContent(content = content); idle() }
    private fun root(v: View = activity.window.decorView): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
    // Robolectric draws nothing, so Compose's layout pass is run by hand after each slice of frames.
    private fun idle(ms: Long = 100) = repeat(5) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); root()!!.measureAndLayoutForTest()
    }

    // The screen's merged semantics nodes and the texts each one holds.
    private fun nodes(): List<SemanticsNode> {
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        return all(root()!!.semanticsOwner.rootSemanticsNode)
    }
    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    private fun texts() = nodes().flatMap { it.texts() }
    private fun node(text: String) = nodes().first { text in it.texts() && SemanticsActions.OnClick in it.config }
    private fun click(text: String) { node(text).config[SemanticsActions.OnClick].action!!(); idle() }

    private fun swipeLeft(text: String) {
        val b = node(text).boundsInWindow
        fun touch(action: Int, x: Float) {
            val t = SystemClock.uptimeMillis()
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, b.center.y, 0))
            idle(4)
        }
        touch(MotionEvent.ACTION_DOWN, b.right - 5)
        for (i in 1..10) touch(MotionEvent.ACTION_MOVE, b.right - 5 - i * b.width * 0.08f)
        touch(MotionEvent.ACTION_UP, b.right - 5 - b.width * 0.8f)
        idle()
    }

    @Test
    fun libraryListsSavedAndDraftsFiltersByTitleAndSwipeDeletes() {
        store.write(KIND_SAVED, SgfPosition(label = "Alpha"), "a")
        store.write(KIND_SAVED, SgfPosition(label = "Beta"), "b")
        val draft = store.write(KIND_DRAFT, SgfPosition(label = "Gamma"), "c")
        val searchStore = UserSearchStore().apply { init(activity) }
        show { LibraryView(store, searchStore, {}, {}, { _, _ -> }, {}) }
        click("我的棋谱")
        assertTrue(texts().containsAll(listOf("Alpha", "Beta")))
        nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString("alp"))
        idle()
        assertTrue("Alpha" in texts() && "Beta" !in texts())
        click("未保存棋谱")
        assertTrue("Gamma" in texts())
        swipeLeft("Gamma")
        assertFalse(File(draft).exists())
        assertTrue("没有未保存棋谱" in texts())
    }

    @Test
    fun puzzleCardsSayWhichSideMoves() {
        store.writePuzzle(SgfPosition(moves = listOf(Move(3, 3), Move(15, 15)), date = "2026-03-05"))
        store.writePuzzle(SgfPosition(moves = listOf(Move(3, 3)), date = "2026-04-06"))
        show { PuzzlesView(store, {}, {}) }
        assertTrue(texts().containsAll(listOf("黑先 · 2026年3月5日", "白先 · 2026年4月6日")))
    }

    @Test
    fun settingsChosenOnTheScreenPersist() {
        val settings = DeviceSettings(activity)
        show { SettingsView(EngineService(activity, "assets/model.binpkg"), settings, {}, {}, {}, {}) }
        click("10 秒")
        assertEquals(10, DeviceSettings(activity).paceSeconds)
    }
}
