package com.brinotra.lumingo

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.brinotra.lumingo.engine.EngineQueue
import com.brinotra.lumingo.engine.EngineService
import com.brinotra.lumingo.model.Move
import com.brinotra.lumingo.model.pointLabel
import com.brinotra.lumingo.sgf.SgfPosition
import com.brinotra.lumingo.store.DeviceSettings
import com.brinotra.lumingo.store.GameStore
import com.brinotra.lumingo.store.KIND_PUZZLE
import com.brinotra.lumingo.store.KIND_SAVED
import com.brinotra.lumingo.store.NotesStore
import com.brinotra.lumingo.ui.LuminTheme
import com.brinotra.lumingo.ui.ReviewSession
import com.brinotra.lumingo.ui.ReviewWorkspace
import com.brinotra.lumingo.ui.StoneSound
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The review screen as LuminApp joins it: MainActivity's objects, ReviewWorkspace composed in an activity. */
@RunWith(RobolectricTestRunner::class)
class ReviewTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val store = GameStore()
    private val notes = NotesStore()
    private val engine = EngineService(ctx, "assets/model.binpkg")
    private val queue = EngineQueue()
    private lateinit var settings: DeviceSettings
    private lateinit var session: ReviewSession
    private lateinit var activity: ComponentActivity
    private var loadPath by mutableStateOf("")

    @Before
    fun setUp() {
        settings = DeviceSettings(ctx)
        StoneSound.init(ctx)
        store.init(ctx.filesDir)
        notes.init(ctx.filesDir.absolutePath)
        session = ReviewSession(engine, store, notes, settings, queue)
    }

    @After
    fun tearDown() {
        // A Compose dispatch left queued on the main looper, which Robolectric clears between tests,
        // would stall Compose's main dispatcher for the tests that follow in this sandbox.
        settle()
        session.tearDown()
        queue.submit({ engine.close() }, { })
        queue.close()
    }

    private fun record(): String = store.write(KIND_SAVED, SgfPosition(
        moves = listOf(Move(3, 3), Move(15, 15), Move(3, 15)), blackPlayer = "甲", whitePlayer = "乙", result = "B+R",
    ), "game")

    private fun show(path: String = "") {
        loadPath = path
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            LuminTheme {
                ReviewWorkspace(session, engine, loadPath, { loadPath = "" }, { }, { }, { }, true, { }, Modifier.fillMaxSize())
            }
        }
        settle()
    }

    @Test
    fun savedRecordOpensWithHeaderAndBoardAndSteps() {
        val path = record()
        show(path)
        assertEquals("loaded once and consumed", "", loadPath)
        assertEquals(path, session.savedPath)
        assertTrue(activity.texts().containsAll(listOf("甲", "乙", "黑中盘胜", "3/3")))
        assertEquals(1, session.stones[15 * 19 + 3])
        assertEquals(3 to 15, session.lastX to session.lastY)

        session.stepBackward(); settle()
        assertEquals(0, session.stones[15 * 19 + 3])
        assertTrue("2/3" in activity.texts())
        session.seek(0); settle()
        assertTrue(session.stones.all { it == 0 })
        session.seek(99); session.stepForward(); settle()
        assertEquals(3, session.cursor)

        // A file that can't be read leaves the open record as it was and says why.
        session.loadRecord(ctx.filesDir.absolutePath + "/missing.sgf"); settle()
        assertTrue(session.toastText, session.toastText.startsWith("打开失败"))
        assertTrue(session.toastText in activity.texts())
        assertEquals("甲" to 3, session.blackName to session.moves.size)
    }

    @Test
    fun wideScreenPutsThePanelsBesideTheBoard() {
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land")
        show(record())
        val tab = activity.nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "推荐" } }
        assertTrue("tab at ${tab.boundsInRoot}", tab.boundsInRoot.left > 700 * activity.resources.displayMetrics.density)
    }

    @Test
    fun triedMoveOpensTrialBranchesAndReturns() {
        show(record())
        session.seek(1)
        session.playAt(10, 10); settle()
        assertTrue(session.isTrial)
        assertEquals(3, session.moves.size)
        assertTrue(activity.texts().containsAll(listOf("试下", "回主分支")))
        session.playAt(10, 11)
        session.seek(0)
        assertEquals("the branch point stays on the board", 2, session.cursor)
        session.playAt(12, 12); settle()
        activity.click("回上一分支")
        assertEquals(listOf(Move(3, 3), Move(10, 10), Move(10, 11)), session.trialMoves)
        assertEquals(2, session.cursor)
        activity.click("回主分支")
        assertFalse(session.isTrial)
        assertEquals(1, session.cursor)
        assertEquals(0, session.stones[10 * 19 + 10])
    }

    @Test
    fun koRetakeIsRefusedAfterTheCaptureAndAfterSteppingBack() {
        show()
        // White B18 takes the lone black stone on C18: a ko.
        for ((x, y) in listOf(1 to 0, 2 to 0, 0 to 1, 3 to 1, 1 to 2, 2 to 2, 2 to 1, 1 to 1)) session.playAt(x, y)
        assertEquals(8, session.moves.size)
        assertEquals(0, session.stones[1 * 19 + 2])
        session.playAt(2, 1)
        assertTrue(session.toastText, session.toastText.startsWith("不能下在这里"))
        session.stepBackward(); session.stepForward()
        session.playAt(2, 1)
        assertEquals(8, session.moves.size)
        session.pass(); session.playAt(10, 10); session.playAt(2, 1)
        assertEquals(1, session.stones[1 * 19 + 2])
    }

    @Test
    fun analysisFillsTheTableTheMarkersAndTheChart() {
        engine.init()
        assertTrue(engine.statusLine(), engine.isReady)
        show(record())
        session.seek(1); settle()
        activity.click("分析")
        settleUntil(15_000) { session.reviewedPositions.isNotEmpty() }
        val best = session.analysis.candidates[0]
        assertEquals(session.analysis.candidates.take(3).map { it.x to it.y }, session.markers.map { it.x to it.y })
        assertTrue(pointLabel(best.x, best.y) in activity.texts())
        activity.click("胜率")
        assertTrue("已分析 1/3" in activity.texts())
        assertEquals(1, session.chartPoints().single().moveIndex)
        activity.click("停止")
        assertFalse(session.isAnalyzing)
        // A trial from here made the main branch: the review of the move it replaced goes.
        session.playAt(10, 10)
        session.setMainBranch()
        assertEquals(emptyList<Int>(), session.chartPoints().map { it.moveIndex })
    }


    @Test
    fun noteAndInfoEditAreKept() {
        val path = record()
        show(path)
        session.seek(2)
        activity.click("我的笔记")
        session.noteText = "好棋"; settle()
        activity.click("保存笔记")
        assertEquals("好棋", NotesStore().apply { init(ctx.filesDir.absolutePath) }.read(session.noteKey))

        session.openInfoEditor(); settle()
        session.editBlack = "丙"
        session.editKomi = "3.7" // 7.4 points: not a whole or half point
        session.applyInfoEditor()
        assertEquals("甲", session.blackName)
        session.editKomi = "3.25"; settle()
        activity.click("保存", exact = true)
        assertEquals("丙" to 6.5, session.blackName to session.komi)
        assertTrue("黑贴3.25子" in activity.texts())
        session.saveGame()
        assertEquals("丙" to 6.5, store.load(path).record.let { it.blackPlayer to it.komi })

        // Rules changed in Settings reach the screen: Japanese komi in points.
        settings.rules = "Japanese"; settle()
        assertTrue("黑贴6.5目" in activity.texts())
    }

    @Test
    fun saveAsksBeforeOverwritingAndPuzzleLoadsAgain() {
        show()
        session.playAt(3, 3); session.playAt(15, 15); settle()
        activity.click("保存棋谱")
        val path = session.savedPath
        assertTrue(path, path.startsWith(store.dirOf(KIND_SAVED)))
        session.playAt(2, 2); settle()
        activity.click("保存棋谱")
        assertTrue(session.showsOverwrite)
        activity.click("覆盖")
        assertEquals(path, session.savedPath)
        assertEquals(3, store.load(path).record.moves.size)
        activity.click("保存为习题")
        assertEquals(3, store.load(store.list(KIND_PUZZLE).single().path).record.moves.size)
    }
}
