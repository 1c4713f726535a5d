/*
 * Shows two fixed text pages, a privacy policy and open-source notices, through one private
 * layout. Each public view only supplies a title and an ordered list of heading-to-body pairs. The
 * layout draws a header with the back action, then a scrolling column of those sections in list
 * order.
 */
package com.brinotra.lumingo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The caller's modifier goes to the outer column, and onBack goes to the header.
 */
@Composable
fun PrivacyPolicyView(onBack: () -> Unit, modifier: Modifier = Modifier) = PolicyPage(
    "隐私政策", onBack, modifier, listOf(
        "LuminGo 隐私政策" to "生效日期：2026 年 9 月 25 日\n\nLuminGo 是本机围棋复盘工具。本政策说明首版应用如何处理信息。",
        "我们处理的信息" to "棋谱、习题、文字笔记和语音笔记默认仅保存在你的设备应用沙盒中。使用腾讯围棋或野狐围棋查询时，应用会将你主动输入的平台用户名及必要的分页参数发送至相应公开接口，以取得公开棋谱列表和 SGF 数据；LuminGo 不要求、收集或保存这些平台的登录密码。",
        "用途与不收集的内容" to "棋谱、复盘、习题和笔记默认保存在本机。只有您主动创建分享链接时，所选棋谱、当前局面和分析结果才会上传至分享服务器，供持有链接的人查看；语音笔记不会上传。不提供账号、广告或跨应用追踪。",
        "保留与删除" to "你可在棋谱库和习题库删除本机内容；删除应用会删除其本机沙盒中的内容。设备备份中的副本受系统备份设置控制。对于公开棋谱接口的请求记录及其处理方式，请以对应平台的政策为准。",
        "权限" to "仅当你首次点击录制语音笔记时，应用才请求麦克风权限。录音仅用于当前局面的本机语音笔记，不会上传至 LuminGo 服务器；你可以在笔记页播放或删除。拍照识图会请求相机权限，照片仅在本机用于识别棋盘，不会上传。",
        "联系我们" to "如对隐私或删除本机内容有疑问，请联系 support@app.example。"
    )
)

@Composable
fun OpenSourceNoticesView(onBack: () -> Unit, modifier: Modifier = Modifier) = PolicyPage(
    "开源许可声明", onBack, modifier, listOf(
        "开源许可声明" to "LuminGo 使用 KataGo 及其相关组件提供本机围棋分析能力。KataGo 的主体代码采用 MIT 许可；其所含部分第三方组件及衍生文件分别适用其自身许可。",
        "KataGo" to "Copyright © David J. Wu（lightvector）及其他贡献者。\n\nMIT License：特此免费授权任何获得本软件副本的人不受限制地使用、复制、修改、合并、发布、分发、再许可及销售本软件副本，但须在软件副本或重要部分中包含版权声明和许可声明。软件按“原样”提供，不附带任何明示或默示担保。",
        "完整通知" to "完整的 KataGo 许可、第三方组件说明及适用版权信息随本应用的源代码工程保留，见 vendor/KataGo/LICENSE 及其第三方组件目录。KataGo 名称及相关项目名称属于其各自权利人。",
        "模型与第三方棋谱" to "随应用提供的模型和转换产物仅用于本机分析。腾讯围棋、野狐围棋及其名称、标识、公开接口和棋谱内容分别属于其权利人；LuminGo 与这些平台不存在官方合作或隶属关系。"
    )
)

/**
 * The sections list decides both the content and its order, and an empty list shows only the
 * header and the bottom spacer.
 */
@Composable
private fun PolicyPage(title: String, onBack: () -> Unit, modifier: Modifier, sections: List<Pair<String, String>>) {
    Column(modifier.fillMaxWidth().fillMaxHeight().background(GROUPED_BACKGROUND)) {
        // The header sits outside the scrolling column, so it stays in place while the sections
        // scroll.
        ListHeader(title, onBack)
        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            sections.forEach { (heading, body) ->
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(heading, color = LABEL, fontSize = FONT_HEADLINE, fontWeight = FontWeight.SemiBold)
                    Text(body, color = SECONDARY_LABEL, fontSize = FONT_BODY)
                }
            }
            // This spacer sits inside the scroll and after the last section, with the usual 16dp
            // gap before it.
            ListBottomSpacer()
        }
    }
}
