/*
 * Shows short toasts from string resources; the three-argument form ignores its last argument and
 * acts like the two-argument one.
 */
package com.selrorel.tools;

import android.content.Context;
import android.widget.Toast;

public class UIUtil {

    public static void showMessage(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showMessage(Context context, int resId, Object unused) {
        showMessage(context, resId);
    }
}
