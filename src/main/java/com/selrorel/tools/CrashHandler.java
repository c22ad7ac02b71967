/*
 * Writes crash reports to text files. A lazily created single instance serves as the
 * uncaught-exception handler. outputCrashLog builds a timestamped file under the crash folder with
 * app and build details read from system properties. The file then gets the exception's localized
 * message and the stack trace of the exception and of each of its causes. The static fields mIMei
 * and mAppFlags are shared by every caller and feed the report.
 */
package com.selrorel.tools;

import android.content.Context;

import com.selrorel.MShareApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 捕获全局异常。
 */
public class CrashHandler implements java.lang.Thread.UncaughtExceptionHandler {

    private static boolean mRegisted = false;

    // CrashHandler实例
    private static CrashHandler mInstance;

    // 程序的Context对象
    private Context mCt;

    /**
     * Written into the report's imei line, and printed as null if never set.
     */
    private static String mIMei;

    private static String mVersion;

    /**
     * Written into the report's appflags line; starts at 0.
     */
    private static int mAppFlags = 0;

    /**
     * 获取CrashHandler实例
     *
     * @return CrashHandler
     */
    public static synchronized CrashHandler getInstance() {
        // getInstance is synchronized, so two threads cannot both see null here and create two
        // instances.
        if (mInstance == null) {
            mInstance = new CrashHandler();
        }
        return mInstance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
    }

    /**
     * 将当前手机信息保存到文件。
     *
     * @param ex   捕获程序发生异常时的异常信息。
     * @param ctxt App的Context对象。
     */
    public void outputCrashLog(Context ctxt, Throwable ex) {
        // All the steps run inside one try. Any exception, such as an IOException or a null ex
        // reaching getLocalizedMessage, is swallowed. The method therefore never throws, but it
        // may leave a partly written file.
        try {
            // The yyyyMMdd_HHmmss pattern keeps names sortable; a report at 9:30:05 ends its time
            // part in 093005. Two reports in the same second get the same file name.
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String s = df.format(new Date());
            // mkdirs makes the whole path, MShare folder included.
            String dirPath = Storage.CSHARE_DIRECTORY + File.separator + "crash/";

            File f = new File(dirPath);
            if (f != null) {
                // The result of mkdirs is not checked; if the folder can't be made, the FileWriter
                // below throws, and the catch handles it.
                if (!f.exists()) {
                    f.mkdirs();
                }
            }
            f = new File(dirPath + "crash_" + s + ".txt");

            if (f != null) {
                // FileWriter(File) truncates any existing file of that name before writing.
                FileWriter fw = new FileWriter(f);
                if (fw != null) {
                    fw.write("-----infromation----\n");

                    // Each device field is read through SysProp.get, with unknown as the default
                    // argument.
                    fw.write(
                            "pkg_name=com.selrorel"
                                    + "\nversion=" + MShareApplication.sVersionName
                                    + "\nbuildversion=" + MShareApplication.sBuildVersion
                                    + "\ntimestamp=" + s
                                    + "\nappflags=" + String.valueOf(mAppFlags)
                                    + "\ndebug=" + String.valueOf(Constant.debug)
                                    + "\nimei=" + mIMei
                                    + "\nboard=" + SysProp.get("ro.product.board", "unknown")
                                    + "\nbootloader=" + SysProp.get("ro.bootloader", "unknown")
                                    + "\nbrand=" + SysProp.get("ro.product.brand", "unknown")
                                    + "\ncpu_abi=" + SysProp.get("ro.product.cpu.abi", "unknown")
                                    + "\ncpu_abi2=" + SysProp.get("ro.product.cpu.abi2", "unknown")
                                    + "\ndevice=" + SysProp.get("ro.product.device", "unknown")
                                    + "\ndisplay=" + SysProp.get("ro.build.display.id", "unknown")
                                    + "\nfingerprint=" + SysProp.get("ro.build.fingerprint", "unknown")
                                    + "\nhardware=" + SysProp.get("ro.hardware", "unknown")
                                    + "\nhost=" + SysProp.get("ro.build.host", "unknown")
                                    + "\nid=" + SysProp.get("ro.build.id", "unknown")
                                    + "\nmanufacturer=" + SysProp.get("ro.product.manufacturer", "unknown")
                                    + "\nmodel=" + SysProp.get("ro.product.model", "unknown")
                                    + "\nproduct=" + SysProp.get("ro.product.name", "unknown")
                                    + "\nradio=" + SysProp.get("gsm.version.baseband", "unknown")
                                    + "\ntags=" + SysProp.get("ro.build.tags", "unknown")
                                    + "\ntype=" + SysProp.get("ro.build.type", "unknown")
                                    + "\nuser=" + SysProp.get("ro.build.user", "unknown")
                                    + "\ncodename=" + SysProp.get("ro.build.version.codename", "unknown")
                                    + "\nincremental=" + SysProp.get("ro.build.version.incremental", "unknown")
                                    + "\nrelease=" + SysProp.get("ro.build.version.release", "unknown")
                                    + "\nsdk=" + SysProp.get("ro.build.version.sdk", "unknown")
                    );

                    fw.write("\n\n----exception localized message----\n");
                    // Reuses s, so the timestamp string is no longer held after this point.
                    s = ex.getLocalizedMessage();
                    // A throwable can carry a null message; the section is then left empty.
                    if (s != null) {
                        fw.write(s);
                    }
                    fw.write("\n\n----exception stack trace----\n");
                    // Wraps fw so that printStackTrace writes into the same file, after the header
                    // text.
                    PrintWriter pw = new PrintWriter(fw);
                    if (pw != null) {
                        Throwable c = ex;
                        // Walks the cause chain. printStackTrace already prints Caused by
                        // sections, so each cause also appears again as its own full trace after
                        // the one that includes it.
                        while (c != null) {
                            c.printStackTrace(pw);
                            c = c.getCause();
                        }
                        if (pw != null) {
                            // Closing the PrintWriter also closes fw, so the later fw.close() has
                            // no further effect.
                            pw.close();
                        }
                    }
                    if (fw != null) {
                        fw.close();
                    }
                }
            }
        } catch (Exception ee) {

        }
    }
}
