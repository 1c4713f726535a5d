/*
 * Renders the About screen as a fixed header with a back action above one scrolling column of list
 * sections: an untitled intro, app info rows, an engine description and two navigation rows. The
 * privacy and notices rows only call the callbacks passed in by the caller. The filing and
 * feedback rows build their own view intents through openUrl. openUrl starts an activity only when
 * some installed app can handle the intent, so a tap with no matching app does nothing.
 */
package com.brinotra.lumingo.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Description of the on-device analysis engine. */
private const val ENGINE_FOOTNOTE =
    "内置 KataGo b18 模型，支持 CPU、GPU 与 NPU 后端。所有计算都在你的设备上完成，\u68CB谱不会为了分析上传。"

/** App filing number as shown in the app info section. */
private const val FILING_SPACED = "\u9102 ICP \u5907 2026054012 号-1A"

/**
 * Top-level About view: an untitled intro section, then 应用信息 (version / 备案 / 反馈邮箱),
 * 分析引擎 and 声明 (two nav rows).
 */
@Composable
@Suppress("FunctionNaming") // Compose convention
fun AboutView(
    onBack: () -> Unit,
    onOpenPrivacy: () -> Unit,
    onOpenNotices: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read from the composition so the click lambdas can start activities; it is also the key for
    // the remembered lambdas below.
    val context = LocalContext.current
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .background(GROUPED_BACKGROUND),
    ) {
        // Kept outside the scrolling column, so the header and its back action stay in place while
        // the sections scroll.
        ListHeader(title = "关于 LuminGo", onBack = onBack)

        // weight(1f) gives this column the height left below the header, so verticalScroll gets a
        // bounded viewport instead of taking up the whole screen.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = HORIZONTAL_PADDING),
        ) {
            // No title is passed, so this section shows only the app name.
            ListSection {
                Text(
                    text = "LuminGo",
                    fontWeight = FontWeight.SemiBold,
                )
            }

            // The three titled sections use the same spacing and title font values, so a change to
            // one should be made to all three to keep them aligned.
            ListSection(
                title = "应用信息",
                topSpacing = 25.dp,
                titleSpacing = 9.dp,
                titleFontSize = FONT_HEADLINE,
                titleFontWeight = FontWeight.SemiBold,
            ) {
                // The version is a literal, so it only changes when it is edited here.
                ValueRow(
                    label = "版本",
                    value = "1.2.7-android.27 (27)",
                    fontSize = FONT_BODY,
                    rowHeight = 52.dp,
                )
                ListDivider()
                // Tapping the filing number opens the official filing lookup site.
                val openBeianSite: () -> Unit = remember(context) {
                    {
                        openUrl(context, "https://beian.miit.gov.cn/")
                    }
                }
                ValueRow(
                    label = "App 备案号",
                    value = FILING_SPACED,
                    onClick = openBeianSite,
                    valueColor = ACCENT,
                    fontSize = FONT_BODY,
                    rowHeight = 52.dp,
                )
                ListDivider()
                // Keyed on context, so the same lambda is reused across recompositions and rebuilt
                // only when the context changes.
                val sendFeedbackMail: () -> Unit = remember(context) {
                    {
                        // Hands off to whatever mail client is registered.
                        openUrl(context, "mailto:feedback@support.example")
                    }
                }
                ValueRow(
                    label = "反馈邮箱",
                    value = "feedback@support.example",
                    onClick = sendFeedbackMail,
                    valueColor = ACCENT,
                    fontSize = FONT_BODY,
                    rowHeight = 52.dp,
                )
            }

            ListSection(
                title = "分析引擎",
                topSpacing = 25.dp,
                titleSpacing = 9.dp,
                titleFontSize = FONT_HEADLINE,
                titleFontWeight = FontWeight.SemiBold,
            ) {
                // Plain text with no click action.
                Text(
                    text = ENGINE_FOOTNOTE,
                    fontSize = FONT_BODY,
                )
            }

            ListSection(
                title = "声明",
                topSpacing = 25.dp,
                titleSpacing = 9.dp,
                titleFontSize = FONT_HEADLINE,
                titleFontWeight = FontWeight.SemiBold,
            ) {
                // Navigation is left to the caller; this screen only forwards the taps.
                NavRow(label = "隐私政策", onClick = onOpenPrivacy, rowHeight = 52.dp)
                ListDivider()
                NavRow(label = "开源许可声明", onClick = onOpenNotices, rowHeight = 52.dp)
            }

            // Placed inside the scrolling column, so it scrolls with the content after the last
            // section.
            ListBottomSpacer()
        }
    }
}

private fun openUrl(
    context: Context,
    url: String,
) {
    // Uri.parse accepts both the https and mailto forms used above, and the system picks a handler
    // by scheme.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    // resolveActivity returns null when no app matches. Skipping startActivity in that case avoids
    // an ActivityNotFoundException.
    if (intent.resolveActivity(context.packageManager) != null) {
        context.startActivity(intent)
    }
}
