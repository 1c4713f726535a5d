package com.brinotra.lumingo.photo

import org.opencv.core.Point

/**
 * 一次识别的结果，即照片页显示的内容：19×19 盘面（y * 19 + x；0 空、1 黑、2 白）、
 * 照片上棋盘的四个角（像素）与识别所走的路线（再次按角识别时沿用）。
 */
class PhotoOutcome(val board: IntArray, val corners: Array<Point>, val route: String)
