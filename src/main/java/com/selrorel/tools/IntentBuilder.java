package com.selrorel.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class IntentBuilder {

    /** Asks another app to show the file, by the type its extension gives. */
    public static void viewFile(Context context, String filePath) {
        String mime = MimeUtils.guessMimeTypeFromExtension(Utils.getExtension(filePath));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(filePath)), mime == null ? "*/*" : mime);
        context.startActivity(intent);
    }

    /** Starts the app of the package; nothing happens when it has no launcher activity. */
    public static void openApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            context.startActivity(intent);
        }
    }
}
