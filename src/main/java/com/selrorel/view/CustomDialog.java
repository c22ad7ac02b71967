/*
 * Builder gathers a title, a message or a content view, and up to two buttons given as string
 * resource ids. create then inflates cshare_custom_dialog_layout into a new CustomDialog with the
 * Dialog style and fills it in. Any part left unset is hidden: a null message makes the message
 * view GONE, and a button text of 0 makes its button GONE. Each shown button forwards its click to
 * its listener with the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE. create returns the dialog
 * without showing it.
 */
package com.selrorel.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrorel.sharing.R;

/**
 * The app's confirm dialog: a title, a message or a content view, and up to two buttons.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String message;
        private View contentView;
        /**
         * Button texts are string resource ids; the default 0 means the button was never set, and
         * create hides it.
         */
        private int positiveButtonText;
        private int negativeButtonText;
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * The resource is resolved here with the builder's context, so both setMessage overloads
         * leave a String for create.
         */
        public Builder setMessage(int message) {
            this.message = context.getString(message);
            return this;
        }

        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }

        public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = text;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = text;
            this.negativeButtonClickListener = listener;
            return this;
        }

        public CustomDialog create() {
            final CustomDialog dialog = new CustomDialog(context, R.style.Dialog);
            // Inflated without a parent, so the root's own layout params are dropped; the params
            // passed to setContentView below make the dialog full width and as tall as its
            // content.
            View layout = LayoutInflater.from(context).inflate(R.layout.cshare_custom_dialog_layout, null);
            dialog.setContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ((TextView) layout.findViewById(R.id.title)).setText(title);
            setupButton(dialog, (Button) layout.findViewById(R.id.positiveButton), positiveButtonText,
                    positiveButtonClickListener, DialogInterface.BUTTON_POSITIVE);
            setupButton(dialog, (Button) layout.findViewById(R.id.negativeButton), negativeButtonText,
                    negativeButtonClickListener, DialogInterface.BUTTON_NEGATIVE);
            TextView messageView = (TextView) layout.findViewById(R.id.message);
            if (message != null) {
                messageView.setText(message);
            } else {
                messageView.setVisibility(View.GONE);
            }
            // A content view goes into the content layout alongside the message, so both show when
            // both are set.
            if (contentView != null) {
                LinearLayout content = (LinearLayout) layout.findViewById(R.id.content);
                content.addView(contentView, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            return dialog;
        }

        private void setupButton(final Dialog dialog, Button button, int text,
                                 final DialogInterface.OnClickListener listener, final int which) {
            if (text == 0) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(text);
            // The click only calls the listener, and nothing here dismisses the dialog. A button
            // set with a null listener still shows but does nothing.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                }
            });
        }
    }
}
