/*
 * Runs recognition on media the user picked: all nine state holders pass unchanged to
 * runRecognition, together with a loader lambda for the URI.
 */
package com.brinotra.lumingo.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.brinotra.lumingo.photo.PhotoOutcome
import com.brinotra.lumingo.photo.PhotoService
import org.opencv.core.Point

/** Load the picked media at [uri] and run recognition on it. */
internal suspend fun recognizePickedMedia(
    service: PhotoService, uri: Uri,
    stage: MutableState<PhotoStage>, error: MutableState<String?>, photo: MutableState<Bitmap?>,
    outcome: MutableState<PhotoOutcome?>, board: MutableState<IntArray?>,
    highlights: MutableState<Set<Int>>, turnOverride: MutableState<Boolean?>,
    corners: MutableState<Array<Point>?>,
) = runRecognition(service, stage, error, photo, outcome, board, highlights, turnOverride, corners) {
    // This loader body is what runRecognition receives, and it only reads the picked URI through
    // the photo service.
    service.load(uri)
}
