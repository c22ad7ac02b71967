package com.selrorel.tools;

import android.os.Environment;

public class Storage {
    /** The app's folder on external storage. */
    public static final String CSHARE_DIRECTORY = Environment.getExternalStorageDirectory().getPath() + "/MShare";
}
