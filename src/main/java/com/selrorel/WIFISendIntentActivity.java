/*
 * Takes files shared from other apps through ACTION_SEND or ACTION_SEND_MULTIPLE, resolves each
 * stream URI to a local file and puts it in the shared ShareList, closing at once if nothing
 * usable arrived. It then turns the Wi-Fi hotspot on, holds a screen-bright wake lock and restarts
 * the share server on Constant.SHARE_SERVER_PORT. A WIFISendFragment shows the sending view; the
 * right text view and the back key switch it between two views by passing 1 or 0 to
 * updateSendView. onDestroy turns the hotspot off, closes the server and releases the wake lock,
 * and the hotspot receiver is registered only while the activity is resumed.
 */
package com.selrorel;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import com.selrorel.obj.FileInfo;
import com.selrorel.server.ShareList;
import com.selrorel.sharing.R;
import com.selrorel.tools.Constant;
import com.selrorel.tools.FileUtil;
import com.selrorel.tools.Utils;
import com.selrorel.view.CustomDialog;

import java.io.File;
import java.util.ArrayList;

public class WIFISendIntentActivity extends BaseActivity implements WifiHotspotManager.OnHotspotStateChangedListener, View.OnClickListener {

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
    /**
     * Set to true only by onWifiApStateChanged when the hotspot reports enabled, and reset to
     * false when the hotspot is started or shut down.
     */
    private boolean apSuccess = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cshare_activity_sendprogress_layout);
        showBackButton();
        showTitle(getString(R.string.cshare_Send));
        mTitleTv = (TextView) findViewById(R.id.titleTextView);
        mRightTv = (TextView) findViewById(R.id.rightTextView);
        mRightTv.setText(R.string.more_text);
        mNumTv = (TextView) findViewById(R.id.numText);
        mMoreText = getResources().getString(R.string.more_text);
        mSendText = getResources().getString(R.string.cshare_Send);
        mRightTv.setOnClickListener(this);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        mSendFragment = WIFISendFragment.newInstance();
        transaction.add(R.id.sendprogress_layout, mSendFragment, null);
        transaction.commit();

        powerManager = (PowerManager) getSystemService(this.POWER_SERVICE);
        // Keeps the screen on at full brightness while held; acquired in initHotspot and released
        // in onDestroy.
        wakeLock = this.powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "CshareLock");

        mHotspotManager = WifiHotspotManager.getInstance(getApplicationContext());
        // This activity receives hotspot state changes through onWifiApStateChanged.
        mHotspotManager.setHotspotStateChangedListener(this);

        // Server created here so processShare finds it non-null and replaces it with a running
        // one.
        mServer = new CUserServer(Constant.SHARE_SERVER_PORT);
        // The intent is read before the hotspot starts; if receiveIntent calls finish, onCreate
        // still goes on to initHotspot, and onDestroy later turns the hotspot off and closes the
        // server.
        receiveIntent();
        //打开WiFi热点，并且发送分享
        initHotspot();
    }

    private void initHotspot() {
        mHotspotManager.setSoftapEnabled(true, null);
        wakeLock.acquire();
        apSuccess = false;
        // processShare closes the server built in onCreate and runs a fresh one on the same port.
        processShare();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hotspot broadcasts are received only between onResume and onPause.
        mHotspotManager.registerReceiver();
        UMengAnalysisUtil.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHotspotManager.unregisterReceiver();
        UMengAnalysisUtil.getInstance().onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //关闭WiFi热点
        mHotspotManager.setSoftapEnabled(false, null);
        apSuccess = false;
        processClose();
        // WakeLock.release throws when the lock is not held; the catch swallows that.
        try {
            wakeLock.release();
        } catch (Exception e) {
        }
    }

    /**
     * Called when the activity has detected the user's press of the back
     * key.  The default implementation simply finishes the current activity,
     * but you can override this to do whatever you want.
     */
    @Override
    public void onBackPressed() {
        // Back behaviour depends on the title text. On the send title the exit dialog asks first;
        // the share list is cleared only on OK.
        String titleString = mTitleTv.getText().toString();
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
                ShareList.clearFiles();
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

    private void receiveIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        try {
            // With no action the intent is ignored and ShareList keeps whatever it already held.
            if (action != null) {
                // The list is cleared first so only files from this intent are shared.
                ShareList.clearFiles();
                String currentAction = intent.getAction();
                String type = intent.getType();
                // A send intent without a MIME type adds nothing and leads to the empty-list
                // finish below.
                if (Intent.ACTION_SEND.equals(currentAction) && type != null) {
                    Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (fileUri != null)
                        addUriToShare(fileUri);
                } else if (Intent.ACTION_SEND_MULTIPLE.equals(currentAction) && type != null) {
                    ArrayList<Uri> fileUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (fileUris != null) {
                        for (Uri uri : fileUris) {
                            if (uri != null)
                                addUriToShare(uri);
                        }
                    }
                }
                // Closes the screen when no file could be added, such as when every URI resolved
                // to a missing file.
                if (ShareList.getShareCount() == 0)
                    finish();
            }
        } catch (Exception e) {
            // Any failure while reading the intent or resolving a URI closes the screen.
            finish();
        }
    }

    private void addUriToShare(Uri fileUri) {
        String realPathFromURI = Utils.getRealPathFromURI(this, fileUri);
        // A null path from getRealPathFromURI makes the File constructor throw, which
        // receiveIntent's catch turns into finish.
        File file = new File(realPathFromURI);
        // Files that don't exist on disk are skipped without notice.
        if (file.exists()) {
            FileInfo fileInfo = new FileInfo();
            fileInfo.filePath = realPathFromURI;
            fileInfo.fileName = FileUtil.getNameFromFilepath(realPathFromURI);
            fileInfo.fileSize = file.length();
            // The type comes from the file name's extension, not from the intent's MIME type.
            fileInfo.fileType = Utils.getFileTypeFromExt(Utils.getExtension(realPathFromURI));
            ShareList.addShareInfo(fileInfo);
        }
    }

    /**
     * Closes any existing server before making a new one on the same port, so the two are never
     * open together; with a null mServer nothing starts.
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
        // Other states leave apSuccess unchanged.
        if (state == MShareWifiManager.WIFI_AP_STATE_ENABLED) {
            apSuccess = true;
        }
    }
}
