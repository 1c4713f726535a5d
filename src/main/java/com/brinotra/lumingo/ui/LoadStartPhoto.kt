package com.brinotra.lumingo.ui

import android.graphics.Bitmap
import com.brinotra.lumingo.photo.PhotoService

/** Load the still at [startPath] used as the corner-drag start. */
internal suspend fun loadStartPhoto(service: PhotoService, startPath: String): Bitmap = service.loadFile(startPath)
