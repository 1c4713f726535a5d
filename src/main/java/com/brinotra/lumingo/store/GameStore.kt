/*
 * Stores SGF games as files in per-kind subdirectories under a root that init sets. Until init
 * runs, root is empty and every path starts at "/". Write methods return the file path, or "" on
 * failure. list parses every file to build summaries. Puzzle writes name the file by a content
 * identity, then delete other puzzle files with the same identity.
 */
package com.brinotra.lumingo.store

import com.brinotra.lumingo.sgf.SgfPosition
import com.brinotra.lumingo.sgf.parseSgf
import com.brinotra.lumingo.sgf.writePositionSgf
import java.io.File
import java.util.Locale

/**
 * SGF 文件存储——三个子目录（Saved / Puzzles / Drafts），位于应用
 * filesDir 下的 LuminGo/。同名覆盖；列表按修改时间新→旧排序。
 * I/O 失败返回空串或错误描述，不抛异常。
 */
class GameStore {
    private var root: String = ""  // 应用私有 filesDir/LuminGo

    fun init(filesDir: File) {
        // Every later path is built from this root, so init must run before any read or write.
        root = "${filesDir.absolutePath}/$ROOT"
        for (kind in arrayOf(KIND_SAVED, KIND_PUZZLE, KIND_DRAFT)) {
            ensure(dirOf(kind))
        }
    }

    fun dirOf(kind: String): String = "$root/$kind"

    /** 写入棋谱到 kind，返回文件路径。name 为空取默认（种类-时间戳）。同名直接覆盖。 */
    fun write(kind: String, position: SgfPosition, name: String): String {
        val dir = dirOf(kind)
        // Locale.US keeps the lowercasing of kind independent of the device language.
        val fileName = name.takeIf { it.isNotEmpty() } ?: "${kind.lowercase(Locale.US)}-${stampText(System.currentTimeMillis())}"
        val path = "$dir/$fileName$SUFFIX"
        // fold turns a successful write into the path and any thrown error into "".
        return runCatching { File(path).writeText(writePositionSgf(position)) }
            .fold({ path }, { "" })
    }

    /** 原样写入已有 SGF 文本 */
    fun writeRaw(kind: String, name: String, text: String): String {
        // Unlike write, name is used as given, with no default.
        val path = "${dirOf(kind)}/$name$SUFFIX"
        return runCatching { File(path).writeText(text) }.fold({ path }, { "" })
    }

    /**
     * 自由摆手保存：由对弈双方用户名 + 毫秒时间戳自动生成文件名，写入 Saved。
     * 若已存在同名文件则时间戳递增重试，避免覆盖已有对局。
     */
    fun writeNewFreePlay(position: SgfPosition): String {
        val base = System.currentTimeMillis()
        val dir = dirOf(KIND_SAVED)
        // Each retry adds one millisecond to the stamp passed to freePlayFilename. If base+0 is
        // taken, base+1 is tried next, for up to 10000 tries.
        for (i in 0 until 10000) {
            val candidate = freePlayFilename(position, base + i)
            if (!File("$dir/$candidate$SUFFIX").exists()) return write(KIND_SAVED, position, candidate)
        }
        // Reached only when all 10000 candidate names already exist.
        return ""
    }

    /** 按内容标识写入 Puzzles，成功后清理同一标识的其他题目文件。 */
    fun writePuzzle(position: SgfPosition): String {
        val id = puzzleIdentityFor(position)
        val written = write(KIND_PUZZLE, position, "puzzle-$id")
        // Clean-up runs only after a successful write, so a failed write never deletes existing
        // copies.
        if (written.isNotEmpty()) removeDuplicatePuzzles(id)
        return written
    }

    /** 删除内容标识与 keptId 相同的其他题目文件。 */
    private fun removeDuplicatePuzzles(keptId: String) {
        val directory = File(dirOf(KIND_PUZZLE))
        val keptFile = "puzzle-$keptId$SUFFIX"
        // list() returns null when the directory is missing or unreadable, and then nothing is
        // removed.
        directory.list()?.forEach { entry ->
            if (entry != keptFile && entry.endsWith(SUFFIX)) {
                val file = File(directory, entry)
                val loaded = load(file.absolutePath)
                // Files that fail to read or parse are left in place.
                if (loaded.error.isEmpty() && loaded.record.ok &&
                    puzzleIdentityFor(positionFromRecord(loaded.record)) == keptId
                ) {
                    file.delete()
                }
            }
        }
    }

    /** 删除指定路径。成功返回 ""；失败返回错误描述。 */
    fun remove(path: String): String = runCatching {
        // A false result from delete gives a message, and a thrown exception gives its message or
        // class name.
        if (File(path).delete()) "" else "delete failed: $path"
    }.getOrElse { it.message ?: it.javaClass.name }

    /**
     * Never throws. Both read and parse failures go into error, and the record stays at its
     * default when reading fails.
     */
    fun load(path: String): LoadResult {
        val result = LoadResult()
        try {
            val record = parseSgf(File(path).readText(Charsets.UTF_8))
            result.record = record
            if (!record.ok) result.error = record.error
        } catch (e: Throwable) {
            result.error = e.message ?: e.javaClass.name
        }
        return result
    }

    fun list(kind: String): List<GameSummary> {
        val out = ArrayList<GameSummary>()
        // A missing directory yields an empty list.
        val names = File(dirOf(kind)).list() ?: return out
        for (name in names) {
            if (!name.endsWith(SUFFIX)) continue
            val file = File(dirOf(kind), name)
            // For example, 12345 ms becomes 12 s through integer division.
            val stamp = file.lastModified() / 1000  // 秒
            // lastModified returns 0 for a missing file or an I/O error, so such entries are
            // skipped.
            if (stamp <= 0) continue
            val s = GameSummary()
            s.path = file.absolutePath
            s.name = name
            s.stamp = stamp
            s.source = sourceOf(name)
            // Every file is fully parsed on each listing.
            val loaded = load(s.path)
            // 解析失败时以文件名作标题，不带元数据
            if (loaded.error.isEmpty()) {
                s.title = titleOf(loaded.record, name)
                s.moveCount = loaded.record.moves.size
                s.metadata = metadataOf(loaded.record, s.moveCount, s.source)
            } else {
                s.title = name.replace(SUFFIX, "")
                s.metadata = ""
            }
            out.add(s)
        }
        // 按修改时间新在前，同秒按文件名倒序
        out.sortWith(compareByDescending<GameSummary> { it.stamp }.thenByDescending { it.name })
        return out
    }

    /**
     * mkdirs also creates missing parents, and its result is ignored.
     */
    private fun ensure(dir: String) { File(dir).mkdirs() }
}
