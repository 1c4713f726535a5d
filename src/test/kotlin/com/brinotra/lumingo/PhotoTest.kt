package com.brinotra.lumingo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.brinotra.lumingo.photo.PhotoService
import com.brinotra.lumingo.store.GameStore
import com.brinotra.lumingo.store.KIND_SAVED
import com.brinotra.lumingo.ui.LuminTheme
import com.brinotra.lumingo.ui.PhotoWorkspace
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The photo screen as LuminApp joins it: PhotoService, GameStore and PhotoWorkspace in an activity. */
@RunWith(RobolectricTestRunner::class)
class PhotoTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val store = GameStore().apply { init(activity.filesDir) }
    private var opened = ""
    private var fullScreen = false

    // The made-up photo: a wood board (36 px a cell, lines from (140, 190)) on a plain grey table, with
    // camera-like noise; stones are (x, y, colour).
    private val stones = listOf(Triple(2, 2, 1), Triple(15, 15, 1), Triple(15, 3, 2), Triple(3, 15, 2))

    private fun photo(withBoard: Boolean): String {
        nu.pattern.OpenCV.loadLocally()
        val image = Mat(1000, 900, CvType.CV_8UC3, Scalar(170.0, 170.0, 165.0))
        if (withBoard) {
            Imgproc.rectangle(image, Point(104.0, 154.0), Point(824.0, 874.0), Scalar(91.0, 181.0, 235.0), -1)
            for (i in 0..18) {
                val at = 140.0 + 36 * i
                Imgproc.line(image, Point(at, 190.0), Point(at, 838.0), Scalar.all(20.0), 2)
                Imgproc.line(image, Point(140.0, at + 50), Point(788.0, at + 50), Scalar.all(20.0), 2)
            }
            for ((x, y, colour) in stones) {
                val centre = Point(140.0 + 36 * x, 190.0 + 36 * y)
                Imgproc.circle(image, centre, 17, Scalar.all(if (colour == 1) 15.0 else 235.0), -1)
                if (colour == 2) Imgproc.circle(image, centre, 17, Scalar.all(120.0), 1)
            }
        }
        val noise = Mat(image.size(), CvType.CV_8UC3)
        Core.randn(noise, 0.0, 4.0)
        Core.add(image, noise, image)
        val file = File(activity.cacheDir, "board-$withBoard.png")
        Imgcodecs.imwrite(file.path, image)
        return file.path
    }

    private fun show(path: String) {
        activity.setContent {
            LuminTheme { PhotoWorkspace(PhotoService(activity), store, {}, { opened = it }, path, { fullScreen = it }) }
        }
        settle()
    }

    private fun savedStones(path: String): IntArray = store.load(path).record.setup

    /** Drags on the manual pane from the photo's point [from] by [by] photo pixels, as a finger would. */
    private fun drag(from: Point, by: Point) {
        val pane = activity.nodes()
            .first { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("棋盘照片") == true }.boundsInWindow
        // The photo (900 x 1000) is scaled to fit the pane and centred in it.
        val scale = minOf(pane.width / 900, pane.height / 1000)
        val at = SystemClock.uptimeMillis()
        fun touch(action: Int, step: Int) = activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(
            at, at + 20L * step, action,
            pane.left + (pane.width - 900 * scale) / 2 + (from.x + by.x * step / 10).toFloat() * scale,
            pane.top + (pane.height - 1000 * scale) / 2 + (from.y + by.y * step / 10).toFloat() * scale, 0,
        ))
        touch(MotionEvent.ACTION_DOWN, 0)
        for (step in 1..10) touch(MotionEvent.ACTION_MOVE, step)
        touch(MotionEvent.ACTION_UP, 10)
        settle(100)
    }

    // A Compose dispatch left queued on the main looper would stall the tests after this one.
    @After
    fun tearDown() = settle()

    @Test
    fun boardPhotoIsRecognisedCorrectedSavedAndRecognisedAgainAtDraggedCorners() {
        show(photo(withBoard = true))
        settleUntil(60_000) { "保存" in activity.texts() }
        // Corrected points (black stones added on the empty 9-9 and 10-10 points): Black has more
        // stones, so White moves, unless Black is chosen to move.
        activity.tapPoint(9, 9)
        activity.tapPoint(10, 10)
        activity.click("保存")
        assertEquals(2, store.load(opened).record.nextPlayer)
        activity.click("黑先")
        activity.click("保存")
        val expected = IntArray(361).also { b -> stones.forEach { (x, y, c) -> b[y * 19 + x] = c }; b[9 * 19 + 9] = 1; b[10 * 19 + 10] = 1 }
        assertEquals(expected.toList(), savedStones(opened).toList())
        assertEquals(1, store.load(opened).record.nextPlayer)
        assertTrue(File(opened).name.startsWith("camera--"))
        assertEquals("camera", store.list(KIND_SAVED).single { it.path == opened }.source)

        // The top-left corner dragged in past the 4-4 point leaves the 2-2 stone outside the board.
        activity.click("调整边角")
        assertTrue(fullScreen)
        drag(Point(140.0, 190.0), Point(180.0, 180.0))
        activity.click("按此识别")
        settleUntil(60_000) { "保存" in activity.texts() }
        activity.click("保存")
        assertEquals(0, savedStones(opened)[2 * 19 + 2])
    }

    @Test
    fun takenPictureWithoutABoardEndsOnTheErrorStep() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        show("")
        activity.click("拍照")
        // The camera app writes its picture to the FileProvider uri it was handed.
        val capture = shadowOf(activity).nextStartedActivityForResult.intent
        val uri = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        activity.contentResolver.openOutputStream(uri)!!.use { File(photo(withBoard = false)).inputStream().copyTo(it) }
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, Intent())
        settleUntil(60_000) { "重新选择" in activity.texts() }
        assertTrue(activity.texts().toString(), "no board found" in activity.texts())
    }
}
