/*
 * Fetches a player's recent game list and single game records from two remote services, chosen by
 * PLATFORM_TENCENT or PLATFORM_FOX, and saves downloaded records through GameStore. A list request
 * first resolves the username to a uid, then asks for the list. Every HTTP call goes through
 * fetch, which runs on the shared daemon pool and posts its (text, error) pair back to the main
 * looper. Replies are decoded, parsed as JSON objects and mapped into OnlineGamePage and
 * OnlineGameSummary values or a saved file path, with failures reported as a non-empty error
 * string.
 */
package com.brinotra.lumingo.online

import android.os.Handler
import android.os.Looper
import com.brinotra.lumingo.js.numberToString
import com.brinotra.lumingo.json.Json
import com.brinotra.lumingo.store.GameStore
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.concurrent.Executors

/**
 * Platform keys; they also prefix saved file names and choose the request shape in
 * fetchRecentGames and downloadGame.
 */
const val PLATFORM_TENCENT = "txwq"
const val PLATFORM_FOX = "foxwq"

/**
 * Size of a full list page: the PLATFORM_FOX list request sends it as fetchnum, and summariesOf
 * treats a list this long or longer as having a next page.
 */
private const val PAGE_SIZE = 60
private const val TENCENT_PROFILE =
    "https://h5.foxwq.com/getFechInfo/wxnseed/txwq_fetch_personal_info"
private const val TENCENT_LIST =
    "https://happyapp.huanle.qq.com/cgi-bin/CommonMobileCGI/TXWQFetchChessList"
private const val TENCENT_GAME =
    "https://happyapp.huanle.qq.com/cgi-bin/CommonMobileCGI/TXWQFetchChess"
private const val FOX_PROFILE =
    "https://newframe.foxwq.com/cgi/QueryUserInfoPanel"
private const val FOX_LIST =
    "https://h5.foxwq.com/yehuDiamond/chessbook_local/YHWQFetchChessList"
private const val FOX_GAME =
    "https://h5.foxwq.com/yehuDiamond/chessbook_local/YHWQFetchChess"
private val GB18030 = Charset.forName("GB18030")

/**
 * A cached pool gives concurrent requests their own threads, and daemon threads do not keep the
 * process alive for pending requests.
 */
private val networkExecutor = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, "lumingo-online").apply { isDaemon = true }
}

/**
 * Every fetch callback is posted here, so callers' completion code runs on the main thread.
 */
private val mainHandler = Handler(Looper.getMainLooper())

/**
 * Carries a non-2xx HTTP status out of the try block so fetch can word it apart from I/O failures.
 */
private class RemoteStatus(val code: Int) : Exception()

/**
 * Any value other than PLATFORM_FOX, unknown keys included, gets the second title.
 */
fun platformTitle(platform: String): String =
    if (platform == PLATFORM_FOX) "野狐围棋" else "腾讯围棋"

/**
 * This is the same set that JavaScript's encodeURIComponent leaves unescaped.
 */
private val URI_UNRESERVED =
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.!~*'()"
private val URI_HEX = "0123456789ABCDEF"

/** 设置了系统属性 lumingo.online.base 时，用它替换 url 的协议和主机，保留路径和查询串。 */
private fun endpoint(url: String): String {
    val base = System.getProperty("lumingo.online.base").orEmpty()
    // URL(url).file is the path plus query, so a base holding only scheme and host, with no
    // trailing slash, redirects each endpoint and keeps its query string.
    return if (base.isEmpty()) url else base + URL(url).file
}

/**
 * Unix time in whole seconds, sent as time_stamp and txwqsession.
 */
private fun seconds(): String = (System.currentTimeMillis() / 1000).toString()

/** 按 UTF-8 字节做百分号编码，URI_UNRESERVED 中的字符原样保留。 */
private fun percentEncoded(value: String): String {
    val output = StringBuilder()
    for (byte in value.toByteArray(Charsets.UTF_8)) {
        // Masking maps signed bytes to 0..255. Each byte is tested alone, so non-ASCII text is
        // always escaped: é becomes %C3%A9, and a space becomes %20.
        val code = byte.toInt() and 0xff
        val ch = code.toChar()
        if (ch in URI_UNRESERVED) {
            output.append(ch)
        } else {
            output.append('%')
                .append(URI_HEX[code shr 4])
                .append(URI_HEX[code and 0x0f])
        }
    }
    return output.toString()
}

/** 按顺序的 application/x-www-form-urlencoded；第一项是 key，第二项是 value。 */
private fun form(values: List<String>): String {
    val pairs = ArrayList<String>()
    var index = 0
    // The loop stops when fewer than two items remain, so an odd trailing key is dropped: [a, b,
    // c] gives a=b.
    while (index + 1 < values.size) {
        pairs += "${percentEncoded(values[index])}=${percentEncoded(values[index + 1])}"
        index += 2
    }
    return pairs.joinToString("&")
}

/** 把 JSON 值转成文本；其他类型返回空串。 */
private fun textOf(value: Any?): String = when (value) {
    null -> ""
    is String -> value
    is Boolean -> if (value) "true" else "false"
    is Double -> numberToString(value)
    else -> ""
}

/**
 * Any text that is not an integer, such as a missing key or the string "1.5", yields 0. Callers
 * test result against 0, so an absent result counts as success.
 */
private fun intOf(value: Any?): Int {
    val text = textOf(value)
    if (text.isEmpty()) return 0
    return text.toIntOrNull() ?: 0
}

/** 先按 UTF-8 解码，出现替换字符时改用 GB18030 解码。 */
private const val REPLACEMENT_CHAR = '\uFFFD'

/**
 * A U+FFFD in the UTF-8 decode marks invalid UTF-8 and triggers a GB18030 decode; if that throws,
 * the UTF-8 text is kept.
 */
private fun decode(bytes: ByteArray): String {
    val text = String(bytes, Charsets.UTF_8)
    if (text.indexOf(REPLACEMENT_CHAR) < 0) return text
    return try {
        String(bytes, GB18030)
    } catch (e: Exception) {
        text
    }
}

private fun readAll(input: InputStream): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(16384)
    while (true) {
        val count = input.read(buffer)
        if (count < 0) break
        output.write(buffer, 0, count)
    }
    return output.toByteArray()
}

/** body 为空时 GET，否则 POST；只有 HTTP 2xx 才回调数据，回调在主线程执行。 */
private fun fetch(url: String, body: String, onDone: (String, String) -> Unit) {
    // The whole request runs off the main thread, and each handled path ends in one post to
    // mainHandler: text with an empty error on success, or empty text with a message.
    networkExecutor.execute {
        var connection: HttpURLConnection
        try {
            connection = URL(endpoint(url)).openConnection() as HttpURLConnection
        } catch (e: Exception) {
            mainHandler.post { onDone("", "网络请求失败：${messageOf(e)}") }
            return@execute
        }
        var result: Pair<String, String>
        try {
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            connection.useCaches = false
            if (body.isEmpty()) {
                connection.requestMethod = "GET"
            } else {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty(
                    "Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
                // The body has to be written before responseCode is read, because reading the
                // status sends the request.
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // Throwing routes non-2xx statuses into the shared catch, so a 404 reports 服务器返回 404
            // and its body is never read.
            if (code !in 200..299) throw RemoteStatus(code)
            result = decode(readAll(connection.inputStream)) to ""
        } catch (e: Exception) {
            result = "" to (if (e is RemoteStatus) "服务器返回 ${e.code}"
                else "网络请求失败：${messageOf(e)}")
        } finally {
            // Runs on both success and failure, after the body has been read in full.
            connection.disconnect()
        }
        val final = result
        mainHandler.post { onDone(final.first, final.second) }
    }
}

/**
 * Falls back to the exception's class name when it has no message.
 */
private fun messageOf(error: Exception): String = error.message ?: error.javaClass.simpleName

@Suppress("UNCHECKED_CAST")
private fun parseObject(text: String): Map<String, Any?>? {
    return try {
        Json.parse(text) as? Map<String, Any?>
    } catch (e: Exception) {
        null
    }
}

/** 返回修剪后的 resultstr。 */
private fun remoteMessage(response: Map<String, Any?>): String =
    textOf(response["resultstr"]).trim()

@Suppress("UNCHECKED_CAST")
private fun summariesOf(
    platform: String,
    username: String,
    response: Map<String, Any?>,
    onDone: (OnlineGamePage, String) -> Unit
) {
    // A non-zero result means the server refused the request; its resultstr is shown when present,
    // otherwise a generic per-platform message.
    if (intOf(response["result"]) != 0) {
        val text = remoteMessage(response)
        onDone(OnlineGamePage(), if (text.isEmpty()) "${platformTitle(platform)}暂时无法提供棋谱列表。" else text)
        return
    }
    val items = response["chesslist"]
    if (items !is List<*>) {
        onDone(OnlineGamePage(), "没有找到最近棋谱。")
        return
    }
    val page = OnlineGamePage()
    for (item in items) {
        // Rows that are not objects or that lack a chessid are skipped silently.
        if (item !is Map<*, *>) continue
        @Suppress("UNCHECKED_CAST")
        val row = item as Map<String, Any?>
        val identifier = textOf(row["chessid"])
        if (identifier.isEmpty()) continue
        val summary = OnlineGameSummary()
        summary.id = identifier
        summary.username = username
        // Nicknames are read only for PLATFORM_FOX; otherwise the English name, then 黑方 or 白方,
        // fills in.
        val black = if (platform == PLATFORM_FOX) textOf(row["blacknick"]) else ""
        val white = if (platform == PLATFORM_FOX) textOf(row["whitenick"]) else ""
        val blackEnglish = textOf(row["blackenname"])
        val whiteEnglish = textOf(row["whiteenname"])
        summary.blackPlayer = if (black.isNotEmpty()) black
        else if (blackEnglish.isNotEmpty()) blackEnglish else "黑方"
        summary.whitePlayer = if (white.isNotEmpty()) white
        else if (whiteEnglish.isNotEmpty()) whiteEnglish else "白方"
        val startTime = textOf(row["starttime"])
        summary.startTime = if (startTime.isNotEmpty()) startTime else "未知时间"
        page.games.add(summary)
    }
    // A page left empty after filtering is reported as an error rather than as an empty result.
    if (page.games.isEmpty()) {
        onDone(OnlineGamePage(), "没有找到最近棋谱。")
        return
    }
    // 满页时用末项编号作为下一页的 lastCode。
    if (page.games.size >= PAGE_SIZE) page.nextLastCode = page.games[page.games.size - 1].id
    onDone(page, "")
}

/**
 * Resolves the uid by username with a GET whose query is the form string; unparseable JSON or a
 * missing uid becomes a not-found error.
 */
private fun tencentUid(username: String, onDone: (String, String) -> Unit) {
    val body = form(listOf(
        "srcuid", "0", "dstuid", "0", "dstuin", "0", "username", username,
        "accounttype", "0", "clienttype", "0"))
    fetch(TENCENT_PROFILE + "?" + body, "") { text, error ->
        if (error.isNotEmpty()) {
            onDone("", error)
            return@fetch
        }
        val response = parseObject(text)
        val uid = textOf(response?.get("uid"))
        if (response == null || uid.isEmpty()) {
            onDone("", "未找到该腾讯围棋用户。")
        } else {
            onDone(uid, "")
        }
    }
}

/**
 * Unlike tencentUid, it adds a time_stamp and prefers the server's resultstr as the error text.
 */
private fun foxUid(username: String, onDone: (String, String) -> Unit) {
    val body = form(listOf(
        "srcuid", "0", "dstuid", "0", "username", username, "time_stamp", seconds()))
    fetch(FOX_PROFILE + "?" + body, "") { text, error ->
        if (error.isNotEmpty()) {
            onDone("", error)
            return@fetch
        }
        val response = parseObject(text)
        val uid = textOf(response?.get("uid"))
        // uid 为空或为 0 都视为未找到用户。
        if (response == null || uid.isEmpty() || uid == "0") {
            val message = if (response == null) "" else remoteMessage(response)
            onDone("", if (message.isEmpty()) "未找到该野狐围棋用户。" else message)
            return@fetch
        }
        onDone(uid, "")
    }
}

/** 拉取最近棋谱。 */
fun fetchRecentGames(
    platform: String,
    username: String,
    lastCode: String,
    onDone: (OnlineGamePage, String) -> Unit
) {
    // Chains two requests, a uid lookup and then the list. lastCode is sent unchanged, so passing
    // a previous page's nextLastCode continues from that page.
    if (platform == PLATFORM_TENCENT) {
        tencentUid(username) { uid, error ->
            if (error.isNotEmpty()) {
                onDone(OnlineGamePage(), error)
                return@tencentUid
            }
            // The PLATFORM_TENCENT list is POSTed as a form body and sends no page size.
            val body = form(listOf(
                "type", "4", "lastCode", lastCode, "uid", uid, "RelationTag", "0",
                "txwqsession", seconds()))
            fetch(TENCENT_LIST, body) { text, fetchError ->
                if (fetchError.isNotEmpty()) {
                    onDone(OnlineGamePage(), fetchError)
                    return@fetch
                }
                val response = parseObject(text)
                if (response == null) {
                    onDone(OnlineGamePage(), "腾讯围棋返回的数据无法识别。")
                } else {
                    summariesOf(platform, username, response, onDone)
                }
            }
        }
        return
    }

    foxUid(username) { uid, error ->
        if (error.isNotEmpty()) {
            onDone(OnlineGamePage(), error)
            return@foxUid
        }
        // The PLATFORM_FOX list is a GET with the form as its query and asks for PAGE_SIZE
        // entries.
        val body = form(listOf(
            "type", "4", "fetchnum", PAGE_SIZE.toString(), "dstuid", uid,
            "username", username, "lastCode", lastCode))
        fetch(FOX_LIST + "?" + body, "") { text, fetchError ->
            if (fetchError.isNotEmpty()) {
                onDone(OnlineGamePage(), fetchError)
                return@fetch
            }
            val response = parseObject(text)
            if (response == null) {
                onDone(OnlineGamePage(), "野狐围棋返回的数据无法识别。")
            } else {
                summariesOf(platform, username, response, onDone)
            }
        }
    }
}

/** 生成安全的文件名基础。 */
private fun safeName(input: String): String {
    // Replaces each character from this set with '-' and keeps at most 48 characters: a/b:c
    // becomes a-b-c, and empty input becomes game.
    val unsafe = "/:\\?%*|\"<>\n"
    val builder = StringBuilder()
    for (ch in input) {
        if (builder.length >= 48) break
        builder.append(if (ch in unsafe) '-' else ch)
    }
    return if (builder.isEmpty()) "game" else builder.toString()
}

/**
 * Called from a fetch callback, so parsing, saving and validation all run on the main thread.
 */
private fun finishDownload(
    platform: String,
    store: GameStore,
    summary: OnlineGameSummary,
    text: String,
    error: String,
    onDone: (String, String) -> Unit
) {
    if (error.isNotEmpty()) {
        onDone("", error)
        return
    }
    val response = parseObject(text)
    // The record text comes from the chess field and is checked only after the null and result
    // tests.
    val sgf = if (response == null) "" else textOf(response["chess"])
    if (response == null) {
        onDone("", "${platformTitle(platform)}返回的数据无法识别。")
        return
    }
    if (intOf(response["result"]) != 0) {
        val message = remoteMessage(response)
        onDone("", if (message.isEmpty()) "下载的棋谱格式无效。" else message)
        return
    }
    if (sgf.isEmpty()) {
        onDone("", "下载的棋谱格式无效。")
        return
    }
    // The name is the platform key, "--", and the cleaned title and start time. An empty return
    // means the write failed.
    val saved = store.writeRaw(
        "Saved",
        "$platform--${safeName(summary.title() + "-" + summary.startTime)}",
        sgf)
    if (saved.isEmpty()) {
        onDone("", "保存失败")
        return
    }
    // Reloading the file checks that it parses. A file that fails to load or parse is removed, so
    // no broken record stays in Saved.
    val opened = store.load(saved)
    if (opened.error.isNotEmpty() || !opened.record.ok) {
        store.remove(saved)
        onDone("", "下载的棋谱格式无效。")
        return
    }
    onDone(saved, "")
}

/** 下载一盘对局到本地，成功回调保存后的文件路径。 */
fun downloadGame(
    platform: String,
    store: GameStore,
    summary: OnlineGameSummary,
    onDone: (String, String) -> Unit
) {
    // Both platforms share this completion, so the checks in finishDownload apply to either
    // source.
    val completion: (String, String) -> Unit = { text, error ->
        finishDownload(platform, store, summary, text, error, onDone)
    }
    if (platform == PLATFORM_TENCENT) {
        // PLATFORM_TENCENT POSTs chessid as the body, while the other path sends it as the query
        // of a GET.
        fetch(TENCENT_GAME, form(listOf("chessid", summary.id)), completion)
        return
    }
    fetch("$FOX_GAME?${form(listOf("chessid", summary.id))}", "", completion)
}
