package com.brinotra.lumingo

import android.content.Intent
import com.brinotra.lumingo.engine.RemoteMatchSession
import com.brinotra.lumingo.stubs.CoordinatorStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RemoteMatchTest {
    private fun start(server: CoordinatorStandIn, token: String): RemoteMatchActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), RemoteMatchActivity::class.java)
            .putExtra("base_url", server.baseUrl()).putExtra("match_id", "m1")
            .putExtra("join_token", token).putExtra("auto_join", true)
        return Robolectric.buildActivity(RemoteMatchActivity::class.java, intent).setup().get()
    }

    private fun RemoteMatchActivity.session() =
        RemoteMatchActivity::class.java.getDeclaredField("session").apply { isAccessible = true }.get(this) as RemoteMatchSession

    @Test
    fun joinsPlaysScoresAndSaves() {
        val server = CoordinatorStandIn.start(0)
        try {
            server.createMatch("m1", "tok", "black", 10)
            val activity = start(server, "tok")
            val session = activity.session()
            settleUntil(120_000) { session.roomState == "finished" }
            assertTrue(session.resultText.isNotEmpty())
            assertTrue(activity.texts().toString(), session.resultText in activity.texts())
            settleUntil { File(activity.filesDir, "LuminGo/Saved").list().orEmpty().isNotEmpty() }
            val saved = File(activity.filesDir, "LuminGo/Saved").listFiles()!!.single().readText()
            assertTrue(saved, saved.contains("RE["))
        } finally {
            server.stop()
        }
    }

    @Test
    fun wrongJoinTokenShowsTheServersError() {
        val server = CoordinatorStandIn.start(0)
        try {
            server.createMatch("m1", "tok", "black", 10)
            val activity = start(server, "wrong")
            settleUntil { activity.session().statusMessage.contains("bad_join_token") }
            assertTrue(activity.texts().toString(), activity.texts().any { it.contains("bad_join_token") })
            assertEquals("", activity.session().roomState.takeIf { it == "finished" }.orEmpty())
        } finally {
            server.stop()
        }
    }
}
