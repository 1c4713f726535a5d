/*
 * Chooses split layout from device size, rejecting non-finite or non-positive dimensions.
 */
package com.brinotra.lumingo.ui

// 设备级布局分档：绝对最小宽/高与最小宽度之外，还要求明显横向才分栏。
private const val SPLIT_MIN_WIDTH = 900f
private const val COMPACT_MAX_WIDTH = 500f
private const val COMPACT_MAX_HEIGHT = 600f

/** 宽高有效、足够大且宽明显大于高时使用分栏布局。 */
fun usesSplitLayout(width: Float, height: Float): Boolean {
    if (!width.isFinite() || !height.isFinite() || width <= 0f || height <= 0f) {
        return false
    }
    // For example, 1000×900 passes every check, since 1000 exceeds 900 × 1.05 = 945.
    return width >= COMPACT_MAX_WIDTH &&
        height >= COMPACT_MAX_HEIGHT &&
        width >= SPLIT_MIN_WIDTH &&
        width > height * 1.05f
}
