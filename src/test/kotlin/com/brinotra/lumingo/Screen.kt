package com.brinotra.lumingo

import android.app.Activity
import android.content.pm.FeatureInfo
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Test helpers that read and drive a Compose screen without compose ui-test. */

/** A device lists some system features; Robolectric's empty list would come back as null. */
fun listDeviceFeatures() {
    shadowOf(RuntimeEnvironment.getApplication().packageManager)
        .addSystemAvailableFeature(FeatureInfo().apply { name = "android.hardware.camera" })
}

/** Runs the main looper for [ms] of clock time while real time passes for the engine thread. */
fun settle(ms: Long = 200) {
    var left = ms
    while (left > 0) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        left -= 20
    }
}

/** Settles until [done] holds, or fails after [timeoutMs]. */
fun settleUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        settle(100)
    }
}

private fun roots(view: View): List<View> = when {
    view is RootForTest -> listOf(view)
    view is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
    else -> emptyList()
}

/** The screen's and its shown dialogs' merged semantics nodes, laid out first: Robolectric draws nothing,
 * so Compose would not lay out new nodes otherwise. */
fun Activity.nodes() = (listOf(window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView })
    .flatMap(::roots).flatMap {
        (it as RootForTest).measureAndLayoutForTest()
        it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
    }

private fun views(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

/** Every text on the screen, in layout order: the plain views' first, then Compose's. */
fun Activity.texts(): List<String> = views(window.decorView).filterIsInstance<TextView>().map { it.text.toString() } + nodes().flatMap { node ->
    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
}

/** The clickable elements on the screen, in layout order. */
fun Activity.clickables() = nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null }

/** Clicks the [index]th clickable element. */
fun Activity.clickAt(index: Int) {
    clickables()[index].config[SemanticsActions.OnClick].action!!.invoke()
    settle(100)
}

/** The clickable element whose merged text contains [label] (or is it, if [exact]). */
fun Activity.clickable(label: String, exact: Boolean = false) = clickables().firstOrNull { node ->
    node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { if (exact) it.text == label else label in it.text }
} ?: error("nothing clickable says '$label' among ${texts()}")

/** Clicks the clickable element whose merged text contains [label] (or is it, if [exact]). */
fun Activity.click(label: String, exact: Boolean = false) {
    clickable(label, exact).config[SemanticsActions.OnClick].action!!.invoke()
    settle(100)
}

private fun squares(info: SemanticsInfo): List<SemanticsInfo> =
    (if (info.isPlaced && info.width == info.height && info.width > 0) listOf(info) else emptyList()) +
        info.childrenInfo.flatMap { squares(it) }

/** The board's bounds in the window: the smallest square layout at least half the screen wide. */
fun Activity.boardBounds(): Rect {
    val view = roots(window.decorView).first()
    val root = view.javaClass.getMethod("getRoot").invoke(view) as SemanticsInfo
    return squares(root).filter { it.width * 2 >= view.width }.minBy { it.width }.coordinates.boundsInRoot()
}

/** Taps the board point (x, y) as a finger would, by GoBoard's own inset and spacing. */
fun Activity.tapPoint(x: Int, y: Int) {
    val bounds = boardBounds()
    val inset = maxOf(16 * resources.displayMetrics.density, 0.045f * bounds.width)
    val spacing = (bounds.width - 2 * inset) / 18
    val view = roots(window.decorView).first()
    val px = bounds.left + inset + x * spacing
    val py = bounds.top + inset + y * spacing
    val at = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, px, py, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, px, py, 0))
    settle(100)
}
