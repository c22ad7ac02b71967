/*
 * Holds app-wide constants: a log tag and debug switches, service endpoints, folder paths under
 * external storage, file names, network ports, default addresses, preference keys and timeouts.
 */
package com.selrorel.tools;

import android.graphics.Color;
import android.os.Environment;

public class Constant {
    public static final String TAG = "MShare";

    /**
     * DebugUtils copies this into its file-logging switch, and CrashHandler writes it into each
     * crash report's debug line.
     */
    public static final boolean debug = true;

    public static final boolean NEEDLOG = true;

    public static final String C_SHARE = "MShare_";

    /**
     * Neither final nor assigned here, so it stays null until some other code sets it.
     */
    public static String APPFOLDER;

    public static final String UPDATE_URL = "http://service.example/android/clientUpdate.htm";
    public static final String UPLOAD_URL = "http://service.example/android/resourceRecord.htm";
    public static final String FEEDBACK_URL = "http://service.example/android/userFeedback.htm";
    /**
     * These paths are built once, when the class is first loaded, from the external storage
     * directory at that moment.
     */
    public static final String BASE_PATH = Environment
            .getExternalStorageDirectory().getPath() + "/MShare/";
    /**
     * 30 * 1000 milliseconds is 30 seconds. Unlike most fields here, this one is not final.
     */
    public static int REQUEST_DATA_TIMEOUT = 30 * 1000;
    public static final String SCREENSHOT_PATH = Environment
            .getExternalStorageDirectory().getPath() + "/MShare/screenshot/";
    public static final String CLONE_BASE_PATH = Environment
            .getExternalStorageDirectory().getPath() + "/MShare/clone/";

    public static final String NAME_FILE_TEMPLATE = "file.template";
    public static final String NAME_CLASSIFY_TEMPLATE = "classify.template";

    public static final int DEFAULT_PICTURE_BMP = 20;

    public static final String CLONE_CONTACT_FILENAME = "contact.txt";
    public static final String CLONE_SMS_FILENAME = "sms.txt";

    /**
     * 10000 milliseconds is ten seconds.
     */
    public static final long SCAN_DELAY_MILLIS = 10000;
    public static final String DEFAULT_UNKOWN_IP = "0.0.0.0";
    public static final String F_CACHE_ROOTPATH = "/MShare/cache/";
    public static final String DEFAULTIP = "192.168.43.1";
    public static final int SHARE_SERVER_PORT = 12301;
    public static final int FILE_SERVER_PORT = 12302;
    public static final int DEFAULT_MICRO_SERVER_PORT = 3999;
    public static final String SEND_FILE = "send_file";
    public static final String SEND_TIME = "send_time";
    public static final String SEND_SIZE = "send_size";
    public static final String SEND_UNIT = "send_unit";
    public static final String RECEIVE_NUM = "receive_num";
    public final static int COLUMN_PATH = 1;

    public static final int QRCOLOR = Color.BLACK;
    public static final String PREFS_NAME = "cshare_prefs";
    public static final String UNAME = "uname";
    public static final String UHEAD = "uhead";
    public static final int HTTP_SHARE_PROT = 1234;

    // millis
    public static final int WIFI_SEND_RETRY_TIME = 1000 * 20;
}
