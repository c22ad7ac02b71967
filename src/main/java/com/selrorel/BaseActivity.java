/*
 * Gives screens whose layout includes the shared title bar two helpers: one reveals the back
 * button and makes it act like the system back key, the other shows a text title in place of the
 * title image.
 */
package com.selrorel;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrorel.sharing.R;

/**
 * An activity with the common title bar (cshare_common_title_layout) in its layout.
 */
public class BaseActivity extends FragmentActivity {

    protected void showBackButton() {
        // Calling this before setContentView, or in a layout without titleBackBtn, fails because
        // findViewById then returns null.
        View backButton = findViewById(R.id.titleBackBtn);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    protected void showTitle(String text) {
        TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
        ImageView titleImageView = (ImageView) findViewById(R.id.titleImageView);
        titleTextView.setVisibility(View.VISIBLE);
        // The image is removed from layout with GONE so that only the text title shows.
        titleImageView.setVisibility(View.GONE);
        titleTextView.setText(text);
    }
}
