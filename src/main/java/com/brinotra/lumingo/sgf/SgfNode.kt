package com.brinotra.lumingo.sgf

/** Internal SGF tree node. */
internal class SgfNode {
    /**
     * Parallel to values, so keys[i] owns values[i]; add keeps keys unique, so a repeated key
     * appends to its list in order.
     */
    val keys = mutableListOf<String>()
    val values = mutableListOf<MutableList<String>>()

    fun add(key: String, value: String) {
        val index = keys.indexOf(key)
        if (index >= 0) {
            values[index].add(value)
        } else {
            keys.add(key)
            values.add(mutableListOf(value))
        }
    }

    fun first(key: String): String {
        // Returns the first value of the first matching key that has any values.
        for (i in keys.indices) {
            if (keys[i] == key && values[i].isNotEmpty()) return values[i][0]
        }
        // An absent key gives an empty string, never null.
        return ""
    }

    fun all(key: String): List<String> {
        val index = keys.indexOf(key)
        return if (index >= 0) values[index] else emptyList()
    }
}
