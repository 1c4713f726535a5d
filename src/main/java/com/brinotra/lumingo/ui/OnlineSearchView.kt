/*
 * Renders the online game-record search screen as Compose UI driven by an OnlineSearchSession:
 * each composable reads the session's fields (username, recents, results, isSearching,
 * isLoadingMore, loadingId, nextLastCode, message) and sends user actions back through its
 * methods. OnlineSearchView lays out a fixed header above a scrolling body made of SearchCard, an
 * optional recents strip, an optional progress row, ResultsCard when results exist, and a
 * disclaimer card. ResultsCard repeats ResultRow once per summary. A tapped row hands its summary
 * and the onLoaded callback to session.open, so the caller receives a path only through the
 * session.
 */
package com.brinotra.lumingo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.horizontalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.layout.ContentScale
import com.brinotra.lumingo.R
import com.brinotra.lumingo.online.OnlineGameSummary
import com.brinotra.lumingo.online.platformTitle

/**
 * Fixed disclaimer text for the last card of the scroll body; it is shown whatever the search
 * state is, including before any search.
 */
private const val DISCLAIMER = "联网棋谱仅根据你主动输入的用户名，从第三方公开接口读取公开棋谱。接口变更、限流或不可用时，不影响 SGF 导入、本机棋谱、笔记、习题和本机 KataGo 分析。LuminGo 与相关平台不存在官方合作关系。"

/**
 * Icon sizes are stored as plain floats and turned into Dp with .dp where PlatformIcon is called:
 * 22 in the header, 25 in each result row.
 */
private const val HEADER_ICON = 22f
private const val RESULT_ICON = 25f

// 联网棋谱页:输入用户名,列出公开接口返回的最近棋谱,可加载更多、收藏用户;
// 点谱后交由上层导入。
@Composable
fun OnlineSearchView(
    session: OnlineSearchSession,
    onBack: () -> Unit,
    onLoaded: (path: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The outer column has two children: the fixed-height header and a body that takes the rest of
    // the height. The alert dialog is declared after this column, so it does not take part in the
    // column layout.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(GROUPED_BACKGROUND),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 顶栏:居中的平台图标+标题,左侧叠一个圆形返回按钮。
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(HEADER_HEIGHT),
            contentAlignment = Alignment.TopStart,
        ) {
            // Both header children set their own align, so the title stays centred on the full
            // width and the back button overlaps its left edge without pushing the title off
            // centre.
            Row(
                modifier = Modifier.align(Alignment.Center),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PlatformIcon(platform = session.platform, size = HEADER_ICON.dp)
                Text(
                    "${platformTitle(session.platform)}棋谱",
                    color = LABEL,
                    fontSize = FONT_HEADLINE, fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
            }
            // Modifier order matters here: clip comes before background and clickable, so both the
            // fill and the ripple stay inside the 36 dp circle.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart).padding(start = 16.dp)
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(CARD_BACKGROUND)
                    .clickable(role = Role.Button, onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                LuminGlyph("chevron_backward", 16.dp, LABEL)
            }
        }

        // 搜索卡、最近搜索、结果与免责说明,撑满剩余高度并可滚动。
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            SearchCard(session)
            // 最近搜过的用户名,点了直接搜;可清空。
            if (session.recents.isNotEmpty()) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 6.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            "最近",
                            modifier = Modifier.weight(1f),
                            color = SECONDARY_LABEL, fontSize = FONT_FOOTNOTE,
                        )
                        Text(
                            "清空",
                            modifier = Modifier.clickable(role = Role.Button) { session.clearRecents() },
                            color = DESTRUCTIVE, fontSize = FONT_FOOTNOTE,
                        )
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(LIST_CARD_RADIUS))
                            .background(CARD_BACKGROUND)
                            .padding(horizontal = 12.dp, vertical = 8.dp)
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Chips follow the order of session.recents. A tap passes that exact name
                        // to session.runSearch rather than to session.search, which works from the
                        // text field.
                        for (name in session.recents) {
                            Text(
                                name,
                                modifier = Modifier
                                    .clip(RoundedCornerShape(50))
                                    .background(TERTIARY_FILL)
                                    .clickable(role = Role.Button) { session.runSearch(name) }
                                    .padding(horizontal = 10.dp, vertical = 6.dp),
                                color = LABEL, fontSize = FONT_SUBHEADLINE,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
            // 首次搜索、尚无结果时的加载指示。
            if (session.isSearching && session.results.isEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(LIST_CARD_RADIUS))
                        .background(CARD_BACKGROUND)
                        .padding(vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = ACCENT, strokeWidth = 2.dp)
                    Text("正在查找…", color = LABEL, fontSize = FONT_BODY)
                }
            }
            // ResultsCard is composed only when the list is non-empty, so its favourite toggle and
            // load-more footer never appear without results.
            if (session.results.isNotEmpty()) ResultsCard(session, onLoaded)

            // 免责说明卡:与上方卡片同形,脚注字号,行宽上限 313 dp。
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(LIST_CARD_RADIUS))
                    .background(CARD_BACKGROUND)
                    .padding(16.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    DISCLAIMER,
                    modifier = Modifier.widthIn(max = 313.dp),
                    color = SECONDARY_LABEL, fontSize = FONT_FOOTNOTE,
                    letterSpacing = (-0.3f).sp, lineHeight = 18.sp,
                )
            }
        }
    }

    // The dialog shows while session.message holds any text. Both dismiss paths set it to an empty
    // string, which fails this check on the next composition and hides the dialog.
    if (session.message.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { session.message = "" },
            confirmButton = { TextButton(onClick = { session.message = "" }) { Text("好") } },
            title = { Text("联网搜索谱") },
            text = { Text(session.message, color = SECONDARY_LABEL, fontSize = FONT_SUBHEADLINE) },
            containerColor = CARD_BACKGROUND,
        )
    }
}

/**
 * Draws the one-line search field with a placeholder, a clear glyph and a round search button, all
 * read from and written to the session. canSearch requires a non-blank username and no search in
 * progress. For example, "  " trims to empty, so the button is greyed out and disabled. The
 * keyboard's search action calls session.search() without checking canSearch, so any such guard
 * has to live in search() itself.
 */
@Composable
private fun SearchCard(session: OnlineSearchSession) {
    val canSearch = session.username.trim().isNotEmpty() && !session.isSearching
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(36.dp)
            .clip(RoundedCornerShape(LIST_CARD_RADIUS))
            .background(CARD_BACKGROUND)
            .padding(start = 12.dp, end = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The placeholder Text and the text field are stacked in one Box, so the hint draws under
        // the field's empty area instead of beside it.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // The placeholder checks isEmpty, not the trimmed text. An input of only spaces
            // therefore hides the placeholder while canSearch is still false.
            if (session.username.isEmpty()) {
                Text(
                    "输入用户名以读取最近棋谱",
                    color = TERTIARY_LABEL, fontSize = FONT_SUBHEADLINE,
                    maxLines = 1,
                )
            }
            // 用户名输入,键盘搜索键直接触发搜索。
            BasicTextField(
                value = session.username,
                onValueChange = { session.username = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = LABEL, fontSize = FONT_SUBHEADLINE),
                maxLines = 1,
                keyboardOptions = KeyboardOptions(
                    autoCorrectEnabled = true,
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Search,
                ),
                keyboardActions = KeyboardActions(onSearch = { session.search() }),
                cursorBrush = SolidColor(ACCENT),
            )
        }
        // The clear glyph appears for any non-empty input, including blanks, and assigning "" also
        // brings the placeholder back.
        if (session.username.isNotEmpty()) {
            // 清空输入。
            LuminGlyph(
                "xmark_circle_fill", 16.dp, TERTIARY_LABEL,
                Modifier.clickable(role = Role.Button) { session.username = "" },
            )
        }
        // 搜索按钮:可搜索时高亮,搜索中显示加载环。
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape)
                .background(if (canSearch) ACCENT else TERTIARY_FILL)
                .clickable(enabled = canSearch, role = Role.Button) { session.search() },
            contentAlignment = Alignment.Center,
        ) {
            // While a search runs, canSearch is false, so the circle uses TERTIARY_FILL and
            // ignores taps, and the white spinner replaces the magnifying glass.
            if (session.isSearching) {
                CircularProgressIndicator(modifier = Modifier.size(14.dp), color = WHITE_TEXT, strokeWidth = 2.dp)
            } else {
                LuminGlyph("magnifyingglass", 14.dp, if (canSearch) WHITE_TEXT else SECONDARY_LABEL)
            }
        }
    }
}

/**
 * Draws a section header with a favourite toggle, then one rounded card that holds every result
 * row and a footer. The footer offers loading more when session.nextLastCode is non-empty;
 * otherwise it shows a centred "all loaded" note. isFavorite() is called three times per
 * composition, so the icon, the label and the tint all depend on that method giving one answer
 * within a single pass.
 */
@Composable
private fun ResultsCard(session: OnlineSearchSession, onLoaded: (String) -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 分组标题:左「最近棋谱」,右为收藏当前用户的开关。
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("最近棋谱", modifier = Modifier.weight(1f), color = SECONDARY_LABEL, fontSize = FONT_FOOTNOTE)
            val favoriteTint = if (session.isFavorite()) ACCENT else SECONDARY_LABEL
            Row(
                modifier = Modifier.clickable(role = Role.Button) { session.toggleFavorite() },
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                LuminGlyph(if (session.isFavorite()) "star_fill" else "star", 13.dp, favoriteTint)
                Text(
                    if (session.isFavorite()) "已收藏" else "收藏用户",
                    color = favoriteTint, fontSize = FONT_FOOTNOTE,
                )
            }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(LIST_CARD_RADIUS))
                .background(CARD_BACKGROUND),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Dividers go only before rows after the first. With 3 results this gives 2 dividers
            // between rows, and the divider after the loop is a third line that separates the last
            // row from the footer.
            session.results.forEachIndexed { index, summary ->
                if (index > 0) ListDivider()
                ResultRow(session, summary, onLoaded)
            }
            ListDivider()
            // An empty nextLastCode is the only thing that switches the footer to the end-of-list
            // text. Whether more pages exist is judged here purely from that string.
            if (session.nextLastCode.isNotEmpty()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(role = Role.Button, enabled = !session.isLoadingMore) { session.loadMore() }
                        .padding(vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (session.isLoadingMore) {
                        CircularProgressIndicator(modifier = Modifier.size(14.dp), color = ACCENT, strokeWidth = 2.dp)
                        Text("正在加载更多…", color = ACCENT, fontSize = FONT_BODY)
                    } else {
                        LuminGlyph("arrow_down_circle", 16.dp, ACCENT)
                        Text("加载更多棋谱", color = ACCENT, fontSize = FONT_BODY)
                    }
                }
            } else {
                Text(
                    "已加载全部可获取的棋谱",
                    modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                    color = SECONDARY_LABEL, fontSize = FONT_FOOTNOTE,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Draws one game row: platform icon, a title from summary.title(), summary.startTime as the second
 * line, and a trailing status glyph. Taps are enabled only while session.loadingId is empty, so
 * once any game is opening, every row ignores taps. The row whose id equals loadingId shows a
 * spinner in place of the download arrow. Both text lines are limited to one line with an
 * ellipsis, so long titles never change the row height.
 */
@Composable
private fun ResultRow(session: OnlineSearchSession, summary: OnlineGameSummary, onLoaded: (String) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                role = Role.Button,
                enabled = session.loadingId.isEmpty(),
            ) { session.open(summary, onLoaded) }
            .padding(vertical = 8.dp, horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PlatformIcon(platform = session.platform, size = RESULT_ICON.dp)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                summary.title(),
                color = LABEL,
                fontSize = FONT_BODY,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
            Text(
                summary.startTime,
                color = SECONDARY_LABEL,
                fontSize = FONT_FOOTNOTE, overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
        }
        if (session.loadingId == summary.id) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = ACCENT, strokeWidth = 2.dp)
        } else {
            LuminGlyph("arrow_down_circle", 18.dp, SECONDARY_LABEL)
        }
    }
}

/**
 * Picks one drawable only on an exact string match of the platform key, and any other value falls
 * back to the second drawable. The corner radius scales with size: 22 dp gives about 5.72 dp, and
 * 25 dp gives 6.5 dp. ContentScale.Crop fills the square and cuts off any overflow instead of
 * letterboxing.
 */
@Composable
private fun PlatformIcon(platform: String, size: Dp) = Image(
    painter = painterResource(if (platform == "foxwq") R.drawable.fox_weiqi else R.drawable.tencent_weiqi),
    contentDescription = null,
    modifier = Modifier.size(size).clip(RoundedCornerShape(size * 0.26f)),
    contentScale = ContentScale.Crop,
)
