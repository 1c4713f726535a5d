/*
 * A Compose screen that turns a photo of a Go board into a saved position. One stage value picks
 * the body that is shown, and every step advances it: the camera and gallery launchers, or a start
 * path on first composition, hand the shared state holders to recognition helpers; the confirm
 * body edits a copy of the recognised stones and the side to move; the manual body drags four
 * corners in image pixels and runs recognition again through PhotoService; saving writes a
 * camera-prefixed file to GameStore and opens it. Failures travel in one message state, which the
 * pick, manual and error bodies each display.
 */
package com.brinotra.lumingo.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.brinotra.lumingo.photo.PhotoOutcome
import com.brinotra.lumingo.photo.PhotoService
import com.brinotra.lumingo.sgf.SgfPosition
import com.brinotra.lumingo.store.GameStore
import com.brinotra.lumingo.store.KIND_SAVED
import com.brinotra.lumingo.store.stampText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.opencv.core.Point
import kotlin.math.min
import kotlin.math.roundToInt

/** 文件名前缀：store 的 sourceOf 据此把记录认作拍照来源。 */
private const val CAMERA_PREFIX = "camera--"

/**
 * 拍照识谱页：拍照或从相册选图（或从 [startPath] 直接开始）→ 识别 → 确认盘面：点按改正、
 * 选轮到方、手动拖动四角再识别 → 以拍照来源存入我的棋谱，再经 [onOpenRecord] 打开。
 * 手动调角时向 [onFullScreen] 报告 true。
 */
@Composable
fun PhotoWorkspace(
    service: PhotoService,
    store: GameStore,
    onBack: () -> Unit,
    onOpenRecord: (String) -> Unit,
    startPath: String,
    onFullScreen: (Boolean) -> Unit,
) {
    // Drives the when below: CONFIRM goes to MANUAL or back to PICK, MANUAL passes through LOADING
    // to CONFIRM or returns to MANUAL on failure, a failed save goes to ERROR, and ERROR goes back
    // to PICK.
    val stage = remember { mutableStateOf(PhotoStage.PICK) }
    // Cleared before each new attempt from PICK, ERROR or the manual pane, so an old message does
    // not linger over a fresh one.
    val error = remember { mutableStateOf<String?>(null) }
    // ManualBody and its recognise action unwrap this with !!, so the MANUAL stage must only be
    // entered once a photo is held.
    val photo = remember { mutableStateOf<Bitmap?>(null) }
    // The last recognition result: its board is the reference for the change marks, its corners
    // are restored on cancel, and its route is passed back to recognizeAtCorners.
    val outcome = remember { mutableStateOf<PhotoOutcome?>(null) }
    // The user's editable stones, always a copy, so taps never change the recognised board kept in
    // outcome.
    val board = remember { mutableStateOf<IntArray?>(null) }
    // Board indices (y * 19 + x) whose value now differs from the recognised one.
    val highlights = remember { mutableStateOf(emptySet<Int>()) }
    // null: the side to move follows the stone counts (see blackToMove).
    val turnOverride = remember { mutableStateOf<Boolean?>(null) }
    // Four corners in photo pixel coordinates, replaced by each recognition and moved by the drag
    // handler.
    val corners = remember { mutableStateOf<Array<Point>?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // LuminApp hands over the start path on the first composition only and an empty one after, so
    // this effect is keyed on nothing: a later recomposition must not cancel the running load.
    LaunchedEffect(Unit) {
        if (startPath.isNotEmpty()) {
            runRecognition(service, stage, error, photo, outcome, board, highlights, turnOverride, corners) {
                loadStartPhoto(service, startPath)
            }
        }
    }
    // Keyed on the stage, so every change reports again; the host hears true only while the corner
    // pane is up.
    LaunchedEffect(stage.value) { onFullScreen(stage.value == PhotoStage.MANUAL) }

    // TakePicture reports only a Boolean, so the Uri handed to launch is kept here to find the
    // image afterwards.
    val captureUri = remember { mutableStateOf<Uri?>(null) }
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val uri = captureUri.value
        // A cancelled or failed capture leaves the stage unchanged.
        if (taken && uri != null) {
            scope.launch {
                recognizeTakenPicture(service, uri, stage, error, photo, outcome, board, highlights, turnOverride, corners)
            }
        }
    }
    // Asks the service for a fresh Uri on each capture and remembers it before launching.
    val startCamera = {
        val uri = service.captureUri()
        captureUri.value = uri
        takePicture.launch(uri)
    }
    // The manifest declares CAMERA, so the capture intent needs it granted first.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startCamera() else error.value = "没有相机权限"
    }
    // GetContent yields null when the user backs out of the picker, which is ignored.
    val pickMedia = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            scope.launch {
                recognizePickedMedia(service, uri, stage, error, photo, outcome, board, highlights, turnOverride, corners)
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        ListHeader("拍照识谱", onBack)
        when (stage.value) {
            // After a failed attempt the error replaces the prompt, so the user sees why before
            // trying again.
            PhotoStage.PICK -> MessageBody(error.value ?: "拍一张棋盘的照片，或从相册选一张。") {
                PhotoButton("拍照", true, Modifier.fillMaxWidth()) {
                    error.value = null
                    // Starts the camera directly when the permission is already granted; otherwise
                    // the request launcher starts it or reports the refusal.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                        PackageManager.PERMISSION_GRANTED
                    ) startCamera() else cameraPermission.launch(Manifest.permission.CAMERA)
                }
                PhotoButton("从相册选择", false, Modifier.fillMaxWidth()) {
                    error.value = null
                    // The MIME filter offers any image type.
                    pickMedia.launch("image/*")
                }
            }
            PhotoStage.LOADING -> Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(modifier = Modifier.size(28.dp), color = ACCENT, strokeWidth = 2.dp)
            }
            // Save is only reachable from ConfirmBody, which shows nothing while the board is
            // null, so the !! in onSave holds. The explicit choice wins over blackToMove, and the
            // side maps to 1 for Black and 2 for White. The camera prefix lets sourceOf file the
            // record as a photo; an empty path from the store means the write failed.
            PhotoStage.CONFIRM -> ConfirmBody(board, highlights, turnOverride, outcome.value,
                onManual = { error.value = null; stage.value = PhotoStage.MANUAL },
                onRetake = { stage.value = PhotoStage.PICK },
                onSave = {
                    val stones = board.value!!
                    val position = SgfPosition(
                        setup = stones.copyOf(),
                        firstPlayer = if (turnOverride.value ?: blackToMove(stones)) 1 else 2,
                    )
                    val name = CAMERA_PREFIX + stampText(System.currentTimeMillis())
                    val path = store.write(KIND_SAVED, position, name)
                    if (path.isEmpty()) {
                        // The error stage shows this message with a single button back to PICK.
                        error.value = "保存失败"
                        stage.value = PhotoStage.ERROR
                    } else {
                        onOpenRecord(path)
                    }
                },
            )
            // Cancel puts back the corners of the last result, dropping any drags, and returns to
            // CONFIRM without re-running recognition.
            PhotoStage.MANUAL -> ManualBody(photo.value!!, corners, error.value,
                onRecognize = {
                    scope.launch {
                        // The photo and corners are read at the moment of the tap, before the
                        // stage leaves MANUAL.
                        val image = photo.value!!
                        val at = corners.value!!
                        stage.value = PhotoStage.LOADING
                        try {
                            // With no earlier result an empty route is passed.
                            val result = service.recognizeAtCorners(image, at, outcome.value?.route.orEmpty())
                            outcome.value = result
                            // Copied so later taps in ConfirmBody edit a separate array while
                            // result.board stays the reference for the marks.
                            board.value = result.board.copyOf()
                            corners.value = result.corners
                            // A new recognition becomes the new reference, so the old marks no
                            // longer apply.
                            highlights.value = emptySet()
                            stage.value = PhotoStage.CONFIRM
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // A crossed or degenerate quad stays in the pane with the reason shown.
                            error.value = e.message ?: e.javaClass.simpleName
                            // ManualBody shows the message in its hint line, in the negative
                            // colour.
                            stage.value = PhotoStage.MANUAL
                        }
                    }
                },
                onCancel = {
                    corners.value = outcome.value?.corners
                    stage.value = PhotoStage.CONFIRM
                },
            )
            // A null error falls back to the generic failure text.
            PhotoStage.ERROR -> MessageBody(error.value ?: "识别失败") {
                PhotoButton("重新选择", true, Modifier.fillMaxWidth()) {
                    error.value = null
                    stage.value = PhotoStage.PICK
                }
            }
        }
    }
}

/** 默认轮到方：黑子不多于白子时黑走（如让子局的白先）。 */
internal fun blackToMove(board: IntArray): Boolean = board.count { it == 1 } <= board.count { it == 2 }

/** 说明文字 + 按钮列。 */
@Composable
private fun ColumnScope.MessageBody(message: String, buttons: @Composable ColumnScope.() -> Unit) {
    // weight(1f) makes the body take all the height left under the header.
    Column(
        Modifier.fillMaxWidth().weight(1f).padding(HORIZONTAL_PADDING),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(message, color = SECONDARY_LABEL, fontSize = FONT_SUBHEADLINE)
        buttons()
    }
}

/** 确认：识别出的盘面（点按一点在空、黑、白间轮换，改过的点加圈）、轮到方与操作。 */
@Composable
private fun ColumnScope.ConfirmBody(
    board: MutableState<IntArray?>,
    highlights: MutableState<Set<Int>>,
    turnOverride: MutableState<Boolean?>,
    outcome: PhotoOutcome?,
    onManual: () -> Unit,
    onRetake: () -> Unit,
    onSave: () -> Unit,
) {
    // Nothing is drawn until a board exists.
    val stones = board.value ?: return
    // An explicit choice wins; otherwise the stone counts decide.
    val black = turnOverride.value ?: blackToMove(stones)
    BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
        // The board side is the smaller of the width less page padding and the height less 160dp
        // kept for the text and button rows, but at least 220dp; with 360dp free across and 500dp
        // of height this gives min(360, 340) = 340dp.
        val side = minOf(maxWidth - BOARD_PAGE_PADDING, maxHeight - 160.dp).coerceAtLeast(220.dp)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(HORIZONTAL_PADDING),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Each tap steps the point through (v + 1) % 3, so 0 → 1 → 2 → 0; if the recognised
            // value was black, one tap gives white and a mark, a second gives empty and keeps the
            // mark, and a third restores black and clears it.
            Text("点按棋盘上的点可改正：空 → 黑 → 白", color = SECONDARY_LABEL, fontSize = FONT_FOOTNOTE)
            // GoBoard keeps its first tap handler, so the handler reads the states, not this
            // composition's values.
            GoBoard(stones, side, highlights = highlights.value, onPointTap = { x, y ->
                val i = y * 19 + x
                val next = board.value!!.copyOf().also { it[i] = (it[i] + 1) % 3 }
                board.value = next
                // A point is marked while it differs from what was recognised.
                val recognised = outcome?.board?.get(i) ?: 0
                highlights.value = if (next[i] == recognised) highlights.value - i else highlights.value + i
            })
            // Choosing a side sets the override for good; the filled button shows the side now in
            // effect.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PhotoButton("黑先", black, Modifier.weight(1f)) { turnOverride.value = true }
                PhotoButton("白先", !black, Modifier.weight(1f)) { turnOverride.value = false }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PhotoButton("调整边角", false, Modifier.weight(1f), onManual)
                PhotoButton("重新选择", false, Modifier.weight(1f), onRetake)
                PhotoButton("保存", true, Modifier.weight(1f), onSave)
            }
        }
    }
}

/** 手动调角：照片按比例铺满窗格，四个角柄可拖动（[ManualPaneDragHandler]），拖动时显示放大镜。 */
@Composable
private fun ColumnScope.ManualBody(
    photo: Bitmap,
    corners: MutableState<Array<Point>?>,
    error: String?,
    onRecognize: () -> Unit,
    onCancel: () -> Unit,
) {
    // Converted once per photo rather than on every frame.
    val image = remember(photo) { photo.asImageBitmap() }
    // The handler reads these states between frames, so they are the states themselves, not
    // copies taken at the last recomposition.
    val dragging = remember { mutableIntStateOf(-1) }
    // The finger position in pane pixels; null hides the loupe.
    var loupe by remember { mutableStateOf<Offset?>(null) }
    // An empty array when no corners are held, so drawing and the handler then see no points.
    val liveCorners = remember { derivedStateOf { corners.value ?: emptyArray() } }
    // rememberUpdatedState lets the handler, which is only rebuilt when the layout changes, always
    // call the latest lambdas.
    val liveDragStart = rememberUpdatedState<(Int) -> Unit> { dragging.intValue = it }
    val liveLoupe = rememberUpdatedState<(Offset?) -> Unit> { loupe = it }
    val liveDragEnd = rememberUpdatedState<() -> Unit> { dragging.intValue = -1; loupe = null }
    // Screen moves are divided by the scale: at a scale of 0.5 a 10-pixel drag moves the corner 20
    // photo pixels, then clamps it to 0..width-1 and 0..height-1.
    val liveDrag = rememberUpdatedState<(Int, Offset, Float) -> Unit> { i, amount, scale ->
        // Screen pixels become image pixels; a corner stays inside the photo.
        val now = corners.value!!.copyOf()
        now[i] = Point(
            (now[i].x + amount.x / scale).coerceIn(0.0, photo.width - 1.0),
            (now[i].y + amount.y / scale).coerceIn(0.0, photo.height - 1.0),
        )
        // A new array is assigned, since changing an element of the held array would not notify
        // readers of the state.
        corners.value = now
    }
    BoxWithConstraints(Modifier.fillMaxWidth().weight(1f).padding(HORIZONTAL_PADDING)) {
        val width = constraints.maxWidth.toFloat()
        val height = constraints.maxHeight.toFloat()
        // The photo is fitted whole and centred: for a 1000×800 pane and a 2000×1000 photo the
        // scale is min(0.5, 0.8) = 0.5, the drawn photo is 1000×500, left is 0 and top is 150.
        val scale = min(width / photo.width, height / photo.height)
        val left = (width - photo.width * scale) / 2
        val top = (height - photo.height * scale) / 2
        // A new handler is built whenever the fit changes, and pointerInput is keyed on it, so
        // gesture handling restarts with the current geometry.
        val handler = remember(left, top, scale) {
            ManualPaneDragHandler(liveCorners, left, scale, top, liveDragStart, liveLoupe, liveDragEnd, dragging, liveDrag)
        }
        Canvas(Modifier.fillMaxSize().semantics { contentDescription = "棋盘照片" }.pointerInput(handler, handler)) {
            drawImage(
                image, dstOffset = IntOffset(left.roundToInt(), top.roundToInt()),
                dstSize = IntSize((photo.width * scale).roundToInt(), (photo.height * scale).roundToInt()),
            )
            // Photo pixels map to the pane as left + x * scale and top + y * scale, the inverse of
            // the drag conversion.
            val points = liveCorners.value.map { Offset(left + it.x.toFloat() * scale, top + it.y.toFloat() * scale) }
            // Each corner is joined to the next and the last back to the first, which closes the
            // outline, and each gets a ring as its grab handle.
            points.forEachIndexed { i, p ->
                drawLine(ACCENT, p, points[(i + 1) % points.size], 2.dp.toPx())
                drawCircle(ACCENT, 12.dp.toPx(), p, style = Stroke(2.dp.toPx()))
            }
            // The loupe: a circle above the finger showing the photo around it at twice the
            // pane's scale, with a cross at the finger.
            loupe?.let { at ->
                val radius = 48.dp.toPx()
                // The loupe sits one radius plus 24dp above the finger, so the finger does not
                // hide it.
                val centre = Offset(at.x, at.y - radius - 24.dp.toPx())
                // The source square is radius / scale photo pixels wide but is drawn 2 * radius
                // wide, giving twice the pane's scale; with a radius of 144 pixels and a scale of
                // 0.5, 288 photo pixels fill 288 screen pixels. coerceAtLeast(1) keeps the source
                // from being empty.
                val span = (radius / scale).roundToInt().coerceAtLeast(1)
                val src = IntOffset(
                    ((at.x - left) / scale).roundToInt() - span / 2,
                    ((at.y - top) / scale).roundToInt() - span / 2,
                )
                // The square draw is clipped to the circle.
                clipPath(Path().apply { addOval(androidx.compose.ui.geometry.Rect(centre, radius)) }) {
                    drawImage(
                        image, srcOffset = src, srcSize = IntSize(span, span),
                        dstOffset = IntOffset((centre.x - radius).roundToInt(), (centre.y - radius).roundToInt()),
                        dstSize = IntSize((2 * radius).roundToInt(), (2 * radius).roundToInt()),
                    )
                }
                // A ring frames the loupe, and the cross marks the photo point under the finger.
                drawCircle(ACCENT, radius, centre, style = Stroke(2.dp.toPx()))
                drawLine(ACCENT, centre - Offset(8.dp.toPx(), 0f), centre + Offset(8.dp.toPx(), 0f), 1.dp.toPx())
                drawLine(ACCENT, centre - Offset(0f, 8.dp.toPx()), centre + Offset(0f, 8.dp.toPx()), 1.dp.toPx())
            }
        }
    }
    // The hint line turns into the negative colour when a manual recognition has failed.
    Column(
        Modifier.fillMaxWidth().padding(HORIZONTAL_PADDING),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(error ?: "拖动四个角对准棋盘最外侧的线。", color = if (error != null) NEGATIVE else SECONDARY_LABEL, fontSize = FONT_FOOTNOTE)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PhotoButton("取消", false, Modifier.weight(1f), onCancel)
            PhotoButton("按此识别", true, Modifier.weight(1f), onRecognize)
        }
    }
}

/**
 * A fixed-height rounded button, always enabled: primary ones are filled with the accent colour
 * and white text, others with a tertiary fill.
 */
@Composable
private fun PhotoButton(title: String, primary: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier.height(BUTTON_HEIGHT).clip(RoundedCornerShape(FIELD_RADIUS))
            .background(if (primary) ACCENT else TERTIARY_FILL)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            title, color = if (primary) WHITE_TEXT else LABEL,
            fontSize = FONT_SUBHEADLINE, fontWeight = FontWeight.Medium, maxLines = 1,
        )
    }
}
