/*
 * Builds the home screen as a fixed header above a vertically scrolling area that holds a gradient
 * brand banner and six tappable hub cards in three rows of two. HomeView takes one callback per
 * card and passes each straight to a HubCard as its click handler, so navigation is left entirely
 * to the caller. The only state is the remembered scroll position. Each HubCard picks its leading
 * image from whether it got both a glyph and a tint, and shows a Pro badge only when flagged and
 * tinted.
 */
package com.brinotra.lumingo.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.brinotra.lumingo.R

/** Home screen: a brand banner above a grid of quick-access hub cards. */
// Accent tints for the hub card glyphs and Pro badges.
private val HUB_ORANGE = Color(0xFFFF9500)
private val HUB_PURPLE = Color(0xFFCB30E0)
private val HUB_PINK = Color(0xFFFF2D55)
private val HUB_GRAY = Color(0xFF8E8E93)
private val HUB_TEAL = Color(0xFF00C3D0)

// Banner gradient stops.
private val BANNER_LEAD = Color(0xFF336BDB)
private val BANNER_TRAIL = Color(0xFF219E99)
private val CARD_CORNER = 20.dp
private val CARD_PADDING = 14.dp
/**
 * Applied with height rather than a minimum, so every card is exactly this tall. After the 14dp
 * padding on both sides, 104dp is left for the icon row and the two text lines.
 */
private val CARD_MIN_HEIGHT = 132.dp
private val CARD_SPACING = 14.dp
private val GLYPH_BOX = 42.dp
private val GLYPH_SIZE = 22.dp
private val CARD_LABEL_GAP = 2.dp

/**
 * Stateless entry point. Each onOpen callback fires on a tap of exactly one card, and the modifier
 * is applied only to the outermost column.
 */
@Composable
fun HomeView(
    onOpenReview: () -> Unit,
    onOpenLibrary: () -> Unit,
    onOpenPlay: () -> Unit,
    onOpenPuzzles: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenPhoto: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The outer column fills the screen. Only its second child scrolls, so the header above stays
    // pinned.
    Column(
        modifier = modifier.fillMaxSize().background(GROUPED_BACKGROUND),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Sized by HEADER_HEIGHT and kept outside the scroll container, so the title never scrolls
        // away.
        Box(modifier = Modifier.fillMaxWidth().height(HEADER_HEIGHT), contentAlignment = Alignment.Center) {
            Text(text = "首页", color = LABEL, fontSize = FONT_HEADLINE, fontWeight = FontWeight.SemiBold)
        }
        // verticalScroll comes before padding, so the 16dp inset is part of the scrolled content
        // rather than a fixed frame around it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // On wide screens the content is capped at 640dp and centered; on narrow ones it takes
            // the full width minus the 16dp padding.
            Column(modifier = Modifier.widthIn(max = 640.dp).align(Alignment.CenterHorizontally),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalAlignment = Alignment.Start) {
                Banner()
                // Each row's two weighted cards split the width left after one 14dp gap. On a
                // 360dp screen that is (360 − 32 − 14) / 2 = 157dp per card, and at the 640dp cap
                // it is 313dp.
                Column(verticalArrangement = Arrangement.spacedBy(CARD_SPACING), horizontalAlignment = Alignment.Start) {
                    // Six hub cards, two per row, each taking an equal share of the row width.
                    Row(horizontalArrangement = Arrangement.spacedBy(CARD_SPACING), verticalAlignment = Alignment.Top) {
                        // The glyph and tint are both null, so this card falls to the AnalyzeIcon
                        // branch in HubCard. It also shows no Pro badge even if isPro were set.
                        HubCard(
                            "\u68cb\u8c31 AI \u5206\u6790",
                            "\u590d\u76d8\u6bcf\u4e00\u624b\u68cb",
                            null,
                            null,
                            false,
                            onOpenReview,
                            modifier = Modifier.weight(1f),
                        )
                        HubCard(
                            "\u68cb\u8c31\u5e93",
                            "\u5bfc\u5165\u4e0e\u7ba1\u7406\u68cb\u8c31",
                            "books_vertical_fill",
                            HUB_ORANGE,
                            false,
                            onOpenLibrary,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(CARD_SPACING), verticalAlignment = Alignment.Top) {
                        // isPro is true here and a tint is given, so this card and the next are
                        // the only two that show the Pro badge.
                        HubCard(
                            "\u62cd\u7167\u5206\u6790",
                            "\u62cd\u68cb\u76d8\uff0c\u79d2\u53d8\u68cb\u8c31",
                            "viewfinder",
                            HUB_TEAL,
                            true,
                            onOpenPhoto,
                            modifier = Modifier.weight(1f),
                        )
                        HubCard(
                            "AI\u5bf9\u5f08",
                            "\u4e0e KataGo \u8fc7\u62db",
                            "person_2_fill",
                            HUB_PURPLE,
                            true,
                            onOpenPlay,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(CARD_SPACING), verticalAlignment = Alignment.Top) {
                        HubCard(
                            "\u6211\u7684\u4e60\u9898",
                            "\u6b7b\u6d3b\u9898\u7ec3\u4e60",
                            "square_grid_2x2",
                            HUB_PINK,
                            false,
                            onOpenPuzzles,
                            modifier = Modifier.weight(1f),
                        )
                        HubCard(
                            "\u7cfb\u7edf\u8bbe\u7f6e",
                            "\u540e\u7aef\u3001\u89c4\u5219\u4e0e\u504f\u597d",
                            "gearshape_fill",
                            HUB_GRAY,
                            false,
                            onOpenSettings,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
    }
}

// Brand banner: a gradient card with the wordmark and tagline on the left and the brand icon on the right.
@Composable
private fun Banner() {
    // shadow comes before clip so the shadow is drawn outside the rounded clip. clip comes before
    // background so the gradient takes the 22dp corners. linearGradient with no offsets runs
    // corner to corner, from top-left to bottom-right.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(elevation = 6.dp, shape = RoundedCornerShape(22.dp), ambientColor = Color(0x40000000), spotColor = Color(0x40000000))
            .clip(RoundedCornerShape(22.dp))
            .background(Brush.linearGradient(colors = listOf(BANNER_LEAD, BANNER_TRAIL)))
            .padding(18.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted text column takes all width left over by the fixed 64dp icon, which pushes
        // the icon to the right edge.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            Text("LuminGo", color = WHITE_TEXT, fontSize = FONT_TITLE2, fontWeight = FontWeight.Bold)
            Text("你的围棋 AI 伙伴", color = WHITE_TEXT.copy(alpha = 0.85f), fontSize = FONT_SUBHEADLINE)
        }
        BrandIcon(modifier = Modifier.size(64.dp))
    }
}

/** Brand icon image with a soft shadow and rounded corners. */
@Composable
fun BrandIcon(modifier: Modifier = Modifier) {
    // contentDescription is null, so accessibility services treat the image as decorative. Any
    // size comes from the caller's modifier, since the shadow and clip are appended after it.
    Image(
        painter = painterResource(R.drawable.share_brand_icon),
        contentDescription = null,
        modifier = modifier
            .shadow(elevation = 4.dp, shape = RoundedCornerShape(14.dp), ambientColor = Color(0x40000000), spotColor = Color(0x40000000))
            .clip(RoundedCornerShape(14.dp)),
    )
}

/** Analyze mark shown on hub cards that have no glyph. */
@Composable
private fun AnalyzeIcon(modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(R.drawable.analyze_icon),
        contentDescription = null,
        modifier = modifier.clip(RoundedCornerShape(12.dp)),
    )
}

/**
 * The arguments are positional in HomeView's calls, in this order: title, subtitle, glyph, tint,
 * isPro, run.
 */
@Composable
private fun HubCard(
    title: String, subtitle: String, glyph: String?, tint: Color?, isPro: Boolean,
    run: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // clip comes before background and clickable, so both the fill and the touch ripple keep the
    // rounded corners. padding comes last, so the padded edge is still part of the tap target.
    Column(
        modifier = modifier
            .height(CARD_MIN_HEIGHT)
            .clip(RoundedCornerShape(CARD_CORNER))
            .background(CARD_BACKGROUND)
            .clickable(onClick = run)
            .padding(CARD_PADDING),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // A tinted glyph box needs both values. If either is null, the card falls back to
            // AnalyzeIcon at the same 42dp size, so the row height doesn't change.
            if (glyph != null && tint != null) {
                Box(
                    modifier = Modifier.size(GLYPH_BOX).clip(RoundedCornerShape(12.dp)).background(tint.copy(alpha = 0.14f)),
                    contentAlignment = Alignment.Center,
                ) { LuminGlyph(glyph, GLYPH_SIZE, tint) }
            } else {
                AnalyzeIcon(modifier = Modifier.size(GLYPH_BOX))
            }
            Spacer(Modifier.weight(1f))
            // The badge reuses the card tint, so a card flagged isPro with a null tint shows no
            // badge. RoundedCornerShape(50) is 50 percent of the badge height, which gives a pill
            // shape.
            if (isPro && tint != null) {
                Text(
                    "Pro",
                    modifier = Modifier.clip(RoundedCornerShape(50)).background(tint.copy(alpha = 0.14f)).padding(horizontal = 7.dp, vertical = 3.dp),
                    color = tint, fontSize = FONT_CAPTION2, fontWeight = FontWeight.Bold,
                )
            }
        }
        // This weighted spacer takes all spare height in the fixed-height card, pinning the icon
        // row to the top and the two text lines to the bottom.
        Spacer(Modifier.weight(1f))
        // Title and subtitle are limited to one line each, with an ellipsis, so long text can't
        // grow past the card's fixed height.
        Text(title, color = LABEL, fontSize = FONT_HEADLINE, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(CARD_LABEL_GAP))
        Text(subtitle, color = SECONDARY_LABEL, fontSize = FONT_CAPTION, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
