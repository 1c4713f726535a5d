@file:JvmName("NotesStoreKt")

package com.brinotra.lumingo.store

/** 本应用笔记文件名(位于 filesDir/LuminGo/)。 */
const val NOTES_FILE_NAME = "notes.txt"

/** 行内 key 与值的分隔符。 */
private const val NOTES_SEPARATOR = "\t"
