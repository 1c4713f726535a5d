package com.brinotra.lumingo.photo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.FileProvider
import com.brinotra.lumingo.recognition.ModelBundle
import com.brinotra.lumingo.recognition.OrtNet
import com.brinotra.lumingo.recognition.Recognition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nu.pattern.OpenCV
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import java.io.File
import java.io.IOException

/** 拍照识谱：读入图片，并用 recognition/ 的模型把它识别成盘面。 */
class PhotoService(private val context: Context) {
    // The 13 models ship in the APK's assets under models/; they are loaded on the first
    // recognition (lazy is synchronized, so two callers never load them twice).
    private val models by lazy {
        // OpenCV's native library must be loaded before the first Mat is made.
        OpenCV.loadLocally()
        ModelBundle { name -> OrtNet(context.assets.open("$MODELS_DIR/$name").use { it.readBytes() }) }
    }

    /** 读入相册或相机给出的 [uri]。 */
    suspend fun load(uri: Uri): Bitmap = withContext(Dispatchers.IO) {
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            ?: throw IOException("无法读取图片")
    }

    /** 读入 [path] 处的图片文件。 */
    suspend fun loadFile(path: String): Bitmap = withContext(Dispatchers.IO) {
        BitmapFactory.decodeFile(path) ?: throw IOException("无法读取图片：$path")
    }

    /** 相机的输出文件（cache/photos/，见 R.xml.photo_paths）的 FileProvider Uri。 */
    fun captureUri(): Uri {
        val dir = File(context.cacheDir, "photos").apply { mkdirs() }
        return FileProvider.getUriForFile(context, AUTHORITY, File(dir, "capture.jpg"))
    }

    /** 识别 [photo] 上的棋盘；找不到棋盘时抛 RecognitionException。 */
    suspend fun recognize(photo: Bitmap): PhotoOutcome = withContext(Dispatchers.Default) {
        val router = models.router
        val image = bgrMat(photo)
        try {
            outcomeOf(router.recognize(image))
        } finally {
            image.release()
        }
    }

    /** 按给定的四个角（照片像素）重新识别，沿用 [route] 所指的模型。 */
    suspend fun recognizeAtCorners(photo: Bitmap, corners: Array<Point>, route: String): PhotoOutcome =
        withContext(Dispatchers.Default) {
            val router = models.router
            val image = bgrMat(photo)
            try {
                outcomeOf(router.recognizeAtCorners(image, corners, route))
            } finally {
                image.release()
            }
        }

    private fun outcomeOf(recognition: Recognition): PhotoOutcome {
        recognition.warped.release()
        recognition.inverse.release()
        return PhotoOutcome(recognition.board, recognition.corners, recognition.route)
    }

    companion object {
        const val AUTHORITY = "com.brinotra.lumingo.fileprovider"
        const val MODELS_DIR = "models"
    }
}

/** [bitmap] 的像素转成 recognition/ 读的 8 位三通道 BGR Mat（透明度丢弃）。 */
internal fun bgrMat(bitmap: Bitmap): Mat {
    val width = bitmap.width
    val height = bitmap.height
    val pixels = IntArray(width * height)
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
    val bytes = ByteArray(pixels.size * 3)
    for (i in pixels.indices) {
        // An ARGB int holds blue in its low byte, then green, then red.
        val p = pixels[i]
        bytes[i * 3] = p.toByte()
        bytes[i * 3 + 1] = (p shr 8).toByte()
        bytes[i * 3 + 2] = (p shr 16).toByte()
    }
    return Mat(height, width, CvType.CV_8UC3).also { it.put(0, 0, bytes) }
}
