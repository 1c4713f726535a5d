/*
 * Defines the app's shared colors, font sizes and layout sizes as top-level constants. It also
 * builds a light Material 3 color scheme from some of them, which LuminTheme applies to its
 * content. Colors are 32-bit ARGB values, so the first byte after 0x is opacity.
 */
package com.brinotra.lumingo.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Backgrounds.
val GROUPED_BACKGROUND = Color(0xFFF2F2F7)
val CARD_BACKGROUND = Color(0xFFFFFFFF)
/**
 * Alpha 0x1F is 31 of 255, which gives this gray about 12% opacity.
 */
val TERTIARY_FILL = Color(0x1F747480)
val INPUT_FILL = Color(0x0D000000)
val SEPARATOR = Color(0x33787880)
val BAR_MATERIAL = Color(0xC6F2F2F7)

// Labels and accent.
val LABEL = Color(0xFF000000)
val SECONDARY_LABEL = Color(0x993C3C43)
// Secondary text on a glass tile.
val SECONDARY_TILE = Color(0x993C3C43)
val TERTIARY_LABEL = Color(0x4D767680)
val WHITE_TEXT = Color(0xFFFFFFFF)
val ACCENT = Color(0xFF007AFF)
val POSITIVE = Color(0xFF34C759)
val NEGATIVE = Color(0xFFFF3B30)
/**
 * This has the same value as NEGATIVE, and this one feeds the scheme's error color.
 */
val DESTRUCTIVE = Color(0xFFFF3B30)

// Font sizes.
val FONT_TITLE2 = 22.sp
val FONT_TITLE3 = 20.sp
val FONT_HEADLINE = 17.sp
val FONT_BODY = 17.sp
val FONT_SUBHEADLINE = 15.sp
val FONT_FOOTNOTE = 13.sp
val FONT_CAPTION = 12.sp
val FONT_CAPTION2 = 11.sp

// Sub-label under a glass tile's picture.
fun tileSubLabel(): TextStyle = TextStyle(fontSize = FONT_CAPTION, fontWeight = FontWeight.Medium)

// Board.
val WOOD = Color(0xFFEBB55B)
val WOOD_EDGE = Color(0x575E401A)
val GRID_LINE = Color(0xD52E1F0D)
val GRID_FRAME = Color(0xE62E1F0D)
val STAR_POINT = Color(0xBF000000)
val COORDINATE = Color(0xB8000000)

// Stones.
val STONE_BLACK_HI = Color(0xFF808080)
val STONE_BLACK_LO = Color(0xFF000000)
val STONE_WHITE_HI = Color(0xFFFFFFFF)
val STONE_WHITE_LO = Color(0xFFC7C7C7)
val STONE_WHITE_EDGE = Color(0x29000000)
val STONE_SHADOW_BLACK = Color(0x80000000)
val STONE_SHADOW_WHITE = Color(0x47000000)

// Candidate marks.
val MARK_SHADOW = Color(0x38000000)
val MARK_FIRST = Color(0xFF32ADE6)
val MARK_SECOND = Color(0xFF34C759)
val MARK_THIRD = Color(0xFFFFCC00)
val MARK_RING = Color(0xEBFFFFFF)

// Win rate graph.
val WINRATE_BLACK = Color(0xFF000000)
val WINRATE_WHITE = Color(0xFFFFFFFF)
val WINRATE_RULE = Color(0xB8000000)

// Layout metrics.
val HEADER_HEIGHT = 48.dp
val TIMELINE_HEIGHT = 44.dp
val SELECTOR_HEIGHT = 32.dp
val BOTTOM_BAR_HEIGHT = 44.dp
val PANEL_MIN_HEIGHT = 213.dp
val BOARD_PAGE_PADDING = 32.dp
val BOARD_TOP_PADDING = 2.dp
val CARD_RADIUS = 18.dp
val PANEL_RADIUS = 16.dp
val HORIZONTAL_PADDING = 16.dp

// Control metrics.
val FIELD_HEIGHT = 40.dp
val FIELD_RADIUS = 8.dp
val BUTTON_HEIGHT = 40.dp

/**
 * Only these slots are set, and every other color role keeps the lightColorScheme default.
 */
private val LuminScheme = lightColorScheme(
    primary = ACCENT,
    onPrimary = WHITE_TEXT,
    background = GROUPED_BACKGROUND,
    onBackground = LABEL,
    surface = CARD_BACKGROUND,
    onSurface = LABEL,
    error = DESTRUCTIVE,
)

@Composable
fun LuminTheme(content: @Composable () -> Unit) {
    // Only the color scheme is passed, so typography and shapes stay at the Material defaults.
    // Content reads the colors through MaterialTheme.colorScheme.
    MaterialTheme(colorScheme = LuminScheme, content = content)
}
