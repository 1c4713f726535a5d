/*
 * Holds Compose state for finding a user's recent games on an online platform, paging through
 * further results, keeping per-platform favorite and recent usernames in UserSearchStore, and
 * downloading a chosen game into GameStore. Searches and platform switches bump a shared request
 * counter, and fetch callbacks carrying an older number are dropped. Callers pick a platform with
 * openPlatform, then search, then loadMore or open. The first fetch passes an empty cursor, and
 * each reply supplies the cursor for the next page.
 */
package com.brinotra.lumingo.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.brinotra.lumingo.online.OnlineGameSummary
import com.brinotra.lumingo.online.downloadGame
import com.brinotra.lumingo.online.fetchRecentGames
import com.brinotra.lumingo.store.GameStore
import com.brinotra.lumingo.store.UserSearchStore

class OnlineSearchSession(private val store: GameStore, private val searchStore: UserSearchStore) {
    var platform by mutableStateOf("txwq")
    var username by mutableStateOf("")
    var results by mutableStateOf<List<OnlineGameSummary>>(emptyList())
    var isSearching by mutableStateOf(false)
    var isLoadingMore by mutableStateOf(false)
    var loadingId by mutableStateOf("")
    var message by mutableStateOf("")
    var searchedUsername by mutableStateOf("")
    var nextLastCode by mutableStateOf("")
    var favorites by mutableStateOf(emptyList<String>())
    var recents by mutableStateOf(emptyList<String>())
    /** Counts searches and platform switches; a reply to a request made before the latest one is dropped. */
    private var request = 0

    /**
     * Bumping request discards replies still pending for the old platform, and resetting
     * isSearching lets a new search start at once.
     */
    fun openPlatform(value: String) { request++; platform = value; favorites = searchStore.favoriteUsernames(value); recents = searchStore.recentUsernames(value); username = ""; results = emptyList(); searchedUsername = ""; nextLastCode = ""; message = ""; isSearching = false; isLoadingMore = false; loadingId = "" }
    fun search() = runSearch(username.trim())
    fun runSearch(value: String) {
        // Blank names are ignored, and a search made while one is running is refused, not queued.
        if (value.isEmpty() || isSearching) return
        // Clearing nextLastCode first stops loadMore from paging the previous user's games, and a
        // load-more still under way for that user is dropped when it answers.
        username = value; isSearching = true; isLoadingMore = false; message = ""; results = emptyList(); nextLastCode = ""
        // If request was 3, this search owns 4, and a later openPlatform that makes it 5 drops
        // this reply.
        val mine = ++request
        fetchRecentGames(platform, value, "") { page, error ->
            if (mine != request) return@fetchRecentGames
            isSearching = false
            // Only a successful fetch updates searchedUsername and records the name as recent.
            if (error.isNotEmpty()) message = error else { results = page.games; nextLastCode = page.nextLastCode; searchedUsername = value; recents = searchStore.recordRecent(platform, value) }
        }
    }
    fun toggleFavorite() {
        if (searchedUsername.isEmpty()) return
        favorites = searchStore.toggleFavorite(platform, searchedUsername)
    }
    /**
     * The match ignores case, so a stored "ana" counts as a favorite for "Ana".
     */
    fun isFavorite() = favorites.any { it.lowercase() == searchedUsername.lowercase() }
    fun clearRecents() { searchStore.clearRecent(platform); recents = emptyList() }
    fun loadMore() {
        if (isLoadingMore || nextLastCode.isEmpty()) return
        isLoadingMore = true; message = ""
        // Sharing the search's number, not bumping it, means a newer search or platform switch
        // discards this page.
        val mine = request
        fetchRecentGames(platform, searchedUsername, nextLastCode) { page, error ->
            if (mine != request) return@fetchRecentGames
            isLoadingMore = false
            // Games whose id is already listed are filtered out before appending, and an empty new
            // cursor stops further paging.
            if (error.isNotEmpty()) message = error
            else { val ids = results.map { it.id }; results = results + page.games.filter { it.id !in ids }; nextLastCode = page.nextLastCode }
        }
    }
    fun open(summary: OnlineGameSummary, onLoaded: (String) -> Unit) {
        if (loadingId.isNotEmpty()) return
        loadingId = summary.id; message = ""
        // This reply is not checked against request, so it clears loadingId even after a platform
        // switch.
        downloadGame(platform, store, summary) { path, error -> loadingId = ""; if (error.isNotEmpty()) message = error else onLoaded(path) }
    }
}
