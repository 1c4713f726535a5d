/*
 * Plays human-against-engine games in PlayWorkspace. The tests cover the handicap opening, a
 * refused move, undo while the engine thinks, passing, finishing and saving, a restart during a
 * search, and an engine that was never initialised. Each test builds its PlaySession through
 * session(). waitFor pumps the main looper in 20 ms steps, so engine replies and recomposition
 * land before moves, stones or isThinking are read.
 */
package com.brinotra.lumingo

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.brinotra.lumingo.engine.EngineQueue
import com.brinotra.lumingo.engine.EngineService
import com.brinotra.lumingo.store.DeviceSettings
import com.brinotra.lumingo.store.GameStore
import com.brinotra.lumingo.ui.LuminTheme
import com.brinotra.lumingo.ui.PlaySession
import com.brinotra.lumingo.ui.PlayWorkspace
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val store = GameStore().apply { init(activity.filesDir) }
    private val engine = EngineService(activity, "assets/model.binpkg")

    // Runs the main looper (queue replies, recomposition) until the condition holds.
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            // Fails with the condition's name once 10 s have passed, rather than returning.
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    private fun session(): PlaySession {
        val play = PlaySession(engine, store, DeviceSettings(activity), EngineQueue())
        activity.setContent { LuminTheme { PlayWorkspace(play) {} } }
        // The setup screen is composed before the test changes settings.
        shadowOf(Looper.getMainLooper()).idle() // the setup screen
        return play
    }

    /** A two-stone game against the engine at a custom pace of 1 second a move. */
    private fun handicapSession(): PlaySession {
        engine.init()
        return session().apply { handicap = 2; paceIndex = 3; bumpCustom(-4) }
    }

    @Test
    fun handicapGameAgainstTheEngineIsPlayedUndoneAndSaved() {
        val play = handicapSession()
        val startedAt = System.currentTimeMillis()
        play.startGame()
        // Two handicap stones: White (the engine) moves first, on a free point, within the pace.
        waitFor("engine's first move") { play.moves.size == 1 && !play.isThinking }
        // The first move must wait out the one-second pace and still arrive within four seconds.
        assertTrue(System.currentTimeMillis() - startedAt in 1_000L..4_000L)
        assertEquals(2, play.setup.count { it == 1 })
        assertEquals(2, play.stones[play.moves[0].y * 19 + play.moves[0].x])
        // Only the engine has played, so there is no human turn to undo.
        assertFalse(play.canUndoTurn())

        play.playHuman(3, 15) // on a handicap stone: refused
        assertTrue(play.statusMessage, play.statusMessage.startsWith("不能下在这里"))
        // A reply still thinking when the move is undone is dropped.
        val free = play.stones.indexOf(0)
        play.playHuman(free % 19, free / 19)
        play.undoTurn()
        // Waits 1.5 s, past the pace, so a reply that had not been dropped would have landed.
        val later = System.currentTimeMillis() + 1_500
        waitFor("dropped reply") { System.currentTimeMillis() > later }
        assertEquals(1, play.moves.size)
        assertTrue(play.isHumanTurn)

        play.playHuman(free % 19, free / 19)
        waitFor("engine's reply") { play.moves.size == 3 && !play.isThinking }
        assertEquals(2, play.stones[play.moves[2].y * 19 + play.moves[2].x])
        play.passHuman()
        // The pass and the engine's answer make five moves. undoTurn takes back both, leaving
        // three with the human stone still on free.
        waitFor("reply to the pass") { play.moves.size == 5 && !play.isThinking }
        play.undoTurn()
        assertEquals(3, play.moves.size)
        assertEquals(1, play.stones[free])

        // The moves are copied before finishGame, which ends the game (hasStarted becomes false)
        // and saves it.
        play.askFinish()
        shadowOf(Looper.getMainLooper()).idle()
        val moves = play.moves
        play.finishGame()
        assertFalse(play.hasStarted)
        val saved = store.list("Saved").single()
        val record = store.load(saved.path).record
        assertTrue(record.ok)
        assertEquals(moves, record.moves)
        assertEquals(play.setup.toList(), record.setup.toList())
        assertTrue(record.date.matches(Regex("""\d{4}-\d{2}-\d{2}""")))
    }

    @Test
    fun gameRestartedWhileTheEngineThinksGetsOneReply() {
        val play = handicapSession()
        play.startGame()
        // Two starts in a row: only one reply may land, and the other must not leave a status
        // message.
        play.startGame()
        Thread.sleep(500) // both searches have begun before either reply is read
        waitFor("engine's first move") { play.moves.size == 1 && !play.isThinking }
        val later = System.currentTimeMillis() + 1_000
        waitFor("a second reply") { System.currentTimeMillis() > later }
        assertEquals(1, play.moves.size)
        assertEquals("", play.statusMessage)
    }

    @Test
    fun engineThatCannotSearchLeavesTheHumanAMessage() {
        // The engine was never initialised. With two handicap stones it moves first, so startGame
        // asks it for a search at once and the failure shows up straight away.
        val play = session() // engine never initialised
        play.handicap = 2
        play.startGame()
        waitFor("failed start") { !play.isThinking }
        assertTrue(play.statusMessage, play.statusMessage.startsWith("引擎未能开始思考"))
        assertTrue(play.moves.isEmpty())
    }
}
