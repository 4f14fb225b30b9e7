/*
 * Tests three helpers: QNLogUtils writing and pruning log files, LanguageUtils mapping the system
 * locale to a language code, and DataDecoderUtils converting between JSON and DeviceBean.
 */
package com.dravanex.medical

import android.os.LocaleList
import com.dravanex.medical.log.QNLogUtils
import com.dravanex.medical.utils.DataDecoderUtils
import com.dravanex.medical.utils.LanguageUtils
import com.dravanex.qnble.bean.DeviceBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class UtilitiesTest {

    @Test
    fun logGoesToTodaysFileAndOnlyTheNewestSevenFilesStay() {
        QNLogUtils.logAndWrite("hello")
        val dir = File(QNLogUtils.filePath)
        // The first write leaves a single file in the log directory, and its text ends with a
        // colon and the message.
        assertTrue(dir.listFiles()!!.single().readText().endsWith(":hello\n"))
        // Nine files dated 1 to 9 seconds after the epoch plus today's file make ten; keeping the
        // newest seven leaves today's and old4 to old9, so old3 is gone.
        for (day in 1..9) File(dir, "old$day.txt").apply { writeText("x") }.setLastModified(day * 1000L)
        QNLogUtils.deleteFile()
        assertEquals(7, dir.listFiles()!!.size)
        assertTrue(File(dir, "old9.txt").exists() && !File(dir, "old3.txt").exists())
    }

    @Test
    fun languageIsEnglishOrChinese() {
        LocaleList.setDefault(LocaleList(Locale.UK))
        assertEquals("en", LanguageUtils.fetchSystemLocale())
        // A non-English locale, France here, gives zh-CN.
        LocaleList.setDefault(LocaleList(Locale.FRANCE))
        assertEquals("zh-CN", LanguageUtils.fetchSystemLocale())
    }

    @Test
    fun jsonToBeanAndBack() {
        val bean = DataDecoderUtils.jsonToBean("""{"deviceId":"A","rssi":-3}""", DeviceBean::class.java)
        assertEquals(-3, bean.rssi)
        // toJson puts a space after the colon, so the expected text includes it.
        assertTrue(DataDecoderUtils.toJson(bean).contains("\"deviceId\": \"A\""))
    }
}
