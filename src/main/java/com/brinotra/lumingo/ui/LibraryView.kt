/*
 * Shows a library of game records in three tabs: import sources, the "Saved" folder and the
 * "Drafts" folder. The tab index drives a LaunchedEffect that reloads either favorite usernames
 * from UserSearchStore or folder rows from GameStore. A picked document is read as UTF-8, written
 * into "Saved", test-loaded, and then either reported through onLoaded or removed again with a
 * message. Rows open only after a successful test load, and swipe deletion goes through deleteRow,
 * which re-lists the folder. A floating search field filters the Saved tab by title.
 */
package com.brinotra.lumingo.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brinotra.lumingo.R
import com.brinotra.lumingo.online.platformTitle
import com.brinotra.lumingo.store.GameStore
import com.brinotra.lumingo.store.GameSummary
import com.brinotra.lumingo.store.UserSearchStore
import kotlinx.coroutines.launch

/**
 * Caps the width of the list area, so on wide screens the content stays centered at 960dp at most.
 */
private val CONTENT_MAX_WIDTH = 960.dp

/**
 * Footer text shown under the photo row in ImportTab.
 */
private const val PHOTO_FOOTER =
    "拍摄或从相册选择棋盘照片，本机识别后可逐点校正，再进入分析；照片不会上传。"

/**
 * onLoaded only ever receives a store path whose load just reported no error and an ok record;
 * onOpenOnline gets an empty username from the platform rows and a stored one from the favorites
 * list.
 */
@Composable
fun LibraryView(
    store: GameStore,
    searchStore: UserSearchStore,
    onBack: () -> Unit,
    onOpenPhoto: () -> Unit,
    onOpenOnline: (platform: String, username: String) -> Unit,
    onLoaded: (path: String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Tab index: 0 is import, 1 lists "Saved", and any other value lists "Drafts".
    var tab by remember { mutableStateOf(0) }
    // Shared by tabs 1 and 2; it holds whichever folder the effect or deleteRow listed last.
    var rows by remember { mutableStateOf(emptyList<GameSummary>()) }
    // Pairs of (platform, username), with all "txwq" favorites placed before all "foxwq" ones.
    var favorites by remember {
        mutableStateOf(emptyList<Pair<String, String>>())
    }
    // Filter text; it is applied only to the rows of tab 1.
    var search by remember { mutableStateOf("") }
    // A single status line for errors and delete results; an empty string hides it.
    var message by remember { mutableStateOf("") }
    val context = LocalContext.current

    // Runs on first composition and again on every tab change, so the message is cleared and the
    // tab's data is re-read each time a tab is selected.
    LaunchedEffect(tab) {
        message = ""
        if (tab == 0) {
            favorites = searchStore.favoriteUsernames("txwq")
                .map { "txwq" to it } +
                searchStore.favoriteUsernames("foxwq")
                .map { "foxwq" to it }
        } else {
            // Tab 1 maps to the "Saved" folder and tab 2 to "Drafts"; deleteRow repeats this
            // mapping and must stay in step with it.
            rows = store.list(if (tab == 1) "Saved" else "Drafts")
        }
    }

    // OpenDocument hands back null when the user cancels the picker, and that case returns without
    // touching the message.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // A thrown exception and a null stream both end up as empty text, so they fall into the
        // same read-failure branch as an empty file.
        val text = try {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
        } catch (_: Exception) {
            ""
        }
        // An empty file is reported as a read failure too, because it cannot be told apart from a
        // failed read.
        if (text.isEmpty()) {
            message = "无法打开棋谱：读取失败"
            return@rememberLauncherForActivityResult
        }
        // The current time in milliseconds goes into the name, so two imports made at different
        // moments get different names, for example "imported-1700000000000". An empty returned
        // path is treated as a failed write below.
        val path = store.writeRaw(
            "Saved",
            "imported-${System.currentTimeMillis()}",
            text
        )
        // Load runs even when the write returned an empty path, so its error text can explain the
        // failure.
        val loaded = store.load(path)
        if (path.isEmpty() || loaded.error.isNotEmpty() || !loaded.record.ok) {
            // The message prefers the store's load error and falls back to the record's own parse
            // error when the load error is empty.
            message = "无法打开棋谱：${loaded.error.ifEmpty { loaded.record.error }}"
            // The stored copy of a file that does not open is removed again.
            if (path.isNotEmpty()) store.remove(path)
        } else {
            // The imported copy stays in "Saved"; rows are not re-listed here and refresh the next
            // time tab 1 is selected.
            onLoaded(path)
        }
    }

    // Test-loads the record before navigating, so a record that fails to load stays in the list
    // and only sets the message.
    fun openRow(summary: GameSummary) {
        val loaded = store.load(summary.path)
        if (loaded.error.isEmpty() && loaded.record.ok) {
            onLoaded(summary.path)
        } else {
            message = "打开失败：${loaded.error.ifEmpty { loaded.record.error }}"
        }
    }

    // Returns true only when remove reported no error. DocumentRow uses this to decide whether the
    // swiped row stays dismissed or snaps back.
    fun deleteRow(summary: GameSummary): Boolean {
        val err = store.remove(summary.path)
        message = if (err.isNotEmpty()) "删除失败：$err"
        else "已删除「${summary.title}」"
        // The folder is re-listed even after a failed delete, so rows always mirror the store
        // rather than the swipe state.
        rows = store.list(if (tab == 1) "Saved" else "Drafts")
        return err.isEmpty()
    }

    Column(
        modifier = modifier.fillMaxSize().background(GROUPED_BACKGROUND),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The header stays fixed above the scrolling area because it sits outside the weighted
        // Box.
        ListHeader(title = "棋谱库", onBack = onBack)
        // 搜索栏悬浮在内容底部，列表内容可滚到它下方。
        Box(
            modifier = Modifier.weight(1f).widthIn(max = CONTENT_MAX_WIDTH).fillMaxWidth()
        ) {
            // The whole tab content scrolls as one column; the search field is a sibling in the
            // Box, not part of this column.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Only the import tab gets 48dp under the tabs; the list tabs get their gap from
                // ListSection's topSpacing instead.
                SegmentTabs(
                    titles = listOf("导入棋谱", "我的棋谱", "未保存棋谱"),
                    selected = tab,
                    onSelect = { tab = it },
                    modifier = Modifier.padding(
                        start = 16.dp,
                        end = 16.dp,
                        bottom = if (tab == 0) 48.dp else 0.dp
                    ),
                    height = 28.dp
                )
                // The status line sits directly under the tabs, above whichever tab content
                // follows.
                if (message.isNotEmpty()) {
                    Text(
                        message,
                        color = SECONDARY_LABEL,
                        fontSize = FONT_FOOTNOTE,
                        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
                    )
                }

                when (tab) {
                    0 -> ImportTab(
                        favorites = favorites,
                        onOpenPhoto = onOpenPhoto,
                        onOpenOnline = onOpenOnline,
                        onImportSGF = { launcher.launch(arrayOf("*/*")) }
                    )
                    1 -> {
                        // An empty search keeps every row; otherwise a row stays only if its title
                        // contains the text, ignoring case. For example, "ab" keeps a row titled
                        // "Abc" but never matches on metadata.
                        val filtered = rows.filter {
                            search.isEmpty() || it.title.contains(search, ignoreCase = true)
                        }
                        ListSection(
                            title = "我的棋谱",
                            cornerRadius = LIB_RADIUS,
                            topSpacing = 41.dp,
                            titleSpacing = 9.dp,
                            titleFontSize = FONT_HEADLINE,
                            titleFontWeight = FontWeight.SemiBold,
                            fillMaxWidth = filtered.isNotEmpty()
                        ) {
                            // The empty state also appears when the search filters out every row,
                            // not only when the folder is empty.
                            if (filtered.isEmpty()) {
                                EmptyState(
                                    glyph = "rectangle_stack",
                                    title = "还没有我的棋谱",
                                    detail = "导入、下载或点击“保存棋谱”的对局会出现在这里。",
                                    modifier = Modifier.padding(top = 35.dp),
                                    minHeight = 210.dp
                                )
                            } else {
                                // A divider goes before every row but the first; its 66dp indent
                                // equals 16dp padding plus a 38dp icon plus a 12dp gap, so it
                                // lines up with the row text.
                                filtered.forEachIndexed { index, record ->
                                    if (index > 0) ListDivider(indent = 66.dp)
                                    // Keying by path keeps each row's remembered swipe state
                                    // attached to its record when rows above it are removed.
                                    key(record.path) {
                                        DocumentRow(
                                            row = record,
                                            open = { openRow(record) },
                                            delete = { deleteRow(record) }
                                        )
                                    }
                                }
                            }
                        }
                    }
                    else -> ListSection(
                        title = "未保存棋谱",
                        cornerRadius = LIB_RADIUS,
                        topSpacing = 41.dp,
                        titleSpacing = 9.dp,
                        titleFontSize = FONT_HEADLINE,
                        titleFontWeight = FontWeight.SemiBold,
                        fillMaxWidth = rows.isNotEmpty()
                    ) {
                        if (rows.isEmpty()) {
                            EmptyState(
                                glyph = "doc",
                                title = "没有未保存棋谱",
                                detail = "试下或添加笔记后，当前棋谱会自动保存为草稿。",
                                modifier = Modifier.padding(top = 35.dp),
                                minHeight = 210.dp,
                                topPadding = 48.dp,
                                bottomPadding = 17.dp
                            )
                        } else {
                            // Drafts are shown unfiltered, since the search field only appears on
                            // tab 1.
                            rows.forEachIndexed { index, record ->
                                if (index > 0) ListDivider(indent = 66.dp)
                                key(record.path) {
                                    DocumentRow(
                                        row = record,
                                        open = { openRow(record) },
                                        delete = { deleteRow(record) }
                                    )
                                }
                            }
                        }
                    }
                }
                ListBottomSpacer()
            }
            // The search field is drawn over the bottom of the scrolling list, so list content can
            // pass underneath it.
            if (tab == 1) {
                SearchField(
                    value = search,
                    onChange = { search = it },
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(start = 28.dp, end = 28.dp, bottom = 12.dp)
                )
            }
        }
    }
}

/**
 * Builds the import tab as stacked sections: photo recognition, the two online platforms, local
 * SGF import, and then any favorite users.
 */
@Composable
private fun ImportTab(
    favorites: List<Pair<String, String>>,
    onOpenPhoto: () -> Unit,
    onOpenOnline: (platform: String, username: String) -> Unit,
    onImportSGF: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(0.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The photo row only calls onOpenPhoto; the "Pro" label next to it is static text with no
        // check attached.
        ListSection(footer = PHOTO_FOOTER, cornerRadius = LIB_RADIUS, footerTop = 4.dp) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .clickable(role = Role.Button, onClick = onOpenPhoto)
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                LuminGlyph(name = "viewfinder", size = 20.dp, color = ACCENT)
                Text(
                    "拍照识图",
                    color = ACCENT,
                    fontSize = FONT_BODY,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    "Pro",
                    color = ACCENT,
                    fontSize = FONT_CAPTION2,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        ListSection(
            title = "在线棋谱",
            cornerRadius = LIB_RADIUS,
            topSpacing = 10.dp,
            titleSpacing = 9.dp,
            titleFontSize = FONT_HEADLINE,
            titleFontWeight = FontWeight.SemiBold
        ) {
            // Passing an empty username opens the platform's search with no preset user.
            PlatformRow(
                platform = "txwq",
                detail = "按用户名搜索并导入",
                run = { onOpenOnline("txwq", "") }
            )
            ListDivider(indent = LIB_DIVIDER)
            PlatformRow(
                platform = "foxwq",
                detail = "按用户名搜索并导入",
                run = { onOpenOnline("foxwq", "") }
            )
        }
        ListSection(
            title = "本地局面",
            cornerRadius = LIB_RADIUS,
            topSpacing = 25.dp,
            titleSpacing = 9.dp,
            titleFontSize = FONT_HEADLINE,
            titleFontWeight = FontWeight.SemiBold
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(68.dp)
                    .clickable(role = Role.Button, onClick = onImportSGF)
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                LuminGlyph(name = "square_and_arrow_down", size = 20.dp, color = IMPORT_TEAL)
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text("导入 SGF", color = ACCENT, fontSize = FONT_BODY)
                    Text(
                        "从文件或分享菜单导入",
                        color = ACCENT.copy(alpha = 0.55f),
                        fontSize = FONT_FOOTNOTE
                    )
                }
            }
        }
        // The favorites section is left out entirely when there are no favorites, rather than
        // being shown empty.
        if (favorites.isNotEmpty()) {
            ListSection(
                title = "收藏的用户",
                cornerRadius = LIB_RADIUS,
                topSpacing = 25.dp,
                titleSpacing = 9.dp,
                titleFontSize = FONT_HEADLINE,
                titleFontWeight = FontWeight.SemiBold
            ) {
                favorites.forEachIndexed { index, pair ->
                    val (platform, username) = pair
                    // 53dp equals 16dp padding plus a 25dp icon plus a 12dp gap, so the divider
                    // starts under the username.
                    if (index > 0) ListDivider(indent = 53.dp)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(55.dp)
                            .clickable(role = Role.Button) { onOpenOnline(platform, username) }
                            .padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        PlatformIcon(platform = platform, size = 25.dp)
                        Text(
                            username,
                            color = LABEL,
                            fontSize = FONT_BODY,
                            modifier = Modifier.weight(1f)
                        )
                        LuminGlyph(name = "chevron_right", size = 13.dp, color = TERTIARY_LABEL)
                    }
                }
            }
        }
    }
}

/**
 * A tappable 68dp row with a platform icon, the title from platformTitle, a detail line and a
 * chevron; run fires when the row is tapped.
 */
@Composable
private fun PlatformRow(platform: String, detail: String, run: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(68.dp)
            .clickable(role = Role.Button, onClick = run)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        PlatformIcon(platform = platform, size = 24.dp)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(platformTitle(platform), color = LABEL, fontSize = FONT_BODY)
            Text(detail, color = SECONDARY_LABEL, fontSize = FONT_FOOTNOTE)
        }
        LuminGlyph(name = "chevron_right", size = 13.dp, color = TERTIARY_LABEL)
    }
}

/**
 * Any platform string other than "foxwq" gets the Tencent image. The corner radius scales with
 * size, for example 24dp × 0.26 gives a radius of about 6.24dp.
 */
@Composable
private fun PlatformIcon(platform: String, size: Dp) {
    Image(
        painter = painterResource(
            if (platform == "foxwq") R.drawable.fox_weiqi
            else R.drawable.tencent_weiqi
        ),
        contentDescription = null,
        modifier = Modifier.size(size).clip(RoundedCornerShape(size * 0.26f)),
        contentScale = ContentScale.Crop
    )
}

/**
 * A pill-shaped single-line search box whose text is owned by the caller through value and
 * onChange.
 */
@Composable
private fun SearchField(
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier
) {
    // The shadow is applied before the clip, so it is drawn outside the rounded shape instead of
    // being cut off.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .shadow(elevation = 2.dp, shape = CircleShape)
            .clip(CircleShape)
            .background(CARD_BACKGROUND)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        LuminGlyph(name = "magnifyingglass", size = 16.dp, color = LABEL)
        Box(modifier = Modifier.weight(1f)) {
            // The placeholder shares the Box with the text field and is drawn beneath it, so it
            // shows only while the value is empty.
            if (value.isEmpty()) {
                Text(
                    text = "搜索对局或棋手",
                    color = SECONDARY_LABEL,
                    fontSize = FONT_BODY,
                    maxLines = 1
                )
            }
            BasicTextField(
                value = value,
                onValueChange = onChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = LABEL, fontSize = FONT_BODY),
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = true),
                maxLines = 1,
                cursorBrush = SolidColor(ACCENT)
            )
        }
        // The clear glyph appears only when there is text, and it empties the field through the
        // same onChange callback.
        if (value.isNotEmpty()) {
            LuminGlyph(
                name = "xmark_circle_fill",
                size = 16.dp,
                color = SECONDARY_LABEL,
                modifier = Modifier.clickable(role = Role.Button) { onChange("") }
            )
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DocumentRow(row: GameSummary, open: () -> Unit, delete: () -> Boolean) {
    // Only an end-to-start swipe may dismiss; the delete itself runs in onDismiss.
    val dismissState = rememberSwipeToDismissBoxState(
        initialValue = SwipeToDismissBoxValue.Settled,
        confirmValueChange = { it == SwipeToDismissBoxValue.EndToStart }
    )
    // One dismiss handler for the row's life, so a list read again after a failed delete does not
    // run the delete again; that row snaps back into place.
    val scope = rememberCoroutineScope()
    // The remembered handler reads the newest delete lambda through this state, so it never calls
    // a stale lambda from an earlier composition.
    val currentDelete by rememberUpdatedState(delete)
    // When delete returns false, the state is snapped back to Settled on the row's scope, so the
    // row slides back into view.
    val dismiss: (SwipeToDismissBoxValue) -> Unit = remember {
        { if (!currentDelete()) scope.launch { dismissState.snapTo(SwipeToDismissBoxValue.Settled) } }
    }
    // With start-to-end dismissal disabled, the red delete background can only be revealed from
    // the end side.
    SwipeToDismissBox(
        state = dismissState,
        backgroundContent = {
            Box(
                modifier = Modifier.fillMaxSize().background(DELETE_RED),
                contentAlignment = Alignment.CenterEnd
            ) {
                Text(
                    "删除",
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(end = 20.dp)
                )
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enableDismissFromStartToEnd = false,
        onDismiss = dismiss
    ) {
        // The opaque card background covers the red background content, so red shows only where
        // the row has been swiped away.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(73.dp)
                .background(CARD_BACKGROUND)
                .clickable(role = Role.Button) { open() }
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Rows from the two online platforms show the platform image; every other source gets
            // a gradient badge instead.
            if (row.source == "txwq" ||
                row.source == "foxwq"
            ) {
                PlatformIcon(platform = row.source, size = ROW_ICON.dp)
            } else {
                // "camera" gets orange, and every other source, including unknown ones, gets the
                // import teal.
                val accent = when (row.source) {
                    "camera" -> Color(0xFFFF9500)
                    else -> IMPORT_TEAL
                }
                Box(
                    modifier = Modifier
                        .size(ROW_ICON.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(
                            Brush.verticalGradient(listOf(accent.copy(alpha = 0.75f), accent))
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // The badge text is decided by the same "camera" check as the color, so the
                    // two always match.
                    Text(
                        if (row.source == "camera") "扫" else "SGF",
                        color = WHITE_TEXT,
                        fontSize = FONT_CAPTION,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Title and metadata are each cut to one line with an ellipsis, keeping every row
                // at the fixed 73dp height.
                Text(
                    row.title,
                    color = LABEL,
                    fontSize = FONT_BODY,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    row.metadata,
                    color = SECONDARY_LABEL,
                    fontSize = FONT_FOOTNOTE,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/**
 * Kept as a Float and turned into dp where it is used, for both the platform image and the badge.
 */
private const val ROW_ICON = 38f
/**
 * Corner radius shared by every ListSection on this screen.
 */
private val LIB_RADIUS = 22.dp
/**
 * Divider indent between the two platform rows.
 */
private val LIB_DIVIDER = 56.dp
private val IMPORT_TEAL = Color(0xFF00C3D0)
/**
 * Background revealed behind a row while it is swiped to delete.
 */
private val DELETE_RED = Color(0xFFFF3B30)
