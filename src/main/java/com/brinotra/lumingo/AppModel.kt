/*
 * Holds the app-wide services and sessions that the activity builds, and drives page navigation as
 * Compose state. route is an observable string, and backStack records the pages left behind. push
 * saves the current page before switching, back pops the last saved page or falls back to home,
 * and goHome clears the stack. Home-page actions put a pending path into state for the target page
 * to read, then push its route. engineProblem is filled in once engine startup finishes.
 */
package com.brinotra.lumingo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.brinotra.lumingo.engine.EngineQueue
import com.brinotra.lumingo.engine.EngineService
import com.brinotra.lumingo.photo.PhotoService
import com.brinotra.lumingo.store.DeviceSettings
import com.brinotra.lumingo.store.GameStore
import com.brinotra.lumingo.store.NotesStore
import com.brinotra.lumingo.store.UserSearchStore
import com.brinotra.lumingo.ui.MatchSession
import com.brinotra.lumingo.ui.OnlineSearchSession
import com.brinotra.lumingo.ui.PlaySession
import com.brinotra.lumingo.ui.ReviewSession

/** App 级单例：引擎 / 存储 / 设置 / 队列，以及全部会话。 */
internal class AppModel(
    val engine: EngineService,
    val store: GameStore,
    val notes: NotesStore,
    val settings: DeviceSettings,
    val queue: EngineQueue,
    val review: ReviewSession,
    val play: PlaySession,
    // 在线搜索会话。
    val online: OnlineSearchSession,
    // 拍照功能。
    val photo: PhotoService,
    // 用户搜索仓库。
    val searchStore: UserSearchStore,
    // 机机对弈会话。
    internal val match: MatchSession,
) {
    // 当前页面路由。路由为简单字符串；返回由 backStack 实现。
    var route by mutableStateOf(ROUTE_HOME)

    // 页面返回栈。
    private val backStack = mutableListOf<String>()

    /** 前进到 [next]，并把当前页压入返回栈。 */
    fun push(next: String) {
        // Pushing the page already shown does nothing, so repeated taps add no duplicates;
        // push(ROUTE_LIBRARY) twice from home leaves backStack as [HOME].
        if (next == route) return
        backStack.add(route)
        route = next
    }

    /** 返回上一页；栈空则回到首页。 */
    fun back() {
        // Pops the newest entry: with backStack [HOME, LIBRARY] on ONLINE, successive calls give
        // LIBRARY, HOME, then HOME again.
        route = if (backStack.isEmpty()) ROUTE_HOME else backStack.removeAt(backStack.lastIndex)
    }

    /** 回到首页并清空返回栈。 */
    fun goHome() {
        // Clearing first means a later back() from home stays on home.
        backStack.clear()
        route = ROUTE_HOME
    }

    // ---- 首页 → 各模式 跳转意图（目标页消费） ----
    var loadPath by mutableStateOf("")   // 复盘：待载入的棋谱
    var photoPath by mutableStateOf("")  // 拍照：待识别的图片

    fun openLibrary() = push(ROUTE_LIBRARY)

    /** 切入联网搜索页：预置目标平台，并可预填用户名搜索词。 */
    fun openOnline(platform: String, username: String = "") {
        // The platform is set before any search, so runSearch works against it. An empty username
        // skips the search.
        online.openPlatform(platform)
        if (username.isNotEmpty()) online.runSearch(username)
        push(ROUTE_ONLINE)
    }

    fun openRecord(path: String) {
        // The path is stored before the route changes, so the review page can read it as soon as
        // it becomes current.
        loadPath = path
        push(ROUTE_REVIEW)
    }

    /** 引擎未就绪时的状态说明；就绪时为空。 */
    var engineProblem by mutableStateOf("")
}
