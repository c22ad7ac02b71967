/*
 * Hosts a data transfer screen. It shows a NewPhoneFragment in its fragment container, owns a
 * WifiScanner that the fragment can fetch through getWifiScanner, and holds a screen wake lock
 * while it is in the foreground. The scanner's receiver is registered in onStart and unregistered
 * in onDestroy, and the fragment's transfer is closed on destroy. Back presses check the
 * fragment's progress before the activity is allowed to close.
 */
package com.selrorel.clone;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.selrorel.analysis.umeng.UMengAnalysisUtil;
import com.selrorel.core.wifi.WifiScanner;
import com.selrorel.sharing.R;
import com.selrorel.view.CustomDialog;

public class NewPhoneActivity extends FragmentActivity {
    private static final String TAG = "WIFIReceiveActivity";
    private WifiScanner mWifiScanner;

    /**
     * Public so other code can reach it; it is set once in onCreate, and onDestroy and
     * onBackPressed assume it is non-null.
     */
    public NewPhoneFragment newPhoneFragment;

    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    /**
     * Launcher helper: the given context starts this activity with a plain explicit intent.
     */
    public static void intentTo(Context context) {
        Intent intent = new Intent(context, NewPhoneActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cshare_fragment_stack);
        // The application context is passed, so the scanner gets no reference to this activity
        // through it.
        mWifiScanner = new WifiScanner(getApplicationContext());
        newPhoneFragment = NewPhoneFragment.newInstance();
        addFragmentToStack(newPhoneFragment);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen fully on; it is acquired in onResume and released in
        // onPause.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "CshareLock");
        handler.sendEmptyMessageDelayed(1000, 100L);
    }

    public WifiScanner getWifiScanner() {
        return mWifiScanner;
    }

    /**
     * Replaces whatever is in the container instead of adding, and nothing goes on the back stack,
     * so Back leaves the activity instead of popping the fragment.
     */
    void addFragmentToStack(Fragment addFragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.simple_fragment, addFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration here is paired with unregisterReceiver in onDestroy, not in onStop.
        mWifiScanner.registerReceiver();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mWifiScanner.unregisterReceiver();
        // Closing the transfer here also covers finishing by plain Back or by the system, not only
        // the dialog path.
        newPhoneFragment.closeTransfer();
    }

    protected void onPause() {
        super.onPause();
        // Any exception from release is swallowed so onPause still reaches the analytics call;
        // WakeLock.release throws if the lock is not currently held.
        try {
            wakeLock.release();
        } catch (Exception e) {
        }
        UMengAnalysisUtil.getInstance().onPause();
    }

    public void onBackPressed() {

        // Leaves without asking when the fragment reports the transfer done (flag set or progress
        // exactly 100) or Wi-Fi is not connected; otherwise a confirmation dialog decides.
        // Example: progress 40 on a connected network shows the dialog.
        if (newPhoneFragment.transferComplete || newPhoneFragment.totalProgress == 100
                || !newPhoneFragment.isWifiConnected()) {
            super.onBackPressed();
        } else {
            exit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        wakeLock.acquire();
        UMengAnalysisUtil.getInstance().onResume();
    }

    /**
     * Builds the confirm-exit dialog: Cancel only dismisses it, while OK stops the transfer and
     * finishes the activity.
     */
    private void exit() {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(R.string.cshare_receive_exit_receive_data);
        builder.setNegativeButton(R.string.cshare_Cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setPositiveButton(R.string.cshare_Ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The transfer is closed before finish(), and onDestroy calls
                        // closeTransfer again afterwards.
                        newPhoneFragment.closeTransfer();
                        NewPhoneActivity.this.finish();

                    }
                });
        builder.create().show();
   }

    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            }

        }
    };

}
