/*
 * Tests OnlineSearchSession against a local HTTP server from OnlineStandIn. The server's address
 * reaches the session through the lumingo.online.base system property. search() opens a platform,
 * runs a search and pumps the main looper until the busy flag clears; paging and opening a game
 * follow the same pattern. The tests cover paging, favourites, recents, saving a downloaded game
 * and loading it into ReviewSession, late replies being dropped, and error dialogs. Each test
 * clears the property and stops its server.
 */
package com.brinotra.lumingo

import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.brinotra.lumingo.engine.EngineQueue
import com.brinotra.lumingo.engine.EngineService
import com.brinotra.lumingo.online.OnlineGameSummary
import com.brinotra.lumingo.store.DeviceSettings
import com.brinotra.lumingo.store.GameStore
import com.brinotra.lumingo.store.KIND_SAVED
import com.brinotra.lumingo.store.NotesStore
import com.brinotra.lumingo.store.UserSearchStore
import com.brinotra.lumingo.stubs.OnlineStandIn
import com.brinotra.lumingo.ui.OnlineSearchSession
import com.brinotra.lumingo.ui.OnlineSearchView
import com.brinotra.lumingo.ui.ReviewSession
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class OnlineTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the system choose a free port. The property is set while fields initialise,
     * before the session below is built.
     */
    private val server = OnlineStandIn.start(0).also { System.setProperty("lumingo.online.base", it.baseUrl()) }
    private val store = GameStore().apply { init(context.filesDir) }
    private val searchStore = UserSearchStore().apply { init(context) }
    private val online = OnlineSearchSession(store, searchStore)

    @After
    fun stop() {
        System.clearProperty("lumingo.online.base")
        server.stop()
    }

    /** Runs the main looper until the session's request has answered. */
    private fun await(busy: () -> Boolean) {
        // Sleeps 10 ms between looper runs so replies from the server thread get posted. After 10
        // s it returns without failing and leaves the check to the assertions that follow.
        val deadline = System.currentTimeMillis() + 10000
        do {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        } while (busy() && System.currentTimeMillis() < deadline)
    }

    /** As AppModel.openOnline(platform, username). */
    private fun search(platform: String, username: String) {
        online.openPlatform(platform)
        online.runSearch(username)
        await { online.isSearching }
    }

    @Test
    fun searchesPagesOpensAndKeepsNamesOnBothPlatforms() {
        val notes = NotesStore().apply { init(context.filesDir.absolutePath) }
        val review = ReviewSession(EngineService(context, "assets/model.binpkg"), store, notes, DeviceSettings(context), EngineQueue())
        for ((platform, user) in listOf("txwq" to "星空棋友", "foxwq" to "foxking")) {
            search(platform, user)
            assertEquals("", online.message)
            // The first page holds 60 games and loadMore adds 5, for 65 distinct ids, with no
            // next-page code left.
            assertEquals(60, online.results.size)
            online.loadMore()
            await { online.isLoadingMore }
            assertEquals(65, online.results.map { it.id }.distinct().size)
            assertEquals("", online.nextLastCode)
            assertEquals(listOf(user), online.recents)

            online.toggleFavorite()
            assertTrue(online.isFavorite())
            assertTrue(user in searchStore.favoriteUsernames(platform))

            // Opening a game, as AppModel.openRecord hands the path to the review screen.
            val game = online.results[0]
            var opened = ""
            online.open(game) { path -> opened = path; review.loadRecord(path) }
            await { online.loadingId.isNotEmpty() }
            // Downloaded games are named "<platform>--…", which is why GameStore.list reports the
            // platform as their source.
            assertTrue(opened, File(opened).name.startsWith("$platform--"))
            assertEquals(platform, store.list(KIND_SAVED).single { it.path == opened }.source)
            assertEquals(game.blackPlayer, review.blackName)
            assertTrue(review.moves.isNotEmpty())

            online.clearRecents()
            assertEquals(emptyList<String>(), searchStore.recentUsernames(platform))
        }
    }

    @Test
    fun repliesToAnEarlierPlatformOrSearchAreDropped() {
        // Pumps the looper for a fixed 1.5 s, so any late reply has time to arrive and be handled.
        fun drain() { val until = System.currentTimeMillis() + 1500; await { System.currentTimeMillis() < until } }
        online.openPlatform("txwq")
        online.runSearch("星空棋友")
        online.openPlatform("foxwq") // switched while the search is under way
        drain()
        // The txwq reply arrives after the switch and is dropped: no results, and no recent name
        // is added under foxwq.
        assertTrue(online.results.isEmpty() && searchStore.recentUsernames("foxwq").isEmpty())

        search("foxwq", "foxking")
        online.loadMore()
        // The foxking page still loading must not be appended to the new search's results, nor
        // leave its next-page code behind.
        online.runSearch("nobody") // another user while the first one's next page is under way
        drain()
        assertEquals("未找到该野狐围棋用户。", online.message)
        assertTrue(online.results.isEmpty() && online.nextLastCode.isEmpty())
    }

    @Test
    fun unknownUsersAndServerErrorsShowTheDialog() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { OnlineSearchView(online, {}, {}) }
        // Each case gives a platform, a user the server answers with not-found or a 500 reply, and
        // the expected message.
        val cases = listOf(
            Triple("txwq", "nobody", "未找到该腾讯围棋用户。"),
            Triple("foxwq", "nobody", "未找到该野狐围棋用户。"),
            Triple("txwq", "listfail", "服务器返回 500"),
            Triple("foxwq", "error-500", "服务器返回 500"),
        )
        for ((platform, user, message) in cases) {
            search(platform, user)
            assertEquals(message, online.message)
            assertTrue(online.results.isEmpty() && online.recents.isEmpty())
            assertTrue(ShadowDialog.getLatestDialog().isShowing)
            // Clearing the message lets each case's message be checked on its own.
            online.message = ""
        }
        // A download that fails saves nothing.
        online.open(OnlineGameSummary().apply { id = "error-500" }) { }
        await { online.loadingId.isNotEmpty() }
        assertEquals("服务器返回 500", online.message)
        assertEquals(0, store.list(KIND_SAVED).size)
    }
}
