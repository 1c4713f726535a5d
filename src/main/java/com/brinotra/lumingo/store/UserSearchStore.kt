/*
 * Reads and updates per-platform recent searches and favorite usernames in SharedPreferences, one
 * separator-joined string per list. init binds the preferences once; before it, reads give empty
 * lists or the seeds and writes do nothing. Each mutating call returns the cleaned list.
 */
package com.brinotra.lumingo.store

import android.content.Context
import android.content.SharedPreferences

/**
 * 用户查询数据:最近查询 + 收藏昵称,按平台(foxwq/其他)各存一份,存在独立 SharedPreferences 文件
 * `user_search`,列表以 0x1F 分隔拼接。
 */
class UserSearchStore {
    private var prefs: SharedPreferences? = null

    /** 幂等绑到 `user_search` 文件。 */
    fun init(context: Context) {
        if (prefs != null) return
        prefs = context.getSharedPreferences("user_search", Context.MODE_PRIVATE)
    }

    private fun readNames(key: String): List<String> {
        // A missing key gives an empty list; a stored empty string splits to one empty entry that
        // normalization drops.
        val raw = prefs?.getString(key, null) ?: return emptyList()
        return raw.split(SEPARATOR).normalizedNames()
    }

    private fun writeNames(key: String, names: List<String>) {
        prefs?.edit()
            ?.putString(key, names.normalizedNames().joinToString(SEPARATOR))
            ?.commit()
    }

    /** 最近查询。 */
    fun recentUsernames(platform: String): List<String> = readNames(recentKey(platform))

    /** 收藏;key 不存在(或未 init)时回默认种子,不落盘。 */
    fun favoriteUsernames(platform: String): List<String> {
        val p = prefs ?: return defaultFavorites(platform)
        val key = favoriteKey(platform)
        // Only an absent key falls back to the seeds, so once favorites are saved, even as an
        // empty list, the seeds never return.
        if (!p.contains(key)) return defaultFavorites(platform)  // 首启:回种子,不落盘
        return readNames(key)
    }

    fun isFavorite(platform: String, username: String): Boolean =
        favoriteUsernames(platform).any { sameName(it, username) }

    /** 记一次查询到最近(去重顶前、截 8);返回新列表。 */
    fun recordRecent(platform: String, username: String): List<String> {
        val recent = listOf(username) +
            recentUsernames(platform).filterNot { sameName(it, username) }
        // The new name goes first and its old case-insensitive copies drop out: recent [a, B] plus
        // b gives [b, a], then capped at eight.
        val capped = recent.take(MAX_RECENT)
        writeNames(recentKey(platform), capped)
        return capped.normalizedNames()
    }

    /** 清空最近查询。 */
    fun clearRecent(platform: String) = writeNames(recentKey(platform), emptyList())

    /** 切换收藏(移除则删/否则加在末尾);返回新列表。 */
    fun toggleFavorite(platform: String, username: String): List<String> {
        val existing = favoriteUsernames(platform)
        var favorites = existing.filterNot { sameName(it, username) }
        // Unchanged size means nothing matched, so the name is added; the first toggle writes the
        // seeds plus or minus that name to disk.
        if (favorites.size == existing.size) favorites = favorites + username  // 没删掉 → 收藏它
        writeNames(favoriteKey(platform), favorites)
        return favorites.normalizedNames()
    }
}
