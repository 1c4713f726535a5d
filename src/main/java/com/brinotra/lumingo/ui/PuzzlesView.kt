/*
 * Shows the saved positions from the store's "Puzzles" list as a two-column grid, twenty per page,
 * where each card has a board thumbnail, the side to move and a date. PuzzlesView loads the
 * summaries once and cuts out the current page. It then loads each record on that page and
 * rebuilds its board through positionFromRecord and boardFromSetupAndMoves. A tap hands the path
 * to onLoaded. A long press sets a selection that opens a delete dialog, which removes the file,
 * reloads the list and pulls the page back into range. PagerChevron moves between pages,
 * BoardThumbnail paints the stone array and dateText builds the card's date label.
 */
package com.brinotra.lumingo.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.brinotra.lumingo.rules.boardFromSetupAndMoves
import com.brinotra.lumingo.store.GameStore
import com.brinotra.lumingo.store.GameSummary
import com.brinotra.lumingo.store.positionFromRecord

import java.util.Calendar

// My Puzzles: the saved puzzle positions, shown as a paged two-column grid
// with a pill-shaped page control below it.

private const val PAGE_SIZE = 20

@Composable
fun PuzzlesView(
    store: GameStore,
    onBack: () -> Unit,
    // Called with the path of the chosen puzzle.
    onLoaded: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // rows holds every summary, page is a zero-based page index, and a non-null selected is what
    // makes the delete dialog appear.
    var rows by remember { mutableStateOf<List<GameSummary>>(emptyList()) }
    var page by remember { mutableStateOf(0) }
    var selected by remember { mutableStateOf<GameSummary?>(null) }
    // The Unit key runs this load once each time the view enters composition, so after that the
    // list is only reloaded by the delete action.
    LaunchedEffect(Unit) { rows = store.list("Puzzles") }

    // Ceiling division: 41 rows give (41 + 19) / 20 = 3 pages. An empty list gives 0, which is
    // raised to 1 so the label still reads page 1 of 1.
    val pageCount = maxOf(1, (rows.size + PAGE_SIZE - 1) / PAGE_SIZE)
    // With 41 rows and page 2, the first 40 are dropped and the slice holds one row.
    val slice = rows.drop(page * PAGE_SIZE).take(PAGE_SIZE)
    // Board snapshots for the cards on the current page.
    val cards = remember(slice) {
        // Runs again only when the slice changes, which happens on a page change or a reload. Each
        // record on the page is read from the store synchronously during composition.
        slice.map { row ->
            val loaded = store.load(row.path)
            val data = positionFromRecord(loaded.record)
            // A nextPlayer of 1 is shown as black to move, and any other value as white to move.
            PuzzleCard(
                row,
                boardFromSetupAndMoves(data.setup, data.moves, data.firstPlayer),
                loaded.record.nextPlayer == 1,
                dateText(loaded.record.date, row.stamp),
            )
        }
    }

    Column(
        modifier
            .fillMaxSize()
            .background(CARD_BACKGROUND),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ListHeader("我的习题", onBack)

        // The empty state also takes the remaining weight, so the pager stays pinned to the bottom
        // whether or not there are puzzles.
        if (rows.isEmpty()) {
            Column(
                Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                EmptyState(
                    glyph = "bookmark",
                    title = "还没有习题",
                    detail = "在复盘页选择“保存为习题”后，局面与当时的笔记、推荐数据会保存在这里。",
                    minHeight = 310.dp,
                    horizontalPadding = 60.dp,
                    glyphGap = 11.dp,
                )
            }
        } else {
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keying by path keeps each tile's identity stable when a deletion shifts the
                // cards after it.
                items(cards, key = { it.row.path }) { card ->
                    GlassTile(
                        onClick = { onLoaded(card.row.path) },
                        onLongPress = { selected = card.row },
                        height = 118.dp,
                        margin = 10.dp,
                        cornerRadius = 2.dp,
                        contentPadding = 7.dp,
                        content = {
                            BoardThumbnail(card.stones, Modifier.fillMaxWidth().height(51.dp))
                            Text(
                                text = (if (card.blackToMove) "黑先" else "白先") + " · " + card.dateText,
                                color = SECONDARY_TILE,
                                // Tabular digits keep the dates aligned.
                                style = tileSubLabel().copy(fontFeatureSettings = "tnum"),
                            )
                        },
                    )
                }
            }
        }
        // Bottom pill page control: a shadowed capsule with back/forward
        // chevrons around the page label.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, top = 0.dp, end = 24.dp, bottom = 16.dp)
                .height(48.dp)
                .shadow(2.dp, CircleShape)
                .clip(CircleShape)
                .background(CARD_BACKGROUND)
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The chevron is disabled on the first page, and maxOf still keeps the index from
            // going below zero.
            PagerChevron("chevron_backward", page > 0) { page = maxOf(0, page - 1) }
            Text(
                text = "第 ${page + 1} / $pageCount 页 · ${rows.size} 题",
                modifier = Modifier.weight(1f),
                color = SECONDARY_LABEL,
                fontSize = FONT_FOOTNOTE,
                textAlign = TextAlign.Center,
            )
            // The chevron is enabled only while a later page exists, and minOf caps the index at
            // the last page.
            PagerChevron("chevron_forward", page + 1 < pageCount) {
                page = minOf(pageCount - 1, page + 1)
            }
        }
    }

    // Confirming removes the file, reloads the list and clamps page to the new last index.
    // Deleting the only card on page 3 of 41 leaves 40 rows and 2 pages, so page drops from 2 to
    // 1.
    selected?.let { row ->
        AlertDialog(
            onDismissRequest = { selected = null },
            confirmButton = {
                TextButton(onClick = {
                    store.remove(row.path)
                    rows = store.list("Puzzles")
                    page = minOf(page, maxOf(1, (rows.size + PAGE_SIZE - 1) / PAGE_SIZE) - 1)
                    selected = null
                }) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = { selected = null }) { Text("取消") }
            },
            title = { Text("删除习题") },
            text = { Text("删除后无法恢复。") },
            containerColor = CARD_BACKGROUND,
        )
    }
}

// A 30dp page chevron; when disabled it is drawn at 30% of LABEL.
@Composable
private fun PagerChevron(glyph: String, enabled: Boolean, onClick: () -> Unit) {
    // When disabled, clickable ignores taps and the glyph switches to the faded LABEL tint.
    Box(
        Modifier
            .size(30.dp)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        LuminGlyph(
            glyph,
            18.dp,
            if (enabled) PAGER_GRAY else LABEL.copy(alpha = 0.3f),
        )
    }
}

private val PAGER_GRAY = Color(0x663C3C43)

// Small 19×19 board preview: wood field, hairline grid, black and white
// stones (white ones with a thin dark rim).
@Composable
internal fun BoardThumbnail(stones: IntArray, modifier: Modifier) {
    // Clipping to rounded corners also rounds the wood rectangle drawn first.
    Canvas(modifier.clip(RoundedCornerShape(7.dp))) {
        drawRect(THUMB_WOOD)
        // The margin is 5.5% of the width on each side. The span uses the shorter side, so the
        // grid stays square on a wide, short tile. For 160×100 px, padding is 8.8 and span is
        // 82.4.
        val padding = size.width * 0.055f
        val span = minOf(size.width, size.height) - padding * 2
        // Nineteen lines leave 18 gaps, so the example above gives a pitch of about 4.58 px.
        val pitch = span / 18
        val hairline = 0.45.dp.toPx()
        val end = padding + span
        // Each pass draws one vertical and one horizontal line at the same offset.
        for (i in 0 until 19) {
            val lineAt = padding + i * pitch
            drawLine(THUMB_LINE, Offset(lineAt, padding), Offset(lineAt, end), hairline)
            drawLine(THUMB_LINE, Offset(padding, lineAt), Offset(end, lineAt), hairline)
        }
        // A radius of 0.46 pitch leaves a small gap between neighbouring stones.
        val stoneRadius = pitch * 0.46f
        for (x in 0 until 19) {
            for (y in 0 until 19) {
                // The array is read row by row, 19 entries per row: x picks the row and is drawn
                // down the canvas, while y picks the column and is drawn across it. Indexing needs
                // at least 361 entries.
                val stone = stones[x * 19 + y]
                // 0 is an empty point, 1 is black, and any other value is drawn as white.
                if (stone == 0) continue
                val centre = Offset(padding + y * pitch, padding + x * pitch)
                if (stone == 1) {
                    drawCircle(Color.Black, stoneRadius, centre)
                } else {
                    drawCircle(Color.White, stoneRadius, centre)
                    // The stroke rim gives white stones an outline so they stand out against the
                    // light wood.
                    drawCircle(
                        THUMB_WHITE_EDGE, stoneRadius, centre, style = Stroke(0.35.dp.toPx())
                    )
                }
            }
        }
    }
}

// Formats the record's year-month-day date, falling back to the stored stamp.
private fun dateText(recordDate: String, stampSeconds: Long): String {
    // The text must split into exactly three parts on "-". Month and day are parsed as integers,
    // so "04" prints as 4, while the first part is kept as text without any check.
    val parts = recordDate.split("-")
    if (parts.size == 3) {
        val month = parts[1].toIntOrNull()
        val day = parts[2].toIntOrNull()
        if (month != null && day != null) {
            return "${parts[0]}年${month}月${day}日"
        }
    }
    // The fallback treats the stamp as seconds and converts it to milliseconds. Calendar reads it
    // in the default time zone, and its MONTH field counts from zero, hence the +1.
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = stampSeconds * 1000L
    return "${calendar.get(Calendar.YEAR)}年${calendar.get(Calendar.MONTH) + 1}月${calendar.get(Calendar.DAY_OF_MONTH)}日"
}

private val THUMB_WOOD = Color(0xFFE6A64A)
private val THUMB_LINE = Color(0xA6000000)       // black .opacity(0.65) grid lines
private val THUMB_WHITE_EDGE = Color(0x47000000) // black .opacity(0.28) rim
