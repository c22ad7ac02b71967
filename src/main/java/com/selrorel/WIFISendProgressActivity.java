/*
 * Sends the files already gathered in the shared ShareList, opened from WIFISendActivity's share
 * button. On create it turns the Wi-Fi hotspot on, holds a screen-bright wake lock and restarts
 * the share server on Constant.SHARE_SERVER_PORT, while a WIFISendFragment shows the sending view;
 * the right text view and the back key switch that view by passing 1 or 0 to updateSendView.
 * onDestroy turns the hotspot off, closes the server and releases the wake lock. A static field
 * exposes the running instance between onCreate and onDestroy.
 */
package com.selrorel;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.selrorel.analysis.umeng.UMengAnalysisUtil;
import com.selrorel.core.wifi.MShareWifiManager;
import com.selrorel.core.wifi.WifiHotspotManager;
import com.selrorel.fragment.WIFISendFragment;
import com.selrorel.netty.CUserServer;
import com.selrorel.server.ShareList;
import com.selrorel.sharing.R;
import com.selrorel.tools.Constant;
import com.selrorel.view.CustomDialog;

public class WIFISendProgressActivity extends BaseActivity implements View.OnClickListener, WifiHotspotManager.OnHotspotStateChangedListener {
    private TextView mRightTv;
    private WIFISendFragment mSendFragment;
    private WifiHotspotManager mHotspotManager;
    private TextView mTitleTv;
    private String mMoreText;
    private String mSendText;
    private TextView mNumTv;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private CUserServer mServer;
    private boolean apSuccess = false;

    /**
     * Points at the running activity from onCreate until onDestroy clears it, and is null
     * otherwise.
     */
    public static WIFISendProgressActivity instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cshare_activity_sendprogress_layout);
        instance = this;
        showBackButton();
        showTitle(getString(R.string.cshare_Send));
        mTitleTv = (TextView) findViewById(R.id.titleTextView);
        mRightTv = (TextView) findViewById(R.id.rightTextView);
        mRightTv.setText(R.string.more_text);
        mNumTv = (TextView) findViewById(R.id.numText);
        mMoreText = getResources().getString(R.string.more_text);
        mSendText = getResources().getString(R.string.cshare_Send);
        mRightTv.setOnClickListener(this);

        mHotspotManager = WifiHotspotManager.getInstance(getApplicationContext());
        // Hotspot state changes arrive in onWifiApStateChanged.
        mHotspotManager.setHotspotStateChangedListener(this);

        // Server created here so processShare finds it non-null and replaces it with a running
        // one.
        mServer = new CUserServer(Constant.SHARE_SERVER_PORT);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        mSendFragment = WIFISendFragment.newInstance();
        transaction.add(R.id.sendprogress_layout, mSendFragment, null);
        transaction.commit();

        powerManager = (PowerManager) getSystemService(this.POWER_SERVICE);
        wakeLock = this.powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "CshareLock");

        //打开WiFi热点，并且发送分享
        initHospot();
    }

    /**
     * The hotspot is requested, the wake lock taken and the server restarted in one step, all
     * undone in onDestroy.
     */
    private void initHospot() {
        mHotspotManager.setSoftapEnabled(true, null);
        wakeLock.acquire();
        processShare();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Called when the activity has detected the user's press of the back
     * key.  The default implementation simply finishes the current activity,
     * but you can override this to do whatever you want.
     */
    @Override
    public void onBackPressed() {
        String titleString = mTitleTv.getText().toString();
        // On the send title the dialog asks first; the share list is cleared only on OK.
        if (TextUtils.equals(titleString, mSendText)) {
            exit();
        } else if (TextUtils.equals(titleString, mMoreText)) {
            // On the more title, back returns the fragment to view 0 instead of closing; with any
            // other title, back does nothing.
            mSendFragment.updateSendView(0);
        }
    }

    private void exit() {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(R.string.cshare_share_exit_share_data);
        builder.setNegativeButton(R.string.cshare_Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.cshare_Ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Clearing the list drops the whole selection made in WIFISendActivity.
                ShareList.clearFiles();
                if (WIFISendProgressActivity.this != null) {
                    processClose();
                    finish();
                }
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rightTextView:
                // Switches the fragment to view 1; onBackPressed passes 0 to switch back.
                mSendFragment.updateSendView(1);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHotspotManager.setSoftapEnabled(false, null);
        apSuccess = false;
        processClose();
        // WakeLock.release throws when the lock is not held; the catch swallows that.
        try {
            wakeLock.release();
        } catch (Exception e) {
        }
        // Cleared last so the static reference does not outlive the destroyed activity.
        instance = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        UMengAnalysisUtil.getInstance().onResume();
        // Hotspot broadcasts are received only between onResume and onPause.
        mHotspotManager.registerReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        UMengAnalysisUtil.getInstance().onPause();
        mHotspotManager.unregisterReceiver();
    }

    /**
     * Closes the server made in onCreate before making a new one on the same port, so the two are
     * never open together.
     */
    protected void processShare() {
        if (mServer != null) {
            mServer.close();
            mServer = null;
            mServer = new CUserServer(Constant.SHARE_SERVER_PORT);
            mServer.run();
        }
    }

    public void processClose() {
        mServer.close();
    }

    @Override
    public void onWifiApStateChanged(int state) {
        // Only the enabled state sets apSuccess; other states leave it unchanged.
        if (state == MShareWifiManager.WIFI_AP_STATE_ENABLED) {
            apSuccess = true;
        }
    }
}
