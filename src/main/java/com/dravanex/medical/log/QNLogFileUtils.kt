package com.dravanex.medical.log

import android.content.Context
import java.io.File

/**
 * 文件工具类
 */
object QNLogFileUtils {

    /**
     * Copies the asset into dirPath under its own name, creating the folder when it is missing.
     */
    fun copyAssetAndWrite(context: Context, assetName: String, dirPath: String) {
        val dir = File(dirPath)
        if (!dir.exists()) dir.mkdirs()
        context.assets.open(assetName).use { input ->
            File(dir, assetName).outputStream().use { input.copyTo(it) }
        }
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    fun deleteFile(file: File) {
        file.deleteRecursively()
    }
}
