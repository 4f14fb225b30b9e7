package com.dravanex.medical.log

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.zip.ZipInputStream

/**
 * 解压工具类
 */
object QNLogZipUtils {

    /**
     * Extracts every entry of the zip into destDir, folders included. An entry that would land
     * outside destDir is refused.
     */
    fun unzip(zipPath: String, destDir: String) {
        val dest = File(destDir).canonicalFile
        ZipInputStream(FileInputStream(zipPath)).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                val file = File(dest, entry.name).canonicalFile
                if (!file.path.startsWith(dest.path + File.separator)) {
                    throw IOException("zip entry outside the target: ${entry.name}")
                }
                if (entry.isDirectory) {
                    file.mkdirs()
                } else {
                    file.parentFile?.mkdirs()
                    file.outputStream().use { zip.copyTo(it) }
                }
                entry = zip.nextEntry
            }
        }
    }
}
