/*
 * Appends timestamped lines to one text file per calendar day in a directory on external storage,
 * and trims that directory to a fixed number of files. logAndWrite sends a message to Logcat at
 * error level, then passes it through onExternalLog to newOnlyWrite. newOnlyWrite is synchronized,
 * so concurrent callers use the shared day formatter one at a time. deleteFile runs separately: it
 * sorts the directory's entries by last-modified time and removes the oldest beyond maxFileSave.
 * It also writes its own progress lines into the current day's file.
 */
package com.dravanex.medical.log

import android.os.Environment
import android.util.Log

import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.Locale

object QNLogUtils {
    val TAG: String = QNLogUtils::class.java.simpleName
    val filePath = Environment.getExternalStorageDirectory().absolutePath + File.separator + "qnpBleSdk"
    /**
     * The file name is the formatted day, so every message from one calendar day lands in the same
     * file.
     */
    private val logFileNameFormat = SimpleDateFormat(QNLogConstant.FORMAT_SHORT, Locale.CHINA)
    private val FORMAT_LONG: String = "yyyy-MM-dd HH:mm:ss"
    private val LOG_FILE_SUFFIX = ".txt"

    /**
     * 保留的最大日志个数
     */
    fun maxFileSave(): Int {
        // deleteFile removes the oldest entries until this many remain.
        return 7
    }

    fun onExternalLog(message: String?) {
        newOnlyWrite(message)
    }

    /**
     * 写文件; synchronized, as the shared logFileNameFormat is not thread-safe
     */
    @Synchronized
    private fun newOnlyWrite(message: String?) {
        // A null message writes nothing and does not create the directory.
        if (message == null) return

        try {
            val date = Date()
            val fileName = logFileNameFormat.format(date)

            val file = File(filePath)
            if (!file.exists()) file.mkdirs()

            val newF = File(filePath, fileName + LOG_FILE_SUFFIX)

            // This formatter reads the same Date as the file name, so a line's timestamp always
            // falls on the day the file is named for.
            val format = SimpleDateFormat(FORMAT_LONG, Locale.CHINA)
            val nowTime = format.format(date)
            // Append mode keeps the earlier lines of the same day.
            // use closes the file even when write or flush throws.
            FileWriter(newF, true).use { nowFileWrite -> // 注意文件路径和读取路径
                nowFileWrite.write("$nowTime:$message\n")
                nowFileWrite.flush()
            }
        } catch (e: IOException) {
            // Write failures are only printed, and the caller never sees them.
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun logAndWrite(messages: String) {
        Log.e(TAG, messages)
        QNLogUtils.onExternalLog(messages)
    }

    fun deleteFile() {
        try {
            val file = File(filePath)
            if (file.exists() && file.isDirectory) {
                val files = file.listFiles()
                val itemSize = files.size
                // Nothing is removed until the entry count exceeds the limit.
                if (itemSize > maxFileSave()) {
                    // Keyed by file, so files with the same last-modified time all count.
                    val codes: MutableMap<File, Long> = HashMap()
                    val infoList: MutableList<File> = ArrayList()
                    for (item in files) {
                        try {
                            val lastModifyTime = item.lastModified()
                            // Each timestamp is also appended to today's log file.
                            QNLogUtils.newOnlyWrite("文件最后修改时间：$lastModifyTime")
                            codes[item] = lastModifyTime
                            infoList.add(item)
                        } catch (e: Exception) {
                            QNLogUtils.newOnlyWrite("文件最后修改时间时失败：$e")
                        }
                    }
                    //排序
                    Collections.sort(infoList, compareBy { codes[it] })
                    // 在删除多余的数据
                    val removeSize = itemSize - maxFileSave()
                    // With 9 entries and a limit of 7, removeSize is 2, so the entries at indices
                    // 0 and 1 (the two oldest) are deleted.
                    for (i in 0 until removeSize) {
                        val removeFile = infoList[i]
                        if (removeFile.exists()) {
                            removeFile.delete()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Failures while listing or deleting are written to the log file instead of being
            // thrown.
            QNLogUtils.newOnlyWrite("删除文件过程时失败异常：$e")
        }
    }
}
