/*
 * Runs one load-and-recognize pass for the photo screen, writing the shared states in a fixed
 * order: the photo is stored before recognition starts, so it stays set even when recognition then
 * fails.
 */
package com.brinotra.lumingo.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.brinotra.lumingo.photo.PhotoOutcome
import com.brinotra.lumingo.photo.PhotoService
import kotlinx.coroutines.CancellationException
import org.opencv.core.Point

/**
 * 用 [loader] 读入图片并识别，结果写进照片页的各个状态：成功到 CONFIRM（盘面、四角，
 * 清空改正与轮到方），读图或识别失败到 ERROR（[error] 为原因）。
 */
internal suspend fun runRecognition(
    service: PhotoService,
    stage: MutableState<PhotoStage>, error: MutableState<String?>, photo: MutableState<Bitmap?>,
    outcome: MutableState<PhotoOutcome?>, board: MutableState<IntArray?>,
    highlights: MutableState<Set<Int>>, turnOverride: MutableState<Boolean?>,
    corners: MutableState<Array<Point>?>,
    loader: suspend () -> Bitmap,
) {
    stage.value = PhotoStage.LOADING
    error.value = null
    try {
        val image = loader()
        photo.value = image
        val result = service.recognize(image)
        outcome.value = result
        // The board is copied, so later changes to board.value's array leave outcome.board
        // unchanged.
        board.value = result.board.copyOf()
        corners.value = result.corners
        highlights.value = emptySet()
        turnOverride.value = null
        stage.value = PhotoStage.CONFIRM
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Unreadable files and pictures without a board both end on the error step.
        error.value = e.message ?: e.javaClass.simpleName
        stage.value = PhotoStage.ERROR
    }
}
