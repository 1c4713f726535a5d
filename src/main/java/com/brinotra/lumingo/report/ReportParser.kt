package com.brinotra.lumingo.report

import com.brinotra.lumingo.js.parseFloat
import com.brinotra.lumingo.model.Analysis
import com.brinotra.lumingo.model.Candidate
import com.brinotra.lumingo.model.Move
import com.brinotra.lumingo.model.parseEnginePoint

/** The in-progress parse of a report: the engine-independent [analysis] plus its runtime [metrics]. */
internal class ReportParser {
    /** The parsed analysis: counts, timing, candidate rows and accumulated errors. */
    val analysis = Analysis()

    /** The backend identity and rates, populated by the labeled lines. */
    val metrics = ReportMetrics()

    /** True once a `move | visits` header opens the candidate table; a blank or unrecognised line ends it. */
    private var inTable = false

    fun run(text: String) {
        for (raw in text.split('\n')) parseLine(raw.trim())
    }

    /** Attribute a failure to the report. Messages accumulate, newline-separated. */
    fun fail(message: String) {
        analysis.error = if (analysis.error.isEmpty()) message else analysis.error + "\n" + message
    }

    private fun parseLine(line: String) {
        if (line.isEmpty()) {
            inTable = false
            return
        }

        // Failure text is not fatal to the parse, but it is recorded as an error.
        if (line.contains("FAILED") || line.contains("session already active") || line.contains("no session")) {
            fail(line)
        }

        when {
            line.startsWith("move | visits") -> {
                analysis.candidates = mutableListOf()
                inTable = true
            }
            line.startsWith("analyze ") && line.contains(" children") -> analyzeLine(line)
            line.startsWith("nn ") -> nnLine(line)
            line.startsWith("session ") -> sessionLine(line)
            line.startsWith("profile backend ") -> profileLine(line)
            inTable && line.contains('|') -> candidateLine(line)
            else -> inTable = false
        }
    }

    /** The `analyze ` summary line: visit count, wall time and visits/s. */
    private fun analyzeLine(line: String) {
        inTable = false
        val tokens = tokensOf(line)
        // The count sits immediately before the "visits" label.
        val visits = numberAt(tokens, indexOfToken(tokens, "visits") - 1)
        if (isCount(visits)) analysis.visits = countOf(visits)
        val elapsed = numberAt(tokens, indexOfExact(tokens, "time") + 1)
        if (isRate(elapsed)) analysis.elapsedSeconds = elapsed
        val visitsPerSecond = numberAt(tokens, indexOfToken(tokens, "visits/s") - 1)
        if (isRate(visitsPerSecond)) metrics.visitsPerSecond = visitsPerSecond
    }

    /** The NN throughput line: a `rows` count plus `positions/s`, `avg` and `last` rates. The count is
     *  gated by [isCount], each rate by [isRate]. */
    private fun nnLine(line: String) {
        inTable = false
        val tokens = tokensOf(line)
        // The total NN positions, just before the "rows" label.
        val rows = numberAt(tokens, indexOfToken(tokens, "rows") - 1)
        if (isCount(rows)) analysis.positions = countOf(rows)
        // The rate is the value just before the "positions/s" label.
        val rate = numberAt(tokens, indexOfToken(tokens, "positions/s") - 1)
        if (isRate(rate)) metrics.positionsPerSecond = rate
        // avg: the value just before the "avg" label.
        val avg = numberAt(tokens, indexOfToken(tokens, "avg") - 1)
        if (isRate(avg)) metrics.positionsPerSecondAvg = avg
        // last: the value before the "last" label, and the window span just after it.
        val lastIdx = indexOfToken(tokens, "last")
        val lastRate = numberAt(tokens, lastIdx - 1)
        if (isRate(lastRate)) metrics.positionsPerSecondLast = lastRate
        val lastSeconds = numberAt(tokens, lastIdx + 1)
        if (isRate(lastSeconds)) metrics.windowSeconds = lastSeconds
    }

    /** The session line: wall time as its second token, then visit count and visits/s. */
    private fun sessionLine(line: String) {
        inTable = false
        val tokens = tokensOf(line)
        val elapsed = numberAt(tokens, 1)
        if (isRate(elapsed)) analysis.elapsedSeconds = elapsed
        // The count sits immediately before the "visits" label.
        val visits = numberAt(tokens, indexOfToken(tokens, "visits") - 1)
        if (isCount(visits)) analysis.visits = countOf(visits)
        val visitsPerSecond = numberAt(tokens, indexOfToken(tokens, "visits/s") - 1)
        if (isRate(visitsPerSecond)) metrics.visitsPerSecond = visitsPerSecond
    }

    /** `profile backend <Identity>, …` — capture the identity token after `backend`, dropping
     *  anything from its first comma on. */
    private fun profileLine(line: String) {
        inTable = false
        val tokens = tokensOf(line)
        val backend = indexOfExact(tokens, "backend") + 1
        if (backend in 1 until tokens.size) {
            var ident = tokens[backend]
            val comma = ident.indexOf(',')
            if (comma >= 0) ident = ident.substring(0, comma)
            metrics.backendIdentity = ident
        }
    }

    /** The seven-column candidate row. A row with the wrong column count, an unparsable move, a value
     *  that is not a number, or an unparsable pv point ends the table and is attributed. */
    private fun candidateLine(line: String) {
        val columns = line.split('|')
        if (columns.size != 7) {
            inTable = false
            fail("report row has the wrong column count: $line")
            return
        }
        val trimmed = columns.map { it.trim() }
        val move = parseEnginePoint(trimmed[0])
        if (move.pass && trimmed[0] != "pass") {
            inTable = false
            fail("report row has an unparsable move: $line")
            return
        }
        val visits = parseFloat(trimmed[1])
        val winLoss = parseFloat(trimmed[2])
        val scoreMean = parseFloat(trimmed[3])
        val lead = parseFloat(trimmed[4])
        val policy = parseFloat(trimmed[5])
        // The five numeric columns map, in order, onto the model's visits / winLoss / scoreMean /
        // lead / policy.
        if (visits.isNaN() || winLoss.isNaN() || scoreMean.isNaN() || lead.isNaN() || policy.isNaN()) {
            inTable = false
            fail("report row has a value that is not a number: $line")
            return
        }

        val pv = mutableListOf<Move>()
        for (tok in tokensOf(trimmed[6])) {
            val point = parseEnginePoint(tok)
            if (point.pass && tok != "pass") {
                inTable = false
                fail("report row has an unparsable pv point: $line")
                return
            }
            pv.add(point)
        }
        analysis.candidates.add(
            Candidate().apply {
                x = move.x
                y = move.y
                this.visits = countOf(visits)
                this.winLoss = winLoss
                this.scoreMean = scoreMean
                this.lead = lead
                this.policy = policy
                this.pv = pv
            },
        )
    }
}
