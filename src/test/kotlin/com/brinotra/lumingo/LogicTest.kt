/*
 * Plain JUnit tests, with no Android runtime, of the SGF writer and parser, the rules self-test,
 * the engine report parser and GameStore's file round trip. SGF tests either write a position and
 * parse it back or parse hand-written strings. Report tests check both the parsed candidates and
 * the error text on malformed rows. The store test works in a TemporaryFolder, so it starts empty.
 */
package com.brinotra.lumingo

import com.brinotra.lumingo.model.Move
import com.brinotra.lumingo.report.parseReport
import com.brinotra.lumingo.report.parseReportMetrics
import com.brinotra.lumingo.rules.selfTest
import com.brinotra.lumingo.sgf.SgfPosition
import com.brinotra.lumingo.sgf.parseSgf
import com.brinotra.lumingo.sgf.writePositionSgf
import com.brinotra.lumingo.store.GameStore
import com.brinotra.lumingo.store.KIND_SAVED
import com.brinotra.lumingo.store.sourceOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class LogicTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * setup is a 361-cell board indexed y * 19 + x, with 1 for black and 2 for white. So 2 * 19 +
     * 16 is x 16, y 2.
     */
    private fun position() = SgfPosition(
        moves = listOf(Move(3, 3), Move(15, 15), Move(-1, -1, pass = true)),
        komi = 6.5, rules = "Japanese", blackPlayer = "甲", whitePlayer = "Bob",
    ).apply { setup[2 * 19 + 16] = 1; setup[16 * 19 + 2] = 2 }

    @Test
    fun sgfWrittenThenParsedKeepsThePosition() {
        val record = parseSgf(writePositionSgf(position()))
        assertTrue(record.error, record.ok)
        assertEquals(listOf(Move(3, 3), Move(15, 15), Move(-1, -1, pass = true)), record.moves)
        // Black, White, then a Black pass leave White, 2, to move.
        assertEquals(2, record.nextPlayer)
        assertEquals(1, record.setup[2 * 19 + 16])
        assertEquals(2, record.setup[16 * 19 + 2])
        assertEquals(6.5, record.komi, 0.0)
        assertEquals("Japanese", record.rules)
        assertEquals("甲", record.blackPlayer)
        assertEquals("Bob", record.whitePlayer)
    }

    @Test
    fun trailingPassKeepsItsMoveAndTheSideToMove() {
        // W[] is a pass. With PL[B], Black plays dd and White passes, so Black, 1, moves next and
        // the pass stays in the list.
        val record = parseSgf("(;PL[B];B[dd];W[])")
        assertEquals(2, record.moves.size)
        assertTrue(record.moves[1].pass)
        assertEquals(1, record.nextPlayer)
    }

    @Test
    fun skippedVariationWithAParenthesisInItsCommentStaysOffTheMainLine() {
        // Only the first variation of each branch is kept: dd, pp, dp. The ")" inside the
        // bracketed comment must not be taken as the end of a variation.
        val record = parseSgf("(;GM[1];B[dd](;W[pp];B[dp])(;W[dp]C[nice :)];B[pd]))")
        assertEquals(listOf(Move(3, 3), Move(15, 15), Move(3, 15)), record.moves)
    }

    @Test
    fun goRulesSelfTestPasses() {
        assertEquals(emptyList<String>(), selfTest())
    }

    @Test
    fun reportParsesCandidatesAndMetrics() {
        val text = """
            profile backend android-eigen, stand-in
            analyze 120 visits time 0.50 240.0 visits/s 5 children
            nn 130 rows 260.0 positions/s 250.0 avg 270.0 last 0.5
            move | visits | winLoss | scoreMean | lead | policy | pv
            D16 | 80 | -0.20 | -3.1 | -3.0 | 0.30 | D16 Q4 pass
            Q4 | 40 | -0.10 | -1.0 | -1.2 | 0.20 | Q4
        """.trimIndent()
        val analysis = parseReport(text)
        assertEquals("", analysis.error)
        assertEquals(120, analysis.visits)
        assertEquals(130, analysis.positions)
        assertEquals(0.5, analysis.elapsedSeconds, 1e-9)
        assertEquals(2, analysis.candidates.size)
        val best = analysis.candidates[0]
        // D16 is x 3, y 3: D is the fourth column letter and y is 19 - 16. Q4 in the pv becomes
        // (15, 15), which holds only if the letters skip I.
        assertEquals(3, best.x); assertEquals(3, best.y); assertEquals(80, best.visits)
        assertEquals(-0.2, best.winLoss, 1e-9); assertEquals(-3.0, best.lead, 1e-9)
        assertEquals(listOf(Move(3, 3), Move(15, 15), Move(-1, -1, true)), best.pv)
        val metrics = parseReportMetrics(text)
        assertEquals("android-eigen", metrics.backendIdentity)
        assertEquals(260.0, metrics.positionsPerSecond, 1e-9)
        assertEquals(240.0, metrics.visitsPerSecond, 1e-9)
    }

    @Test
    fun malformedReportRowsAreAttributed() {
        // This row has three cells and fails. The next row has seven cells and passes the count
        // under the same two-column header, so the count is checked against a fixed width, not the
        // header's.
        val columns = parseReport("move | visits\nD16 | 80 | -0.2\n")
        assertTrue(columns.error.contains("wrong column count"))
        val point = parseReport("move | visits\nZ99 | 1 | 0 | 0 | 0 | 0 | \n")
        assertTrue(point.error.contains("unparsable move"))
        assertEquals(0, point.candidates.size)
        assertTrue(parseReport("no session\n").error.contains("no session"))
    }

    @Test
    fun gameStoreWritesListsLoadsAndRemoves() {
        val store = GameStore()
        store.init(tmp.root)
        // The name becomes the .sgf file name. The part before "--" is the source, and a name
        // without "--" is "imported". moveCount includes the pass.
        val path = store.write(KIND_SAVED, position(), "txwq--game")
        assertTrue(path.endsWith("txwq--game.sgf"))
        val listed = store.list(KIND_SAVED)
        assertEquals(1, listed.size)
        assertEquals("txwq", listed[0].source)
        assertEquals(3, listed[0].moveCount)
        assertEquals("imported", sourceOf("mine.sgf"))
        assertEquals(listOf(Move(3, 3), Move(15, 15), Move(-1, -1, true)), store.load(path).record.moves)
        assertEquals("", store.remove(path))
        assertEquals(0, store.list(KIND_SAVED).size)
        assertTrue(store.load(path).error.isNotEmpty())
    }
}
