/*
 * Draws the header bar above a reviewed game: a back button or an empty slot of the same size,
 * then the black player's name, a centre block and the white player's name. ReviewGameHeader picks
 * the layout from hasGame. With a game, SideNames puts one PlayerLabel on each side of a
 * fixed-width centre column. Without one, it shows only termsText, centred. PlayerLabel draws each
 * stone with PlayerStoneIndicator.
 */
package com.brinotra.lumingo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Draws a 17dp circle. Black gets a solid fill with no border. White gets a light fill plus a 1dp
 * translucent dark ring, so its edge still shows on a light card.
 */
@Composable
fun PlayerStoneIndicator(black: Boolean, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .size(17.dp)
            .background(if (black) STONE_COLOR else WHITE_TEXT, CircleShape)
            .border(if (black) 0.dp else 1.dp, STONE_BORDER, CircleShape)
    )
}

/**
 * Every text arrives already formatted. Empty player names and ranks are swapped for fixed
 * placeholder labels. onBack runs only when showsBack is true, because no clickable box exists
 * otherwise.
 */
@Composable
fun ReviewGameHeader(
    blackName: String,
    whiteName: String,
    blackRank: String,
    whiteRank: String,
    resultText: String,
    termsText: String,
    toMoveText: String,
    hasGame: Boolean,
    showsBack: Boolean,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The outer Box takes all the space its parent gives and centres a 40dp-high row in it. The
    // row's height does not grow with the parent.
    Box(
        modifier = modifier.fillMaxWidth().fillMaxHeight().background(CARD_BACKGROUND),
        contentAlignment = Alignment.Center
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().height(40.dp).padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The hidden back button is replaced by a Spacer of the same 30dp, so the name row
            // starts at the same x either way and does not shift when showsBack changes.
            if (showsBack) {
                Box(
                    modifier = Modifier.size(30.dp).clickable(onClick = onBack),
                    contentAlignment = Alignment.Center
                ) { LuminGlyph("house_fill", 22.dp, LABEL) }
            } else {
                Spacer(Modifier.size(30.dp))
            }
            // The first line shows the result when one exists, in stronger colour and weight.
            // Otherwise it shows the side to move, for example an unfinished game with resultText
            // "" and toMoveText set.
            if (hasGame) {
                SideNames(
                    first = { PlayerLabel(blackName.ifEmpty { "黑方" }, blackRank, true, Alignment.Start) },
                    centre = {
                        Column(
                            modifier = Modifier.width(150.dp),
                            verticalArrangement = Arrangement.spacedBy(1.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // Without a result, the side to move is shown instead
                            Text(
                                text = resultText.ifEmpty { toMoveText },
                                color = if (resultText.isNotEmpty()) LABEL else SECONDARY_LABEL,
                                fontSize = FONT_SUBHEADLINE,
                                fontWeight = if (resultText.isNotEmpty()) FontWeight.SemiBold else FontWeight.Medium,
                                lineHeight = NAME_LINE,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // This line has maxLines 1 but no ellipsis, so long terms are cut off
                            // at the 150dp edge with no marker.
                            Text(
                                text = termsText,
                                color = SECONDARY_LABEL,
                                fontSize = FONT_CAPTION2,
                                fontWeight = FontWeight.Medium,
                                lineHeight = RANK_LINE,
                                maxLines = 1,
                            )
                        }
                    },
                    second = { PlayerLabel(whiteName.ifEmpty { "白方" }, whiteRank, false, Alignment.End) },
                )
            } else {
                // The empty first and second slots still take their weighted space, which keeps
                // the terms text in the horizontal middle of the row.
                SideNames(
                    first = {},
                    centre = {
                        Text(
                            text = termsText,
                            modifier = Modifier.width(150.dp),
                            color = ACCENT,
                            fontSize = FONT_FOOTNOTE,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                            lineHeight = NAME_LINE,
                            maxLines = 1,
                        )
                    },
                    second = {},
                )
            }
        }
    }
}

/**
 * Both side slots get weight 1, so they split whatever width the fixed centre leaves. For example,
 * with 330dp available and a 150dp centre, each side gets 90dp. The centre then sits exactly in
 * the middle even when the names differ in length.
 */
@Composable
private fun SideNames(
    first: @Composable () -> Unit,
    centre: @Composable () -> Unit,
    second: @Composable () -> Unit,
) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Each side's content is pinned to the outer edge of its slot: black to the start, white
        // to the end. This mirrors the alignment passed to PlayerLabel.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) { first() }
        centre()
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) { second() }
    }
}

/**
 * Draws a name row with its stone, then the rank below it. Both lines are held to one line. Only
 * the name gets an ellipsis, so a long name shrinks inside its weighted slot instead of pushing
 * the stone out.
 */
@Composable
private fun PlayerLabel(name: String, rank: String, isBlack: Boolean, alignment: Alignment.Horizontal) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = alignment) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The stone sits on the outer side: after the name for white, before it for black
            if (!isBlack) {
                Text(
                    name,
                    color = LABEL,
                    fontSize = FONT_SUBHEADLINE,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = NAME_LINE,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            PlayerStoneIndicator(isBlack)
            if (isBlack) {
                Text(
                    name,
                    color = LABEL,
                    fontSize = FONT_SUBHEADLINE,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = NAME_LINE,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The rank uses the same caption size and RANK_LINE height as the centre's terms line, so
        // the second lines of all three columns share a baseline rhythm.
        Text(rank.ifEmpty { "段位未知" }, color = SECONDARY_LABEL, fontSize = FONT_CAPTION2, lineHeight = RANK_LINE, maxLines = 1)
    }
}

private val STONE_COLOR = Color(0xFF000000)
/**
 * The alpha byte 0x3F is about 25% opacity, giving the white stone a faint black outline.
 */
private val STONE_BORDER = Color(0x3F000000)
/**
 * Shared line heights keep the first and second text lines level across the side labels and the
 * centre column, whatever their font weights.
 */
private val NAME_LINE = 18.sp
private val RANK_LINE = 13.sp
