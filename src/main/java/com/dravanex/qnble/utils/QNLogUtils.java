package com.dravanex.qnble.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The library's log. log goes to logcat only; logAndWrite also appends the line, with its time, to
 * the day's file (yyyy-MM-dd.txt) in external storage's qnpBleSdk folder, as the app's logger does.
 */
public class QNLogUtils {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static synchronized void logAndWrite(String tag, String msg) {
        Log.i(tag, msg);
        Date date = new Date();
        File dir = new File(Environment.getExternalStorageDirectory(), "qnpBleSdk");
        dir.mkdirs();
        File file = new File(dir, new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date) + ".txt");
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(date) + ":" + tag + " " + msg + "\n");
        } catch (IOException e) {
            Log.e(tag, "log file not written", e);
        }
    }
}
