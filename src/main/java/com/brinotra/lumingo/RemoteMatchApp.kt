/*
 * Shows a join form for a remote match, then a live status and board screen fed by a
 * RemoteMatchSession. RemoteMatchApp owns the typed device name, a started flag and an error
 * string. Its local join() calls session.start and either switches to the match screen or copies
 * session.statusMessage into the error. The join screen holds no state and only reports edits and
 * taps through callbacks. The match screen reads session properties directly and formats numbers
 * with colorName, rate and seconds.
 */
package com.brinotra.lumingo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brinotra.lumingo.engine.RemoteMatchSession
import com.brinotra.lumingo.ui.FONT_BODY
import com.brinotra.lumingo.ui.FONT_CAPTION
import com.brinotra.lumingo.ui.FONT_FOOTNOTE
import com.brinotra.lumingo.ui.FONT_HEADLINE
import com.brinotra.lumingo.ui.FONT_TITLE2
import com.brinotra.lumingo.ui.GROUPED_BACKGROUND
import com.brinotra.lumingo.ui.GoBoard
import com.brinotra.lumingo.ui.LABEL
import com.brinotra.lumingo.ui.SECONDARY_LABEL
import java.util.Locale

/**
 * Entry composable. With autoJoin true it tries to join once on first composition without waiting
 * for a tap.
 */
@Composable
fun RemoteMatchApp(
    session: RemoteMatchSession,
    defaultName: String,
    autoJoin: Boolean,
) {
    // Only deviceName uses rememberSaveable. started and nameError use plain remember, so a
    // recreated activity comes back on the join screen, and with autoJoin the effect below calls
    // session.start again.
    var deviceName by rememberSaveable { mutableStateOf(defaultName) }
    var started by remember { mutableStateOf(false) }
    var nameError by remember { mutableStateOf("") }

    // session.start reports success as a Boolean. On failure the session's statusMessage is the
    // only error text and is shown under the field; on success the old error is cleared before
    // switching screens.
    fun join() {
        if (session.start(deviceName)) {
            nameError = ""
            started = true
        } else {
            nameError = session.statusMessage
        }
    }

    // Keyed on Unit, so it runs once per entry into composition rather than on every
    // recomposition. A failed auto-join leaves the user on the form with the error shown.
    LaunchedEffect(Unit) { if (autoJoin) join() }

    // Once started is true nothing here sets it back to false, so the join form is not shown again
    // in this composition.
    if (started) {
        RemoteMatchScreen(session = session)
    } else {
        // Editing the name clears any error, so the field's error state ends as soon as the input
        // changes.
        RemoteMatchJoinScreen(
            deviceName = deviceName,
            onDeviceNameChange = {
                deviceName = it
                nameError = ""
            },
            nameError = nameError,
            onJoin = ::join,
        )
    }
}

/**
 * Stateless form: the caller supplies the current name and error and receives changes through the
 * callbacks.
 */
@Composable
private fun RemoteMatchJoinScreen(
    deviceName: String,
    onDeviceNameChange: (String) -> Unit,
    nameError: String,
    onJoin: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(GROUPED_BACKGROUND)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(
                horizontal = 24.dp,
                vertical = 24.dp,
            ),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "跨设备网络对局",
            color = LABEL,
            fontSize = FONT_TITLE2,
            fontWeight = FontWeight.SemiBold,
        )
        // The field is marked as an error exactly when nameError is non-empty, matching the
        // message shown below it.
        OutlinedTextField(
            value = deviceName,
            onValueChange = onDeviceNameChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("设备标识") },
            singleLine = true,
            isError = nameError.isNotEmpty(),
        )
        if (nameError.isNotEmpty()) {
            Text(
                text = nameError,
                color = LABEL,
                fontSize = FONT_FOOTNOTE,
            )
        }
        // The button stays disabled for empty or whitespace-only names. The autoJoin path in
        // RemoteMatchApp calls join without this check.
        Button(
            onClick = onJoin,
            modifier = Modifier.fillMaxWidth(),
            enabled = deviceName.isNotBlank(),
        ) {
            Text("加入同步通道")
        }
    }
}

/**
 * Read-only view of the session; every line is rebuilt from session properties on each
 * recomposition.
 */
@Composable
private fun RemoteMatchScreen(session: RemoteMatchSession) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(GROUPED_BACKGROUND)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(
                horizontal = 16.dp,
                vertical = 10.dp,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "跨设备网络对局",
            color = LABEL,
            fontSize = FONT_TITLE2,
            fontWeight = FontWeight.SemiBold,
        )
        // Blank values get placeholders: an empty deviceLabel shows "—" and an empty seat shows
        // "未加入".
        Text(
            text = "我的设备：" + session.deviceLabel.ifBlank { "—" } + " · 座位：" + session.seat.ifBlank { "未加入" },
            color = LABEL,
            fontSize = FONT_HEADLINE,
            modifier = Modifier.padding(top = 6.dp),
        )
        Text(text = "黑：" + session.blackName, color = LABEL, fontSize = FONT_BODY)
        Text(text = "白：" + session.whiteName, color = LABEL, fontSize = FONT_BODY)
        // nextPlayer is an Int code that colorName turns into a label.
        Text(
            text = "下一手：" + colorName(session.nextPlayer),
            color = SECONDARY_LABEL,
            fontSize = FONT_FOOTNOTE,
        )
        Text(
            text = session.statusMessage,
            modifier = Modifier.padding(top = 4.dp),
            color = LABEL,
            fontSize = FONT_BODY,
        )
        // An empty roomState shows "初始化". For example, roomState "", moveCount 12 and revision 3
        // produce "初始化 · 12 手 · revision 3".
        Text(
            text = (session.roomState.ifBlank { "初始化" }) +
                " · " + session.moveCount +
                " 手 · revision " + session.revision,
            color = SECONDARY_LABEL,
            fontSize = FONT_FOOTNOTE,
            modifier = Modifier.padding(top = 2.dp),
        )
        Text(
            text = "后端：" + session.backendLabel.ifBlank { "—" } +
                " · 模型：" + session.modelLabel.ifBlank { "—" },
            color = SECONDARY_LABEL,
            fontSize = FONT_FOOTNOTE,
        )
        // rate gives one decimal and seconds gives two. For example, measuredRate 1234.56 shows
        // 1234.6, thinkSeconds 3.14159 shows 3.14, and NaN or infinity show "—".
        Text(
            text = "实测 ${rate(session.measuredRate)} positions/s" +
                " · positions/wall ${rate(session.wallRate)}" +
                " · ${seconds(session.thinkSeconds)} s",
            color = SECONDARY_LABEL,
            fontSize = FONT_FOOTNOTE,
        )
        Text(
            text = "${session.blackName}（黑 · ${session.blackMoves} 手） " +
                "${rate(session.blackRate)} positions/s",
            color = SECONDARY_LABEL,
            fontSize = FONT_CAPTION,
        )
        Text(
            text = "${session.whiteName}（白 · ${session.whiteMoves} 手） " +
                "${rate(session.whiteRate)} positions/s",
            color = SECONDARY_LABEL,
            fontSize = FONT_CAPTION,
        )
        // The result line appears only once resultText is non-empty.
        if (session.resultText.isNotEmpty()) {
            Text(
                text = session.resultText,
                modifier = Modifier.padding(top = 2.dp),
                color = LABEL,
                fontSize = FONT_HEADLINE,
            )
        }
        // The board fills the remaining space as the largest square that fits.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            // side is the smaller of the two constraints. A 360×500 dp area gives a 360 dp board,
            // centred in the remaining height.
            GoBoard(
                stones = session.stones,
                side = minOf(maxWidth, maxHeight),
                lastX = session.lastX,
                lastY = session.lastY,
            )
        }
    }
}

/**
 * Only 1 and 2 get colour names; 0 and every other value show "—".
 */
private fun colorName(color: Int): String = when (color) {
    1 -> "黑"
    2 -> "白"
    else -> "—"
}

// Locale.US so decimal commas or localized digits never appear in the stats lines.
private fun rate(value: Double): String =
    if (value.isFinite()) String.format(Locale.US, "%.1f", value) else "—"

/**
 * Same rules as rate with two decimals: 2.5 becomes "2.50", and a non-finite value shows "—"
 * instead of "NaN" or "Infinity".
 */
private fun seconds(value: Double): String =
    if (value.isFinite()) String.format(Locale.US, "%.2f", value) else "—"
