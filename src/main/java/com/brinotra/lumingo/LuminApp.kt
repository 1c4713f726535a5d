/*
 * Root Compose UI for the app, plus a trial-expiry check with its gate screen and the route names
 * used for navigation. LuminApp reads model.route on each composition and shows one screen for it,
 * handing each screen callbacks that call back into AppModel (push, back, goHome, openLibrary,
 * openRecord, openOnline). The route also decides the backdrop colour and which window insets pad
 * the content. A banner drawn over any screen shows model.engineProblem while it is non-empty, and
 * tapping it clears that text. One-shot paths held on the model (photoPath, loadPath) are emptied
 * once the target screen has taken them.
 */
package com.brinotra.lumingo

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.brinotra.lumingo.ui.AboutView
import com.brinotra.lumingo.ui.CARD_BACKGROUND
import com.brinotra.lumingo.ui.FONT_BODY
import com.brinotra.lumingo.ui.FONT_FOOTNOTE
import com.brinotra.lumingo.ui.FONT_TITLE2
import com.brinotra.lumingo.ui.GROUPED_BACKGROUND
import com.brinotra.lumingo.ui.HomeView
import com.brinotra.lumingo.ui.LibraryView
import com.brinotra.lumingo.ui.MatchWorkspace
import com.brinotra.lumingo.ui.OnlineSearchView
import com.brinotra.lumingo.ui.OpenSourceNoticesView
import com.brinotra.lumingo.ui.PhotoWorkspace
import com.brinotra.lumingo.ui.PlayWorkspace
import com.brinotra.lumingo.ui.PrivacyPolicyView
import com.brinotra.lumingo.ui.PuzzlesView
import com.brinotra.lumingo.ui.ReviewWorkspace
import com.brinotra.lumingo.ui.SECONDARY_LABEL
import com.brinotra.lumingo.ui.SettingsView
import com.brinotra.lumingo.ui.WHITE_TEXT
import java.util.Calendar

/** Translucent red behind the engine-problem banner. */
private val ENGINE_PROBLEM_BACKGROUND = Color(0xD6FF3B30)

/** True once the bundled trial has run out (from 1 June 2027, local time). */
internal fun trialExpired(): Boolean {
    // clear() resets every field, including hour, minute, second and millisecond, so the instant
    // is midnight local time at the start of the set day rather than that day at the current time
    // of day.
    val deathDate = Calendar.getInstance().apply { clear(); set(2027, Calendar.JUNE, 1) }
    // The comparison uses the device clock and is inclusive: at exactly that midnight millisecond
    // the trial already counts as expired.
    return System.currentTimeMillis() >= deathDate.timeInMillis
}

/** Expiry gate: a dark title and a hint over the grouped background. */
@Composable
internal fun TrialExpiredView() {
    // Padding by the union of safe-drawing and cutout insets keeps the centred text clear of
    // system bars and any display cutout.
    Column(
        Modifier.fillMaxSize().background(GROUPED_BACKGROUND)
            .windowInsetsPadding(WindowInsets.safeDrawing.union(WindowInsets.displayCutout)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("试用到期", color = Color(0xFF1C1C1E), fontSize = FONT_TITLE2, fontWeight = FontWeight.SemiBold)
        Text(
            "请去 download.example 下载最新版", modifier = Modifier.padding(top = 8.dp),
            color = SECONDARY_LABEL, fontSize = FONT_BODY,
        )
    }
}

/**
 * The route constants below are the exact strings LuminApp's when compares model.route against, so
 * each value must stay distinct.
 */
const val EXTRA_PHOTO_PATH = "photo_path"
const val ROUTE_HOME = "home"
const val ROUTE_REVIEW = "review"
const val ROUTE_PLAY = "play"
const val ROUTE_PUZZLES = "puzzles"
const val ROUTE_SETTINGS = "settings"
const val ROUTE_PHOTO = "photo"
const val ROUTE_ONLINE = "online"
const val ROUTE_LIBRARY = "library"
const val ROUTE_PRIVACY = "privacy"
const val ROUTE_NOTICES = "notices"
const val ROUTE_ABOUT = "about"
const val ROUTE_MATCH = "match"

/** Route-driven root screen; unknown routes fall back to the review workspace. */
@Composable
internal fun LuminApp(model: AppModel) {
    val context = LocalContext.current
    // Set only by PhotoWorkspace's callback, this flag keeps its last reported value after leaving
    // the photo route, but it is read only while the route is photo.
    var photoFullScreen by remember { mutableStateOf(false) }
    // Card-coloured backdrop for the puzzle list, the not-yet-started play screen
    // and the photo screen while it reports full screen.
    val cardBackground = model.route == ROUTE_PUZZLES ||
        (model.route == ROUTE_PLAY && !model.play.hasStarted) ||
        (model.route == ROUTE_PHOTO && photoFullScreen)
    // On the review route only the status bar and cutout are avoided, so the workspace can extend
    // under the navigation bar. Every other route uses the full safe-drawing insets.
    val insets = if (model.route == ROUTE_REVIEW) {
        WindowInsets.statusBars.union(WindowInsets.displayCutout)
    } else {
        WindowInsets.safeDrawing
    }
    // A Box stacks its children, so the engine banner composed after the screen is drawn on top of
    // it, at the top edge.
    Box(
        Modifier.fillMaxSize()
            .background(if (cardBackground) CARD_BACKGROUND else GROUPED_BACKGROUND)
            .windowInsetsPadding(insets),
    ) {
        // Matching is by exact string. ROUTE_REVIEW has no branch of its own and reaches the
        // fallback, which passes model.loadPath to the review workspace together with a callback
        // that empties it once loaded.
        when (model.route) {
            ROUTE_HOME -> HomeView(
                { model.push(ROUTE_REVIEW) },
                { model.openLibrary() },
                { model.push(ROUTE_PLAY) },
                { model.push(ROUTE_PUZZLES) },
                { model.push(ROUTE_SETTINGS) },
                { model.push(ROUTE_PHOTO) },
            )
            ROUTE_PHOTO -> {
                // The path is read into a local during composition, before the effect runs, so
                // PhotoWorkspace still gets it. For example, "a.jpg" is passed on, model.photoPath
                // becomes "", and the next visit gets "".
                val photoPath = model.photoPath
                // The path is consumed once; clear it so returning here starts fresh.
                LaunchedEffect(Unit) { model.photoPath = "" }
                // The last callback lets the photo screen report full-screen mode, which switches
                // the backdrop to the card colour.
                PhotoWorkspace(
                    model.photo,
                    model.store,
                    { model.back() },
                    { path -> model.openRecord(path) },
                    photoPath,
                    { photoFullScreen = it },
                )
            }
            // The library can push the photo route, open an online account search by platform and
            // username, or open a stored record by path.
            ROUTE_LIBRARY -> LibraryView(
                model.store,
                model.searchStore,
                { model.back() },
                { model.push(ROUTE_PHOTO) },
                { platform, username -> model.openOnline(platform, username) },
                { path -> model.openRecord(path) },
            )
            ROUTE_PUZZLES -> PuzzlesView(
                model.store,
                { model.back() },
                { path -> model.openRecord(path) },
            )
            // The probe entry starts ProbeActivity with an explicit intent from the composition's
            // context instead of pushing a route.
            ROUTE_SETTINGS -> SettingsView(
                model.engine,
                model.settings,
                { model.back() },
                { context.startActivity(Intent(context, ProbeActivity::class.java)) },
                { model.push(ROUTE_ABOUT) },
                { model.push(ROUTE_MATCH) },
            )
            ROUTE_ABOUT -> AboutView(
                { model.back() },
                { model.push(ROUTE_PRIVACY) },
                { model.push(ROUTE_NOTICES) },
            )
            ROUTE_PRIVACY -> PrivacyPolicyView({ model.back() })
            ROUTE_NOTICES -> OpenSourceNoticesView({ model.back() })
            // Whether play has started also affects the backdrop chosen above.
            ROUTE_PLAY -> PlayWorkspace(model.play, { model.back() })
            ROUTE_MATCH -> MatchWorkspace(model.match, { model.back() })
            ROUTE_ONLINE -> OnlineSearchView(
                model.online,
                { model.back() },
                { path -> model.openRecord(path) },
            )
            else -> ReviewWorkspace(
                model.review,
                model.engine,
                model.loadPath,
                { model.loadPath = "" },
                { _ -> model.openLibrary() },
                { model.push(ROUTE_SETTINGS) },
                { model.goHome() },
                true,
                { model.goHome() },
                Modifier.fillMaxWidth().fillMaxHeight(),
            )
        }
        // The banner stays up for as long as engineProblem holds any text, on every route.
        if (model.engineProblem.isNotEmpty()) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
                Row(
                    Modifier.fillMaxWidth()
                        .background(ENGINE_PROBLEM_BACKGROUND, RoundedCornerShape(12.dp))
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Weight 1f gives the message all width left after the dismiss label, and
                    // capping it at four lines with an ellipsis keeps a long error from pushing
                    // that label away.
                    Text(
                        model.engineProblem, modifier = Modifier.weight(1f),
                        color = WHITE_TEXT, fontSize = FONT_FOOTNOTE,
                        maxLines = 4, overflow = TextOverflow.Ellipsis,
                    )
                    // Tapping sets engineProblem to empty, so the check above fails and the banner
                    // is no longer composed.
                    Text(
                        "知道了", modifier = Modifier.clickable { model.engineProblem = "" },
                        color = WHITE_TEXT, fontSize = FONT_FOOTNOTE, fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }
}
