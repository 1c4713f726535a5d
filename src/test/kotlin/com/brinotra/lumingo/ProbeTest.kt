package com.brinotra.lumingo

import android.content.ClipboardManager
import android.content.Context
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProbeTest {
    @Test
    fun probeRunsToItsReportAndCopiesIt() {
        listDeviceFeatures()
        // Recreated (a rotation) while the probe runs: no second probe starts, and the new screen shows the report.
        // Holding the assets' lock keeps the probe at its first asset read until then.
        val activity = synchronized(RuntimeEnvironment.getApplication().assets) {
            Robolectric.buildActivity(ProbeActivity::class.java).setup().recreate().get().also {
                assertEquals(1, Thread.getAllStackTraces().keys.count { it.name == "lumingo-probe" })
            }
        }
        val report = activity.findViewById<TextView>(R.id.probe_report)!!
        val file = File(activity.filesDir, "probe-report.txt")
        settleUntil(60_000) { file.exists() && report.text.contains("cpu thread sweep") }
        val text = report.text.toString()
        assertTrue(text, text.lines().first().endsWith("app 1.2.7-android.27"))
        assertTrue(text, Regex("analyze \\d+ visits").containsMatchIn(text))
        assertTrue(text, text.contains("opencl engine leg"))
        assertEquals(text, file.readText())
        file.delete()
        activity.findViewById<TextView>(R.id.probe_run)!!.performClick()
        settleUntil(60_000) { file.exists() }
        activity.findViewById<TextView>(R.id.probe_copy)!!.performClick()
        val clip = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(file.readText(), clip.getItemAt(0).text.toString())
    }
}
