/*
 * Entry screen of the phone clone, with a back button and two choices. Choosing the old phone
 * swaps OldPhoneFragment into content_fl inside this activity. Choosing the new phone opens
 * NewPhoneActivity as a separate screen.
 */
package com.selrorel.clone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.selrorel.sharing.R;

/**
 * Start of the phone clone: this phone either sends its data (old phone) or receives it (new
 * phone).
 */
public class CloneActivity extends FragmentActivity implements View.OnClickListener {

    public static void intentTo(Context context) {
        Intent intent = new Intent(context, CloneActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clone);
        // The activity itself is the click listener for all three buttons, and onClick tells them
        // apart by view id.
        findViewById(R.id.back_ib).setOnClickListener(this);
        findViewById(R.id.old_phone_btn).setOnClickListener(this);
        findViewById(R.id.new_phone_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_ib:
                // onBackPressed first pops a shown OldPhoneFragment, since it is on the back
                // stack, and finishes the activity only when nothing is stacked.
                onBackPressed();
                break;
            case R.id.old_phone_btn:
                // The category list covers the two buttons; back goes back to them.
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.content_fl, new OldPhoneFragment());
                ft.addToBackStack(null);
                // commit is asynchronous, so the fragment appears after the current message has
                // finished.
                ft.commit();
                break;
            case R.id.new_phone_btn:
                NewPhoneActivity.intentTo(this);
                break;
        }
    }
}
