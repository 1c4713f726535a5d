package com.brinotra.lumingo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ─────────────────────────────────────────────────────────────────────────────
// ListStyle — shared primitives that settings / list surfaces are composed from.
//
// Section grammar:  § HEADER (footnote) → card → § FOOTER (footnote).
//   Callers decide whether to merge rows in one card (divider) or isolate
//   them (one section per row).
// ─────────────────────────────────────────────────────────────────────────────

// § sub-screen header — a centred semibold title bar; a circular back button
//   floats on the left.
@Composable
fun ListHeader(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier.fillMaxWidth().height(HEADER_HEIGHT)) {
        // Title is centred in the whole bar, independent of the back button
        Text(
            title, modifier = Modifier.align(Alignment.Center),
            color = LABEL, fontSize = FONT_HEADLINE, fontWeight = FontWeight.SemiBold,
        )
        // Shadow before clip keeps the shadow visible around the 36dp circle.
        Box(
            Modifier.align(Alignment.CenterStart).padding(start = 16.dp)
                .size(36.dp).shadow(1.dp, CircleShape).clip(CircleShape)
                .background(CARD_BACKGROUND)
                .clickable(role = Role.Button, onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            LuminGlyph("chevron_backward", 16.dp, LABEL)
        }
    }
}

// Corner radius of a list card
val LIST_CARD_RADIUS: Dp = 10.dp
// Default height of a settings row
val LIST_ROW_HEIGHT: Dp = 44.dp

// § section — optional footnote header above the card, optional footnote footer
// beneath it. The header carries the gap from whatever preceded it.
@Composable
fun ListSection(
    title: String? = null, footer: String? = null,
    cornerRadius: Dp = LIST_CARD_RADIUS,
    topSpacing: Dp = 18.dp, titleSpacing: Dp = 6.dp,
    footerTop: Dp = 6.dp,
    titleFontSize: TextUnit = FONT_FOOTNOTE,
    titleFontWeight: FontWeight = FontWeight.Normal,
    card: Boolean = true,   // false → let rows own their own card chrome
    fillMaxWidth: Boolean = true,   // false → the card is as wide as its content
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        // The section's top gap lives in the header padding, so a section without a header starts
        // flush against what precedes it.
        if (title != null) {
            Text(
                title,
                modifier = Modifier.fillMaxWidth()
                    .padding(start = 16.dp, top = topSpacing, end = 16.dp, bottom = titleSpacing),
                color = SECONDARY_LABEL, fontSize = titleFontSize, fontWeight = titleFontWeight,
            )
        }
        // Clip comes before background so the fill follows the rounded corners. With card off
        // there is neither clip nor fill.
        Column(
            modifier = (if (fillMaxWidth) Modifier.fillMaxWidth() else Modifier).let {
                if (card) it.clip(RoundedCornerShape(cornerRadius)).background(CARD_BACKGROUND) else it },
        ) { content() }
        // The footer has no bottom padding; the next section's header supplies the gap.
        if (footer != null) {
            Text(
                footer,
                modifier = Modifier.fillMaxWidth()
                    .padding(start = 16.dp, top = footerTop, end = 16.dp),
                color = SECONDARY_LABEL, fontSize = FONT_FOOTNOTE,
            )
        }
    }
}

// 1dp separator line between rows, inset on both sides
@Composable
fun ListDivider(indent: Dp = 16.dp, trailing: Dp = 16.dp) {
    HorizontalDivider(
        modifier = Modifier.fillMaxWidth().padding(start = indent, end = trailing),
        thickness = 1.dp, color = SEPARATOR,
    )
}

// Menu row — [title (weight1)] [value right, max 1 line] [chevron up-down].
// Tap the row → a DropdownMenu of `options` (key→label); choosing one calls
// onSelect(key).
@Composable
fun MenuRow(label: String, value: String, options: List<Pair<String, String>>,
            minHeight: Dp = LIST_ROW_HEIGHT, onSelect: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    // The Box wraps both the row and the menu so the DropdownMenu anchors to the row's bounds. The
    // open flag is local to this row and resets if the row leaves composition.
    Box(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = minHeight)
                .clickable(role = Role.Button) { open = true }.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            // Title and value both have weight 1f, so the value gets at most half of the width
            // left after the glyph and the two 6dp gaps.
            Text(label, modifier = Modifier.weight(1f), color = LABEL, fontSize = FONT_BODY)
            Text(
                value, modifier = Modifier.weight(1f),
                color = SECONDARY_LABEL, fontSize = FONT_SUBHEADLINE,
                overflow = TextOverflow.Ellipsis, textAlign = TextAlign.End, maxLines = 1,
            )
            LuminGlyph("chevron_up_chevron_down", 12.dp, SECONDARY_LABEL)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { (key, optionLabel) ->
                DropdownMenuItem(
                    text = { Text(optionLabel, color = LABEL, fontSize = FONT_SUBHEADLINE) },
                    onClick = { open = false; onSelect(key) },
                )
            }
        }
    }
}

// Nav row — [title][value?][chevron_right], whole row clickable
@Composable
fun NavRow(label: String, value: String = "", onClick: () -> Unit, rowHeight: Dp = LIST_ROW_HEIGHT) {
    Row(
        modifier = Modifier.fillMaxWidth().height(rowHeight).clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), color = LABEL, fontSize = FONT_BODY)
        // An empty value omits the Text entirely, so spacedBy adds no extra 6dp gap. The value is
        // unweighted and measured before the title, so a long value can squeeze the title.
        if (value.isNotEmpty()) Text(value, color = SECONDARY_LABEL, fontSize = FONT_SUBHEADLINE,
            overflow = TextOverflow.Ellipsis, maxLines = 1)
        LuminGlyph("chevron_right", 13.dp, TERTIARY_LABEL)
    }
}

// ValueRow — informational [label][value] (no chevron). When onClick given the
// whole row is tappable. The value's fontSize defaults to FONT_SUBHEADLINE.
@Composable
fun ValueRow(label: String, value: String, onClick: (() -> Unit)? = null,
             titleColor: Color = LABEL, valueColor: Color = SECONDARY_LABEL,
             fontSize: TextUnit = FONT_SUBHEADLINE, rowHeight: Dp = LIST_ROW_HEIGHT) {
    // Here padding comes before clickable, so the tap area and ripple exclude the 16dp side
    // insets. NavRow and MenuRow apply clickable first, so their full width responds. With a null
    // onClick the row has no click semantics at all.
    Row(
        modifier = Modifier.fillMaxWidth().height(rowHeight).padding(horizontal = 16.dp)
            .let { if (onClick != null) it.clickable(role = Role.Button, onClick = onClick) else it },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f),
            color = titleColor, fontSize = FONT_BODY)
        Text(value, color = valueColor, fontSize = fontSize, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}

// Trailing spacer so content isn't flush to the screen bottom
@Composable fun ListBottomSpacer() { Spacer(Modifier.height(24.dp)) }

// ─────────────────────────────────────────────────────────────────────────────
// Segmented tab bar — TERTIARY_FILL track with equal-width segments; the
// selected segment gets a CARD_BACKGROUND fill and a light shadow.
// ─────────────────────────────────────────────────────────────────────────────
@Composable
fun SegmentTabs(titles: List<String>, selected: Int, onSelect: (Int) -> Unit,
                modifier: Modifier = Modifier, height: Dp = 28.dp) {
    // RoundedCornerShape(50) is 50 percent, a full capsule. The 2dp padding leaves segments 4dp
    // shorter than the bar, for example 24dp at the default 28dp. Empty titles give an empty
    // track.
    Row(
        modifier = modifier.fillMaxWidth().height(height)
            .clip(RoundedCornerShape(50)).background(TERTIARY_FILL).padding(2.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top,
    ) {
        titles.forEachIndexed { i, t ->
            val sel = i == selected
            // Shadow is applied before clip so it draws outside the capsule instead of being
            // clipped away. Clickable is applied after clip, so the ripple also follows the
            // capsule. If selected is not a valid index, no segment is highlighted.
            Box(
                // Equal-width segment; clip before background so the fill follows the capsule
                Modifier.weight(1f).fillMaxHeight()
                    .then(if (sel) Modifier.shadow(1.dp, RoundedCornerShape(50)) else Modifier)
                    .clip(RoundedCornerShape(50))
                    .background(if (sel) CARD_BACKGROUND else Color.Transparent)
                    .clickable(role = Role.Tab) { onSelect(i) },
                contentAlignment = Alignment.Center,
            ) {
                // Semibold when selected, Medium otherwise
                Text(t, color = LABEL, fontSize = FONT_SUBHEADLINE,
                    fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Medium,
                    maxLines = 1,
                )
            }
        }
    }
}

// § EmptyState — centred empty state: neutral grey glyph, bold title and a
// centred detail line.
@Composable
fun EmptyState(
    glyph: String,                  // LuminGlyph name
    title: String,
    detail: String,
    modifier: Modifier = Modifier,
    detailWidth: Dp = 320.dp,
    glyphSize: Dp = 50.dp,
    glyphGap: Dp = 15.dp,
    minHeight: Dp = 0.dp, horizontalPadding: Dp = 0.dp, topPadding: Dp = 0.dp, bottomPadding: Dp = 0.dp,
) {
    // The content is centred vertically within minHeight; the paddings sit inside it.
    Column(
        modifier = modifier.fillMaxWidth().heightIn(min = minHeight)
            .padding(start = horizontalPadding, top = topPadding, end = horizontalPadding, bottom = bottomPadding),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        LuminGlyph(glyph, glyphSize, SECONDARY_LABEL)
        Spacer(Modifier.height(glyphGap))
        Text(title, color = LABEL, fontSize = 20.5.sp, fontWeight = FontWeight.Bold)
        // The detail wraps at detailWidth, not at the parent's width.
        Text(
            detail, modifier = Modifier.width(detailWidth),
            color = SECONDARY_LABEL, fontSize = 14.5.sp,
            textAlign = TextAlign.Center, lineHeight = 20.sp,
        )
    }
}

// Ledger row — [title][value in the tone's colour][chevron when trailingIcon].
enum class LedgerTone(val color: Color) { signal(ACCENT) }

@Composable
fun LedgerRow(title: String, value: String, tone: LedgerTone, trailingIcon: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth().height(LIST_ROW_HEIGHT).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, modifier = Modifier.weight(1f), color = LABEL, fontSize = FONT_BODY)
        Text(value, color = tone.color, fontSize = FONT_SUBHEADLINE, overflow = TextOverflow.Ellipsis, maxLines = 1)
        if (trailingIcon) LuminGlyph("chevron_right", 13.dp, TERTIARY_LABEL)
    }
}

// Glass tile — a translucent rounded card, `margin` outside it, `contentPadding` around and
// between its stacked content. Tap → onClick, long press → onLongPress.
@Composable
fun GlassTile(
    onClick: () -> Unit, onLongPress: () -> Unit,
    height: Dp, margin: Dp, cornerRadius: Dp, contentPadding: Dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = Modifier.padding(margin).fillMaxWidth().height(height)
            .clip(RoundedCornerShape(cornerRadius)).background(BAR_MATERIAL)
            .combinedClickable(role = Role.Button, onLongClick = onLongPress, onClick = onClick)
            .padding(contentPadding),
        verticalArrangement = Arrangement.spacedBy(contentPadding), content = content,
    )
}
