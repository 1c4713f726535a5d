package com.brinotra.lumingo

import com.brinotra.lumingo.rules.REASON_KO
import com.brinotra.lumingo.rules.REASON_SUICIDE
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun smokeBoardPlaysCapturesAndRefusesKoAndSuicide() {
        val activity = Robolectric.buildActivity(UiSmokeActivity::class.java).setup().get()
        settle()
        // Black surrounds (2,2) on three sides, White (3,2); White plays (2,2) and Black takes it at (3,2).
        for ((x, y) in listOf(1 to 2, 4 to 2, 2 to 1, 3 to 1, 2 to 3, 3 to 3, 10 to 10, 2 to 2, 3 to 2)) activity.tapPoint(x, y)
        assertTrue(activity.texts().toString(), "提 1 子，第 9 手" in activity.texts())
        activity.tapPoint(2, 2)          // White's immediate retake
        assertTrue(activity.texts().toString(), REASON_KO in activity.texts())
        for ((x, y) in listOf(15 to 15, 1 to 0, 15 to 16, 0 to 1)) activity.tapPoint(x, y)
        activity.tapPoint(0, 0)          // White into Black's corner: suicide
        assertTrue(activity.texts().toString(), REASON_SUICIDE in activity.texts())
        activity.tapPoint(16, 16)        // the refused moves took no turn
        assertTrue(activity.texts().toString(), "第 14 手" in activity.texts())
    }
}
