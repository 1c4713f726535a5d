package com.brinotra.lumingo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import com.brinotra.lumingo.stubs.CoordinatorStandIn
import com.brinotra.lumingo.stubs.OnlineStandIn
import com.brinotra.lumingo.stubs.TelemetryStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): an activity of the app under Robolectric, its host here, with the
 * stand-ins up. -Dlumingo.start=main|smoke|remote|probe picks the activity; for main,
 * -Dlumingo.route names a screen to open and -Dlumingo.photo starts with the intent extra
 * photo_path. It writes target/screen-NAME.png and prints the screen's texts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val which = System.getProperty("lumingo.start", "main")
        val route = System.getProperty("lumingo.route", "")
        val app = RuntimeEnvironment.getApplication()
        val online = OnlineStandIn.start(0)
        val telemetry = TelemetryStandIn.start(0)
        val coordinator = CoordinatorStandIn.start(0)
        System.setProperty("lumingo.online.base", online.baseUrl())
        System.setProperty("lumingo.telemetry.url", telemetry.url())
        listDeviceFeatures()
        try {
            val activity: Activity = when (which) {
                "smoke" -> Robolectric.buildActivity(UiSmokeActivity::class.java).setup().get()
                "probe" -> Robolectric.buildActivity(ProbeActivity::class.java).setup().get()
                "remote" -> {
                    // The match is created on the coordinator first, with the same id and token
                    // that the intent carries.
                    coordinator.createMatch("m1", "join", "black", 10)
                    val intent = Intent(app, RemoteMatchActivity::class.java).putExtra("base_url", coordinator.baseUrl())
                        .putExtra("match_id", "m1").putExtra("join_token", "join").putExtra("auto_join", true)
                    Robolectric.buildActivity(RemoteMatchActivity::class.java, intent).setup().get()
                }
                else -> {
                    val intent = Intent(app, MainActivity::class.java)
                    System.getProperty("lumingo.photo")?.let { intent.putExtra(EXTRA_PHOTO_PATH, it) }
                    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also {
                        // The route is pushed only after a 500 ms settle, through reflection on
                        // the private model field.
                        if (route.isNotEmpty()) {
                            settle(500)
                            (MainActivity::class.java.getDeclaredField("model").apply { isAccessible = true }.get(it) as AppModel).push(route)
                        }
                    }
                }
            }
            // Defaults to 3000 ms; a value that is not a whole number makes toLong throw.
            settle(System.getProperty("lumingo.settle", "3000").toLong())
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // Named after the route, or after the start kind when there is none; for example, main
            // with no route writes target/screen-main.png relative to the working directory.
            val png = File("target/screen-${route.ifEmpty { which }}.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen: ${png.absolutePath}")
            println("texts: " + activity.texts().joinToString(" | "))
        } finally {
            listOf("lumingo.online.base", "lumingo.telemetry.url").forEach(System::clearProperty)
            online.stop(); telemetry.stop(); coordinator.stop()
        }
    }
}
