/*
 * createLoadingDialog builds, without showing it, a Dialog with the loading_dialog style that
 * shows msg in its tip text. As it can't be cancelled, the back key and outside taps leave it
 * open, and the caller must dismiss it.
 */
package com.selrorel.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selrorel.sharing.R;

/**
 * A wait dialog with a message, which the user can't cancel.
 */
public class CustomProgressDialog {

    public static Dialog createLoadingDialog(Context context, String msg) {
        View view = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
        ((TextView) view.findViewById(R.id.tipTextView)).setText(msg);
        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
        loadingDialog.setCancelable(false);
        loadingDialog.setContentView(view);
        return loadingDialog;
    }
}
