/*
 * Keeps key/value strings in one text file, working on an in-memory copy of its non-empty lines.
 * init sets the path and loads; without it, reads see an empty store and writes return false. Each
 * write rewrites the whole file, and the copy changes only after that succeeds.
 */
package com.brinotra.lumingo.store

import java.io.File

/**
 * 文件存储:把任意字符串按 key 存到一个文本文件(`filesDir/LuminGo/notes.txt`),每行一条 `key<TAB>值`;
 * 值里的换行转成 `\n`、反斜杠转成 `\\`(各两个字符)保在一行。
 */
class NotesStore {
    private var path = ""
    private var lines: MutableList<String> = mutableListOf()
    private var loaded = false

    /** 指向、建目录、加载(再次 init 会按新 filesDir 重载)。 */
    fun init(filesDir: String) {
        val dir = File(filesDir, "LuminGo")
        if (!dir.isDirectory) dir.mkdirs()
        path = "$filesDir/LuminGo/$NOTES_FILE_NAME"
        load()
    }

    private fun load() {
        lines = mutableListOf()
        loaded = true
        if (path.isEmpty()) return
        val f = File(path)
        if (!f.isFile) return
        // An unreadable file loads as an empty store.
        val txt = try { f.readText() } catch (e: Exception) { return }
        for (line in txt.split("\n")) if (line.isNotEmpty()) lines.add(line)
    }

    /** 读某 key 的值(无则空串)。 */
    fun read(key: String): String {
        if (!loaded) load()
        for (line in lines) {
            val i = line.indexOf("\t")
            if (i > 0 && line.substring(0, i) == key) {
                // Unescapes in one left-to-right pass, so a stored \\n (from an original backslash
                // followed by n) becomes a backslash and n, not a newline.
                return Regex("""\\([\\n])""").replace(line.substring(i + 1)) { if (it.groupValues[1] == "n") "\n" else "\\" }
            }
        }
        return ""
    }

    /** 写某 key 的值(替换已有同 key 行,不追加);值空串→删该 key。返回是否写盘成功。 */
    fun write(key: String, text: String): Boolean {
        if (key.isEmpty()) return false
        if (!loaded) load()
        // Backslashes must be doubled before newlines are escaped, or the backslash of each new \n
        // would be doubled too.
        val enc = text.replace("\\", "\\\\").replace("\n", "\\n")
        var rewritten = mutableListOf<String>()
        for (line in lines) {
            val i = line.indexOf("\t")
            if (i > 0 && line.substring(0, i) == key) continue  // 替换已有
            rewritten.add(line)
        }
        if (enc.isNotEmpty()) rewritten.add(key + "\t" + enc)
        if (path.isEmpty()) return false
        try { File(path).writeText(rewritten.joinToString("\n")) } catch (e: Exception) { return false }
        lines = rewritten
        return true
    }
}
