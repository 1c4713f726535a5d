/*
 * Builds the Compose settings screen: a fixed header above a scrolling list that shows the current
 * values from DeviceSettings and EngineService and writes each choice back. The analysis backend
 * goes to engine.switchBackend and the rules string is stored in settings. Aggression and breadth
 * are first stored in settings, and then both current values are passed to
 * engine.setAnalysisParams, so that call sees the new value. Option lists are pairs of a stored
 * string and a display title, built once when the file is loaded.
 */
package com.brinotra.lumingo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.brinotra.lumingo.engine.EngineService
import com.brinotra.lumingo.store.DeviceSettings

import java.util.Locale

const val APP_VERSION = "1.2.7-android.27 (27)"
const val FEEDBACK_MAIL = "feedback@mail.example"
const val FILING_NUMBER = "鄂ICP备2026054012号-1A"

/** 每手用时档（秒）。 */
private val PACES = listOf(2, 4, 10)

/** 激进度选项：-3.0…3.0，步长 0.5（默认 0）。 */
private val AGGRESSION_OPTIONS: List<Pair<String, String>> =
    (0..12).map { (it * 0.5 - 3).toFixed1() to aggressionTitle(it * 0.5 - 3) }

/** 广度选项：0.00…2.00，步长 0.02（默认 0.04）。 */
private val BREADTH_OPTIONS: List<Pair<String, String>> =
    (0..100).map { (it * 0.02).toFixed2() to breadthTitle(it * 0.02) }

private fun Double.toFixed1(): String = "%.1f".format(Locale.US, this)
private fun Double.toFixed2(): String = "%.2f".format(Locale.US, this)

/** 默认档在标题后加「（默认）」。 */
private fun aggressionTitle(value: Double): String {
    // The option values are it * 0.5 - 3, and for it = 6 that is exactly 0.0, so the exact
    // comparison is enough to mark the default step.
    val label = value.toFixed1()
    return if (value == 0.0) "$label（默认）" else label
}

/**
 * Marks the default breadth step with the same suffix used for aggression.
 */
private fun breadthTitle(value: Double): String {
    val label = value.toFixed2()
    // A tolerance is used because multiples of 0.02 are not exact doubles (3 * 0.02 gives
    // 0.06000000000000001); the neighbouring steps are 0.02 away, so only 0.04 matches.
    return if (kotlin.math.abs(value - 0.04) < 0.001) "$label（默认）" else label
}

/**
 * Fixed size of each pace chip, so the three chips line up regardless of label width.
 */
private val CHIP_WIDTH = 54.dp
private val CHIP_HEIGHT = 30.dp

/**
 * 设置页：
 * - 本机分析：分析后端、分析规则、每手用时档（2/4/10 秒）、激进度、广度、诊断报告、机机对弈。
 * - 关于。
 */
@Composable
fun SettingsView(
    engine: EngineService,
    settings: DeviceSettings,
    onBack: () -> Unit,
    onDiagnostics: () -> Unit,
    onOpenAbout: () -> Unit,
    onOpenMatch: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The outer column fills the screen and paints the grouped background behind the header and
    // the sections.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .fillMaxHeight()
            .background(GROUPED_BACKGROUND),
        horizontalAlignment = Alignment.Start
    ) {
        ListHeader(title = "设置", onBack = onBack)
        // weight(1f) gives this column the height left below the header, so only the sections
        // scroll and the header stays fixed.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = HORIZONTAL_PADDING)
        ) {
            // The footer embeds the title of the current backend, built by backendTitle from
            // engine.backend.
            ListSection(
                title = "本机分析",
                footer = "分析全部在你的设备上进行，棋谱不会上传。" +
                    "当前后端：${backendTitle(engine)}。\n" +
                    "激进度：正值更激进，负值更保守，默认 0。" +
                    "广度：越大同时探索的候选点越多，默认 0.04。",
                topSpacing = 25.dp,
                titleSpacing = 9.dp,
                titleFontSize = FONT_HEADLINE,
                titleFontWeight = FontWeight.SemiBold
            ) {
                // The options depend on what the engine reports as usable, while the value shows
                // engine.backend even when that id is not in the list.
                MenuRow(
                    label = "分析后端",
                    value = backendTitle(engine),
                    options = selectableBackends(engine).map { it to backendTitleFor(it) },
                    minHeight = 52.dp,
                    onSelect = { engine.switchBackend(it) }
                )
                ListDivider()
                // Stores the rule as "Chinese" or "Japanese"; rulesTitle turns the stored string
                // back into a title.
                MenuRow(
                    label = "分析规则",
                    value = rulesTitle(settings.rules),
                    options = listOf("Chinese" to "数子规则", "Japanese" to "数目规则"),
                    minHeight = 52.dp,
                    onSelect = { settings.rules = it }
                )
                ListDivider()
                // 每手用时档（2/4/10 秒）。
                PaceRow(settings)
                ListDivider()
                // 激进度/广度：选档即写入设置，并经 engine.setAnalysisParams 生效。
                MenuRow(
                    label = "激进度",
                    value = aggressionTitle(settings.analysisAggression),
                    options = AGGRESSION_OPTIONS,
                    minHeight = 52.dp,
                    onSelect = {
                        settings.analysisAggression = it.toDouble()
                        engine.setAnalysisParams(
                            settings.analysisAggression,
                            settings.analysisBreadth
                        )
                    }
                )
                ListDivider()
                MenuRow(
                    label = "广度",
                    value = breadthTitle(settings.analysisBreadth),
                    options = BREADTH_OPTIONS,
                    minHeight = 52.dp,
                    onSelect = {
                        settings.analysisBreadth = it.toDouble()
                        engine.setAnalysisParams(
                            settings.analysisAggression,
                            settings.analysisBreadth
                        )
                    }
                )
                ListDivider()
                NavRow(
                    label = "诊断报告",
                    value = "CPU/GPU 实测",
                    onClick = onDiagnostics,
                    rowHeight = 52.dp
                )
                ListDivider()
                // Opening engine-against-engine play is left to the caller through onOpenMatch.
                NavRow(label = "机机对弈", value = "引擎对引擎", onClick = onOpenMatch, rowHeight = 52.dp)
            }

            ListSection {
                NavRow(label = "关于 LuminGo", onClick = onOpenAbout, rowHeight = 52.dp)
            }
            ListBottomSpacer()
        }
    }
}

/**
 * Any id the branches below do not match, including "gpu", is titled GPU (OpenCL).
 */
private fun backendTitleFor(backend: String): String = when (backend) {
    "npu-fp16" -> "NPU（fp16）"
    "npu-int8" -> "NPU（int8）"
    "cpu" -> "CPU（Eigen）"
    else -> "GPU（OpenCL）"
}

/**
 * The title of the active backend, going through the same mapping that the option list uses.
 */
private fun backendTitle(engine: EngineService): String =
    backendTitleFor(engine.backend)

/** 可选后端：NPU 可用时列出 int8/fp16 两档，GPU 可用时列出 GPU，CPU 总是可选。 */
private fun selectableBackends(engine: EngineService): List<String> = buildList {
    // Order matters for the menu: NPU int8 comes first, then fp16, then GPU, and CPU is always
    // added last, so the list is never empty.
    if (engine.npuUsable) {
        add("npu-int8")
        add("npu-fp16")
    }
    if (engine.gpuUsable) add("gpu")
    add("cpu")
}

/**
 * Any string other than "Japanese", including an empty or unknown value, is shown as the
 * area-counting rule.
 */
private fun rulesTitle(rules: String): String =
    if (rules == "Japanese") "数目规则" else "数子规则"

@Composable
private fun PaceRow(settings: DeviceSettings) {
    // One row holds the label and a chip for each entry of PACES (2, 4 and 10 seconds).
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the label take the leftover width, which pushes the chips to the
        // trailing edge.
        Text(
            text = "每手用时",
            modifier = Modifier.weight(1f),
            color = LABEL,
            fontSize = FONT_BODY
        )
        // A chip is highlighted only when paceSeconds equals its value exactly; a stored value
        // such as 5 would leave all three unhighlighted.
        PACES.forEach { pace ->
            val selected = settings.paceSeconds == pace
            Box(
                modifier = Modifier
                    .size(CHIP_WIDTH, CHIP_HEIGHT)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (selected) ACCENT else TERTIARY_FILL)
                    .clickable(role = Role.Button) { settings.paceSeconds = pace },
                contentAlignment = Alignment.Center
            ) {
                // Colour and weight follow the same selected flag as the chip background, so the
                // chosen pace reads as bold white on the accent colour.
                Text(
                    text = "$pace 秒",
                    color = if (selected) WHITE_TEXT else SECONDARY_LABEL,
                    fontSize = FONT_CAPTION,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
