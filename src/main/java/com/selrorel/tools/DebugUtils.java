/*
 * Mirrors android Log calls into an appended debug_.txt file in the crash folder while
 * Constant.debug is on. startDebug opens the shared writer. Each of v, d, i, w and e appends a
 * timestamped line before passing the message to Log, and finishDebug closes the writer. Calls
 * made before startDebug, or after it failed to open the file, go only to Log because append skips
 * a null writer. After finishDebug, appends hit a closed writer, and the IOException is printed
 * and dropped.
 */
package com.selrorel.tools;

import android.os.Environment;
import android.util.Log;

import com.selrorel.MShareApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DebugUtils {

    /**
     * Shared by all threads; append is synchronized so that lines from different threads don't
     * interleave.
     */
    private static FileWriter sFileWriter;

    //write log to file in memory card
    private static final boolean IS_WRITE_FILE = Constant.debug;

    /**
     * Gives the leading stamp of every line and the session start time.
     */
    private static final SimpleDateFormat sSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");

    public static void startDebug() {
        if (IS_WRITE_FILE) {
            // Opens a writer only when external storage is mounted; otherwise logging stays
            // Log-only.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String dirPath = Storage.CSHARE_DIRECTORY + File.separator + "crash/";

                File f = new File(dirPath);
                if (f != null) {
                    if (!f.exists()) {
                        f.mkdir();
                    }
                }
                f = new File(dirPath + "debug_.txt");
                try {
                    // true opens the file in append mode, so each session's lines follow those of
                    // earlier sessions.
                    sFileWriter = new FileWriter(f, true);
                    // A separator line and then the build version with the start time mark the
                    // beginning of a new session.
                    append("-------------", "---------------------------------------");
                    append(MShareApplication.sBuildVersion, sSimpleDateFormat.format(new Date()));
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    private static synchronized void append(String tag, String msg) {
        if (IS_WRITE_FILE) {
            if (sFileWriter != null) {
                try {
                    sFileWriter.append(sSimpleDateFormat.format(new Date()));
                    sFileWriter.append(" ");
                    sFileWriter.append(tag);
                    sFileWriter.append(" ");
                    sFileWriter.append(msg);
                    sFileWriter.append("\r\n");
                    // Flushing after every line keeps everything logged so far in the file even if
                    // the process dies.
                    sFileWriter.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void finishDebug() {
        if (IS_WRITE_FILE) {
            if (sFileWriter != null) {
                try {
                    sFileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each wrapper logs to the file first and then returns the result of the matching Log call.
     */
    public static int v(String tag, String msg) {
        append(tag, msg);
        return Log.v(tag, msg);
    }

    public static int d(String tag, String msg) {
        append(tag, msg);
        return Log.d(tag, msg);
    }

    public static int i(String tag, String msg) {
        append(tag, msg);
        return Log.i(tag, msg);
    }

    public static int w(String tag, String msg) {
        append(tag, msg);
        return Log.w(tag, msg);
    }

    public static int e(String tag, String msg) {
        append(tag, msg);
        return Log.e(tag, msg);
    }
}
