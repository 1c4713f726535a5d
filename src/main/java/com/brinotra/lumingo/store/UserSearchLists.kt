/*
 * Holds the key choice, default seeds and name-list cleanup shared by the per-platform recent and
 * favorite search lists. The platform string picks between two key sets, and lists are stored
 * joined by a 0x1F control character.
 */
@file:JvmName("UserSearchStoreKt")

package com.brinotra.lumingo.store

private const val STORE_NAME = "user_search"
internal const val MAX_RECENT = 8

private const val FOX_RECENT_KEY = "FoxWeiqi.recentUsernames"
private const val FOX_FAVORITE_KEY = "FoxWeiqi.favoriteUsernames"
private const val TENCENT_RECENT_KEY = "TencentWeiqi.recentUsernames"
private const val TENCENT_FAVORITE_KEY = "TencentWeiqi.favoriteUsernames"

// 默认收藏种子。key 不存在时回种子但不落盘。
private val FOX_DEFAULT_FAVORITES = listOf("绝艺指导F", "王星昊", "柯洁", "katago")
private val TENCENT_DEFAULT_FAVORITES = listOf("唐韦星", "申真谞", "丁浩", "辜梓豪")

// 列表存储时的分隔符(0x1F 控制符)。
@JvmField
internal val SEPARATOR: String = '\u001f'.toString()

/**
 * Any platform other than foxwq, unknown ones included, uses the Tencent keys.
 */
internal fun recentKey(platform: String): String =
    if (platform == "foxwq") FOX_RECENT_KEY else TENCENT_RECENT_KEY
internal fun favoriteKey(platform: String): String =
    if (platform == "foxwq") FOX_FAVORITE_KEY else TENCENT_FAVORITE_KEY
/**
 * toList hands out a fresh copy, so callers cannot alter the seeds.
 */
internal fun defaultFavorites(platform: String): List<String> =
    if (platform == "foxwq") FOX_DEFAULT_FAVORITES.toList() else TENCENT_DEFAULT_FAVORITES.toList()

// 不区分大小写的昵称相等(收藏/去重/toggle 共用)。
internal fun sameName(left: String, right: String): Boolean = left.lowercase() == right.lowercase()

/** 列表级去重清洗:去空白、丢空串,不区分大小写去重留首现。 */
internal fun List<String>.normalizedNames(): List<String> {
    val out = mutableListOf<String>()
    for (raw in this) {
        val name = raw.trim()
        if (name.isEmpty()) continue
        // The case-insensitive check keeps the first spelling: [" Ke ", "ke", ""] gives ["Ke"].
        if (out.any { sameName(it, name) }) continue
        out.add(name)
    }
    return out
}
