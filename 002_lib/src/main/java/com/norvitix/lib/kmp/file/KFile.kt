package com.norvitix.lib.kmp.file

import java.io.File

/**
 * A file or folder by path. Two instances are equal when their paths are.
 */
class KFile(private val file: File) {

    fun exists(): Boolean = file.exists()

    /**
     * Null when this is not a folder or it cannot be read.
     */
    fun listFiles(): Array<KFile>? = file.listFiles()?.map { KFile(it) }?.toTypedArray()

    fun getName(): String = file.name

    fun delete(): Boolean = file.delete()

    fun length(): Long = file.length()

    fun getAbsolutePath(): String = file.absolutePath

    fun getParentPath(): String? = file.parent

    fun mkdirs(): Boolean = file.mkdirs()

    fun isDirectory(): Boolean = file.isDirectory

    fun createNewFile(): Boolean = file.createNewFile()

    fun renameTo(dest: KFile): Boolean = file.renameTo(dest.file)

    override fun equals(other: Any?): Boolean = other is KFile && other.file.path == file.path

    override fun hashCode(): Int = file.path.hashCode()

    override fun toString(): String = file.path
}

fun createFile(path: String): KFile = KFile(File(path))
