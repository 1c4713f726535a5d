/*
 * Parses JSON text with org.json, then recursively converts nested objects and arrays into plain
 * maps and lists.
 */
package com.brinotra.lumingo.json

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** JSON 文本 → Kotlin 值：对象为 Map<String, Any?>，数组为 List，数字为 Double，null 为 null。 */
object Json {
    fun parse(text: String): Any? = plain(JSONTokener(text).nextValue())

    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.opt(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.opt(it)) }
        is Number -> value.toDouble()
        // Matched by equality, so the org.json null sentinel becomes Kotlin null at any depth.
        JSONObject.NULL -> null
        else -> value
    }
}
