/*
 * Runs the receiving side of a Wi-Fi file share. It saves the Wi-Fi state, turns Wi-Fi on, scans
 * for access points whose SSID contains "MShare", and then either joins the only one found or
 * shows a grid of senders to pick from. Callbacks from the scanner, the broadcast receiver and the
 * client connection are turned into messages on ActivityHandler, so handleWifiMessage does the
 * state and view work on the main thread. Once joined, connectServer waits for a DHCP gateway and
 * opens a CUserClient to it. onReceiveFiles then starts a one-second timer that posts progress
 * refreshes until the transfer completes or is cancelled. A scan timeout message is posted by
 * init, onResume and retrySearch and removed on pause or when fresh results arrive.
 */
package com.selrorel.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrorel.MShareApplication;
import com.selrorel.ReceiCompleteActivity;
import com.selrorel.WIFIReceiveActivity;
import com.selrorel.analysis.umeng.UMengAnalysisUtil;
import com.selrorel.core.wifi.AccessPoint;
import com.selrorel.core.wifi.MShareWifiManager;
import com.selrorel.core.wifi.WifiScanner;
import com.selrorel.fragment.adapter.FileReceiveAdapter;
import com.selrorel.fragment.adapter.ShareUserAdapter;
import com.selrorel.netty.CUserClient;
import com.selrorel.obj.FileInfo;
import com.selrorel.server.ClientConnection;
import com.selrorel.server.FileReceiveClient;
import com.selrorel.sharing.R;
import com.selrorel.tools.AppInfoUtil;
import com.selrorel.tools.Constant;
import com.selrorel.tools.GooglePlayUtil;
import com.selrorel.tools.Utils;
import com.selrorel.view.CustomDialog;
import com.selrorel.view.ReceiveScanView;
import com.selrorel.wifiadmin.WTBroadcast;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the listener for the scanner, the Wi-Fi broadcast events, the client
 * connection and the radar view, and funnels all of those events into handleWifiMessage.
 */
public class WIFIReceiveFragment extends Fragment implements WTBroadcast.EventHandler,
        ClientConnection.IClientConnectionListener, MShareWifiManager.OnNetworkStateChangedListener,
        WifiScanner.OnScanResultListener, ReceiveScanView.onReceiveListener {
    /**
     * Values for Message.what routed by handleWifiMessage. MSG_WT_SEARCHTIMEOUT is the one posted
     * with a delay, as the scan timeout.
     */
    public static final int MSG_WT_SEARCHTIMEOUT = 0;
    public static final int MSG_WTSCANRESULT = 1;
    public static final int MSG_WT_CONNECT_RESULT = 2;
    public static final int MSG_SERVER_READY = 3;
    public static final int MSG_REFRESH_ADAPTER = 4;
    public static final int MSG_SHOW_SCAN_RESULT = 5;
    public static final int MSG_STOP_SCAN_SERVICE = 6;
    public static final int MSG_RETRY = 7;
    public static final int MSG_TRANSFER_CANCEL = 9;
    public static final int MSG_TRANSFER_FINISH = 10;


    /**
     * Sum of fileProgressLength over non-directory files, rewritten on each refresh and reported
     * as the received size in onAnimationEnd.
     */
    float mReceivedTotalLength = 0;
    /**
     * Written from the timer thread with the number of files whose progress has reached their
     * size.
     */
    int mFinishedItems = 0;
    /**
     * Number of non-directory entries in the last header. A zero here means no header has arrived,
     * which onClose uses to choose a retry over a cancel.
     */
    int fileNum = 0;
    /**
     * Announced byte total shown in the header line on the radar view.
     */
    long fileSize = 0;
    /**
     * Set from getActivity() with a cast, so the fragment must be hosted by WIFIReceiveActivity or
     * onCreate throws.
     */
    private WIFIReceiveActivity mContext;
    private Resources mResources;
    private static final String TAG = "WIFIReceiveFragment";
    private ReceiveScanView mScanLayout;
    private View mRootView;
    /**
     * A new timer is created for each header and cancelled on completion and in onDestroy; it
     * stays null until a header arrives.
     */
    private Timer refreshTimer;
    /**
     * List from the last header, shared by the timer task, the refresh message and onAnimationEnd.
     */
    private List<FileInfo> files;
    private FileReceiveAdapter fileReceiveAdapter;

    private ConnectivityManager mConnectivityManager ;
    /**
     * Set to true only in MSG_WT_CONNECT_RESULT after joining an MShare network. While true,
     * connect events that this fragment did not request are ignored.
     */
    private boolean wifiConnected;
    private CUserClient mUserClient;
    private WifiScanner mWifiScanner;

    protected ImageButton backButton;

    protected ImageButton leftButton;
    protected ImageView titleImageView;
    protected TextView titleTextView;
    /**
     * BSSID of the sender being joined. getScanResult leaves it out of the list so the chosen
     * sender is not offered again; retrySearch and onPause clear it.
     */
    private String mCurServerBSSID;
    private View mMultiUserLayout;
    /**
     * Backing list of mShareUserAdapter, cleared and refilled in place, so the adapter must be
     * notified after each change.
     */
    public List<ScanResult> mScanResult = new ArrayList<>();
    private ActivityHandler activityHandler;
    private GridView mUserGridView;
    private ShareUserAdapter mShareUserAdapter;
    /**
     * True after this fragment has asked to join a network. It lets the next connect result
     * through the filter in handleWifiMessage, which then sets it back to false.
     */
    private boolean startConnect = false;
    /**
     * True once a sender is being joined. It stops getScanResult from auto-joining, stops
     * MSG_SHOW_SCAN_RESULT from switching to the grid, and stops onResume from resetting the
     * status.
     */
    private boolean mDirectConnect = false;
    /**
     * Set when progress reaches 100 or on cancel. It stops the timer task's work and tells onClose
     * that no cancel is needed.
     */
    public boolean transferComplete = false;
    /**
     * Whole-number percent from 0 to 100, computed in MSG_REFRESH_ADAPTER.
     */
    public int totalProgress = 0;
    /**
     * Views toggled by showLayout. Only mMultiUserLayout is added, in onCreateView.
     */
    private List<View> layoutViews = new ArrayList<>();
    /**
     * When true, the progress bar is left as it is. TransferCancel sets it and each new header
     * resets it.
     */
    private boolean sendCancel = false;

    /**
     * Takes no arguments; onCreate reads everything it needs from the host activity.
     */
    public static WIFIReceiveFragment newInstance() {
        return new WIFIReceiveFragment();
    }

    /**
     * Holds the fragment through a WeakReference so queued or delayed messages do not keep it
     * alive. Messages that arrive after the fragment is collected are dropped.
     */
    public static class ActivityHandler extends Handler {

        private WeakReference<WIFIReceiveFragment> mFragment;

        public ActivityHandler(WIFIReceiveFragment fragment) {
            mFragment = new WeakReference<WIFIReceiveFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mFragment.get() != null) {
                mFragment.get().handleWifiMessage(msg);
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The scanner belongs to the activity, so this fragment shares its state and registers
        // itself on it as listener for network and scan events.
        mContext = (WIFIReceiveActivity) getActivity();
        mResources = mContext.getResources();
        activityHandler = new ActivityHandler(this);
        mWifiScanner = mContext.getWifiScanner();
        mWifiScanner.setOnNetworkStateChangedListener(this);
        mWifiScanner.setOnScanResultListener(this);
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        // The adapter is given mScanResult itself, so later clear/add calls on that list change
        // what the grid shows.
        mShareUserAdapter = new ShareUserAdapter(mContext, R.layout.cshare_share_user_item, mScanResult);

        Log.d(TAG, "WIFIReceiveFragment:onCreate");
        mIsDialogShowing = false;
        // Must come after the handler and scanner are set, because init starts the scanner and
        // posts the first timeout through activityHandler.
        init();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout parameters from XML are not applied.
        mRootView = inflater.inflate(R.layout.cshare_fragment_scan, null);
        mScanLayout = (ReceiveScanView) mRootView.findViewById(R.id.receiveViewLayout);
        mScanLayout.setServerLogo(R.drawable.logo_default);
        mScanLayout.setServerName(MShareApplication.info.userName);
        // Replaces the default logo set just above with the image that Utils.getHeadImage maps
        // from the user's headImage.
        mScanLayout.setServerLogo(Utils.getHeadImage(MShareApplication.info.headImage));
        mScanLayout.register(this);

        mMultiUserLayout = mRootView.findViewById(R.id.multiUserLayout);
        // Registers the multi-user grid so showLayout can show or hide it.
        layoutViews.add(mMultiUserLayout);
        mUserGridView = (GridView) mRootView.findViewById(R.id.userGridView);
        mRootView.findViewById(R.id.mobogenie_lite_guide).setOnClickListener(downloadMoboLiteClick);
        leftButton = (ImageButton) mRootView.findViewById(R.id.titleBackBtn);
        titleTextView = (TextView) mRootView.findViewById(R.id.titleTextView);
        titleImageView = (ImageView) mRootView.findViewById(R.id.titleImageView);
        mUserGridView.setAdapter(mShareUserAdapter);
        mUserGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes mScanResult directly, since that list backs the grid's adapter.
                ScanResult scanResult = mScanResult.get(position);
                if (scanResult != null) {
                    if (!mDirectConnect) {
                        mDirectConnect = true;
                    }
                    // Joins the tapped sender and hides the grid. mDirectConnect is set first so a
                    // scan result arriving meanwhile does not auto-join another sender.
                    clickReconnectServer(scanResult);
                    mUserGridView.setVisibility(View.GONE);
                }
            }
        });
        // Title views exist only after inflation, so these calls must stay after the findViewById
        // lookups.
        showBackButton();
        showTitle(getResources().getString(R.string.cshare_zero_date_receive));

        return mRootView;
    }

    public boolean isWifiConnected() {
        return wifiConnected;
    }

    /**
     * Shows the registered view whose id matches and hides every other one. With an id that is not
     * registered, such as receiveViewLayout, all of them are hidden.
     */
    private void showLayout(int layoutId) {
        for (View view : layoutViews) {
            if (view.getId() == layoutId) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Does nothing until onCreateView has looked up both title views.
     */
    protected void showTitle(String text) {
        if (titleTextView != null && titleImageView != null) {
            titleTextView.setVisibility(View.VISIBLE);
            titleImageView.setVisibility(View.GONE);
            titleTextView.setText(text);
        }
    }

    protected void showBackButton() {
        if (leftButton != null) {
            leftButton.setVisibility(View.VISIBLE);
            leftButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Leaves the screen through the activity's normal back handling.
                    getActivity().onBackPressed();
                }
            });
        }
    }

    /**
     * Handles a sender picked from the grid. Any open client is closed, then this thread pauses
     * for 500 ms before the network switch. The soft-AP config is built from the SSID and added;
     * on success the current link is dropped and the new id is enabled with disableOthers set and
     * reconnected. startConnect and mCurServerBSSID are set even when addNetwork returns -1, so
     * the next connect result is still handled.
     */
    private void clickReconnectServer(ScanResult scanResult) {
        if (scanResult == null || scanResult.SSID == null) {
            return;
        }
        transferComplete = false;
        if (mUserClient != null) {
            mUserClient.close();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        WifiConfiguration configuration = MShareWifiManager.generateWifiSoftAPConfig2(scanResult.SSID);
        int newNetId = mWifiScanner.addNetwork(configuration);
        if (newNetId != -1) {
            mWifiScanner.disconnect();
            mWifiScanner.enableNetwork(newNetId, true);
            mWifiScanner.reconnect();
        }
        startConnect = true;
        // Hides the grid and starts the looping scan sound while the join is under way.
        showLayout(R.id.receiveViewLayout);
        Utils.playAudio(mContext, "radar_scan.mp3", true);
        mCurServerBSSID = scanResult.BSSID;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        Utils.playAudio(getActivity(), null, false);
        // Scanning stops and the pending timeout is removed, so no timeout fires while the
        // fragment is paused.
        mWifiScanner.pause();
        removeScanTimeOutMsg();
        // Clearing this means that after resume the old server is no longer filtered out of
        // scans. wifiConnected stays: a pause does not end the link to the sender.
        mCurServerBSSID = null;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Scanning restarts and a fresh timeout is posted. The radar goes back to searching only
        // when no sender is being joined.
        mWifiScanner.resume();
        if (!mDirectConnect) {
            mScanLayout.setStatus(ReceiveScanView.STATUS_SEARCHING);
        }
        sendScanTimeOutMsgDelayed(Constant.SCAN_DELAY_MILLIS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null if no header ever arrived.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        mScanLayout.unregister(this);
        Utils.playAudio(getActivity(), null, false);
    }

    /**
     * Auto-joins the single sender found by a scan, only while the fragment is attached. From
     * Lollipop on, enableNework is used with the SSID wrapped in quotes, as WifiConfiguration
     * stores SSIDs, so MShare_x becomes "MShare_x" with one retry allowed. Below Lollipop, a
     * config is added directly.
     */
    private void startDirectConnectService(ScanResult result) {
        if (isAdded()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (result.SSID != null) {
                    enableNework("\"" + result.SSID + "\"", mContext, 1);
                    startConnect = true;
                    mDirectConnect = true;
                    mCurServerBSSID = result.BSSID;
                }
            } else {
                if (result.SSID != null) {
                    // Turns each backslash-quote pair into a plain quote, so an SSID read as a\"b
                    // becomes a"b before the config is built.
                    String name = result.SSID.replaceAll("\\\\\"", "\"");
                    WifiConfiguration configuration = MShareWifiManager.generateWifiSoftAPConfig2(name);
                    int newNetId = mWifiScanner.addNetwork(configuration);
                    // When addNetwork fails, the first saved network whose SSID contains the name
                    // is used instead. Saved SSIDs are quoted, so contains still matches them.
                    if (newNetId == -1) {
                        WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                        List<WifiConfiguration> configs = wm.getConfiguredNetworks();
                        for (WifiConfiguration c : configs) {
                            if (c.SSID.contains(name)) {
                                newNetId = c.networkId;
                                break;
                            }
                        }
                    }
                    if (newNetId != -1) {
                        mWifiScanner.disconnect();
                        mWifiScanner.enableNetwork(newNetId, true);
                        mWifiScanner.reconnect();
                    } else {
                        Map<String, String> huaweiMap = new HashMap<>();
                        huaweiMap.put("os", Build.BOARD + "  " + Build.DEVICE + "  " + Build.VERSION.RELEASE);
                        MobclickAgent.onEvent(mContext, "connect_wifi_netid_1", huaweiMap);
                    }
                    startConnect = true;
                    mDirectConnect = true;
                    mCurServerBSSID = result.BSSID;
                }
            }
        }
    }

    /**
     * Turns Wi-Fi on, then enables every saved network whose SSID equals ssid or is contained in
     * it, and disables all others so the system does not fall back to another saved network.
     * Returns the result of the last enableNetwork call for a match, or false when Wi-Fi could not
     * be turned on or nothing matched.
     */
    boolean enableNework(String ssid, Context cxt, int tries) {
        boolean state = false;
        WifiManager wm = (WifiManager) cxt.getSystemService(Context.WIFI_SERVICE);
        // setWifiEnabled returning false skips all work and leaves the result false.
        if (wm.setWifiEnabled(true)) {
            List<WifiConfiguration> networks = wm.getConfiguredNetworks();
            boolean findSSID = false;
            for (WifiConfiguration wifiConfig : networks) {
                Log.d("gggl", wifiConfig.SSID);
                if (wifiConfig.SSID.equals(ssid) || ssid.contains(wifiConfig.SSID)) {
                    state = wm.enableNetwork(wifiConfig.networkId, true);
                    findSSID = true;

                } else {
                    wm.disableNetwork(wifiConfig.networkId);
                }
            }
            // If no match is found and tries are left, a config is added and this method calls
            // itself with one try less so the next pass finds and enables it. The result of that
            // inner call is discarded, so this call then returns false.
            if (!findSSID && tries > 0) {
                WifiConfiguration configuration = MShareWifiManager.generateWifiSoftAPConfig2(ssid, 1, mContext, "");
                mWifiScanner.addNetwork(configuration);
                Map<String, String> huaweiMap = new HashMap<>();
                huaweiMap.put("os", Build.BOARD + "  " + Build.DEVICE + "  " + Build.VERSION.RELEASE);
                MobclickAgent.onEvent(mContext, "enableNetwork_findwififaild", huaweiMap);
                enableNework(ssid, cxt, tries - 1);
            }
            // Runs once at each level of the recursion, after that level's loop.
            wm.reconnect();
        }
        return state;
    }

    /**
     * Clears both flags so the next scan may auto-join again and the grid may be shown.
     */
    private void revertDirectConnectStates() {
        mDirectConnect = false;
        startConnect = false;
    }

    private void revertCurrentBSSID() {
        mCurServerBSSID = null;
    }

    /**
     * 初始化必要变量<br>
     */
    private void init() {
        // Init parameters
        mScanResult.clear();

        // Store WIFI data prior to scanning so the config can be restored later
        mWifiScanner.saveDataPreference();

        // Wi-Fi must be on before the scanner starts, or the scan has nothing to return.
        if (!mWifiScanner.isWifiEnabled()) {
            mWifiScanner.setWifiEnabled(true);
        }
        mWifiScanner.start();
        // First timeout; if no matching result arrives in time, the timeout path rescans.
        sendScanTimeOutMsgDelayed(Constant.SCAN_DELAY_MILLIS);
    }


    /**
     * 判断Wifi是否是连接状态
     *
     * @return true:已连接 false:未连接
     */
    public boolean isWifiConnect() {
        // Reads the system's Wi-Fi NetworkInfo, unlike the wifiConnected field, which tracks this
        // fragment's own link to a sender.
        boolean isConnect = true;
        NetworkInfo netInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (!netInfo.isConnected()) {
            isConnect = false;
        }
        return isConnect;
    }

    /**
     * Set by the guide dialog and the download link, and reset in onCreate.
     */
    public boolean mIsDialogShowing = false;

    public void handleWifiMessage(Message message) {
        switch (message.what) {
            case MSG_WT_SEARCHTIMEOUT:
                // When no sender is found, retrySearch clears state and posts another timeout. The
                // timeouts therefore repeat every SCAN_DELAY_MILLIS until a scan finds a matching
                // SSID.
                if (!getScanResult()) {
                    if (!mIsDialogShowing) {
                    }
                    retrySearch();
                }
                break;
            case MSG_WTSCANRESULT:
                // A plain result refresh; getScanResult itself posts MSG_SHOW_SCAN_RESULT or
                // auto-joins.
                getScanResult();
                break;
            case MSG_WT_CONNECT_RESULT:
                WifiInfo wifiInfo = mWifiScanner.getConnectionInfo();
                String SSID = wifiInfo.getSSID();
                Log.d("gggl", "startConnect " + startConnect);
                // Drops connect events this fragment did not request unless the SSID starts with a
                // quote and MShare_ and no sender is joined yet. With startConnect false, the SSID
                // "HomeNet" in quotes breaks here, while a quoted "MShare_x" with wifiConnected
                // false goes on.
                if (!startConnect && (SSID == null || !SSID.startsWith("\"MShare_") || wifiConnected)) {
                    break;
                }
                // Consumed here, so only one connect result per request bypasses the filter.
                startConnect = false;
                String clientName = Utils.getSenderName(SSID);
                int clientPhoneName = Utils.getHeadImage(SSID);
                if (!TextUtils.isEmpty(SSID)) {
                    // On an MShare network, the sender is shown on the radar and the client
                    // connection starts. On any other network, such as a requested join that ended
                    // on another network, a new search begins. An empty SSID does neither.
                    if (SSID.contains("MShare")) {
                        wifiConnected = true;
                        mScanLayout.showClient(clientName, clientPhoneName);
                        connectServer();
                        MobclickAgent.onEvent(mContext, "CONNECT_WIFI_POINT");
                    } else {
                        Log.w(TAG, "handleWifiMessage m_nWTConnectResult(SSID):" + SSID);
                        retrySearch();
                    }
                }
                break;
            case MSG_REFRESH_ADAPTER:
                try {
                    fileReceiveAdapter.notifyDataSetChanged();
                    // totalLength sums received bytes and totalComplete the announced sizes. Files
                    // of 300 and 700 bytes with 150 and 350 received give 500 / 1000 * 100 = 50.
                    // If every entry is a directory, 0/0 is NaN and the int cast yields 0.
                    float totalLength = 0;
                    float totalComplete = 0;
                    for (FileInfo info : files) {
                        if (!info.IsDir) {
                            totalLength += info.fileProgressLength;
                            totalComplete += info.fileSize;
                        }
                    }
                    mReceivedTotalLength = totalLength;
                    totalProgress = (int) (totalLength / totalComplete * 100);
                    // After a cancel, the bar keeps its last value.
                    if (!sendCancel) {
                        mScanLayout.updateProgress(totalProgress);
                    }
                    if (totalProgress == 100) {
                        transferComplete = true;
                    }
                    // Also reached after TransferCancel, which sets transferComplete first. End
                    // time is recorded, the timer is stopped and the radar is put in its complete
                    // state.
                    if (transferComplete) {
                        mEndTime = System.currentTimeMillis();
                        refreshTimer.cancel();
                        mScanLayout.removeClient();
                        mScanLayout.setStatus(ReceiveScanView.STATUS_COMPLETE);
                        mScanLayout.getStatusTv().setText(R.string.complete_text);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                break;
            case MSG_SHOW_SCAN_RESULT:
                // Switches from the radar to the grid only when no sender is being joined.
                if (!mDirectConnect) {
                    Utils.playAudio(getActivity(), null, false);
                    showLayout(R.id.multiUserLayout);
                }
                mShareUserAdapter.notifyDataSetChanged();
                if (mScanResult == null) {
                    mMultiUserLayout.setVisibility(View.INVISIBLE);
                }
                break;
            case MSG_RETRY:
                // Posted by onClose when the link closed before any header. The grid is hidden,
                // the sender is removed from the radar and a new search starts.
                mMultiUserLayout.setVisibility(View.INVISIBLE);
                mScanLayout.removeClient();
                retrySearch();
                break;
            case MSG_TRANSFER_CANCEL:
                TransferCancel();
                break;

            default:
                break;
        }
    }

    /**
     * Marks a dialog as showing before handing off to the store helper and logging an analytics
     * action.
     */
    private View.OnClickListener downloadMoboLiteClick  = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mIsDialogShowing = true;
            GooglePlayUtil.showMobogenie("search_divice");
            UMengAnalysisUtil.getInstance().onAction("search_divice");
        }
    };
    public void showGuideDialog() {
        mIsDialogShowing = true;
        // mIsDialogShowing is set even when this returns early, which happens when AppInfoUtil
        // reports the named package installed or there is no activity context.
        if (AppInfoUtil.isAppInstall("com.magic.launcher") || mContext == null || !(mContext instanceof Activity)) {
            return;
        }
        CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.receive_dialog_title));
        builder.setMessage(mContext.getString(R.string.receive_dialog_content));
        builder.setNegativeButton(R.string.cshare_Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.cshare_Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                UMengAnalysisUtil.getInstance().onAction("search_divice");
            }
        });
        builder.create().show();
    }
    /**
     * 处理扫描结果
     */
    private boolean getScanResult() {
        boolean found = false;
        List<ScanResult> scanResults = mWifiScanner.getScanResults();
        // A null list empties the grid. A non-null empty list leaves mScanResult as it was and
        // returns false.
        if (scanResults == null) {
            mScanResult.clear();
        } else {
            int size = scanResults.size();
            if (size > 0) {
                mScanResult.clear();
                for (int i = 0; i < size; i++) {
                    ScanResult scanResult = scanResults.get(i);
                    if (scanResult.SSID != null && scanResult.SSID.contains("MShare")) {
                        // Keeps SSIDs containing MShare, except the sender currently being joined.
                        if (mCurServerBSSID == null || !mCurServerBSSID.equals(scanResult.BSSID)) {
                            mScanResult.add(scanResult);
                        }
                    }
                }
                // With exactly one sender and no join under way, it is joined at once.
                // startDirectConnectService sets mDirectConnect, so the show message posted below
                // does not switch to the grid. With two or more senders, the grid is shown
                // instead.
                if (mScanResult.size() == 1 && !mDirectConnect) {
                    mMultiUserLayout.setVisibility(View.INVISIBLE);
                    Utils.playAudio(mContext, "radar_scan.mp3", true);
                    startDirectConnectService(mScanResult.get(0));
                }
                if (mScanResult.size() > 0) {
                    found = true;
                    // Posted rather than run directly, so the view change happens after the
                    // current message.
                    activityHandler.sendEmptyMessage(MSG_SHOW_SCAN_RESULT);
                }
            }
        }
        // The grid is told at once, so it never offers a sender that the list no longer holds.
        mShareUserAdapter.notifyDataSetChanged();
        return found;
    }


    /**
     * Closes any open client, then on a worker thread waits for the DHCP gateway, treats it as the
     * sender's address, waits again and connects on SHARE_SERVER_PORT. Results come back through
     * this fragment's IClientConnectionListener callbacks.
     */
    private void connectServer() {
        if (mUserClient != null && !mUserClient.isClose()) {
            mUserClient.close();
        }

        new Thread() {
            @Override
            public void run() {
                int retry = 0;

                DhcpInfo dhcpInfo = null;
                // Read the DHCP info at most 21 times, 500 ms apart, stopping at the first
                // non-zero gateway. When that happens on read k, retry equals k.
                while (retry++ <= 20) {
                    dhcpInfo = mWifiScanner.getDhcpInfo();
                    if (dhcpInfo == null || dhcpInfo.gateway == 0) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    } else {
                        break;
                    }
                }
                // No gateway assigned after all retries
                if (dhcpInfo == null || dhcpInfo.gateway == 0) {
                    return;
                }
                // Formatter turns the packed int address into dotted form.
                String serverIp = Formatter.formatIpAddress(dhcpInfo.gateway);
                Log.d(TAG, "dhcpInfo=" + dhcpInfo);
                Log.d(TAG, "serverIp=" + serverIp);
                // Assigned from the worker thread; close calls elsewhere read this field.
                mUserClient = new CUserClient(MShareApplication.info, serverIp);
                mUserClient.setConnectionListener(WIFIReceiveFragment.this);
                // The wait grows with the reads that were needed: a gateway on the first read
                // gives 3000 ms, on the fifth read 7000 ms.
                long delay = 2000 + retry * 1000;
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mUserClient.connect(Constant.SHARE_SERVER_PORT);
            }
        }.start();
    }

    /**
     * Retry search
     */
    private void retrySearch() {
        // Clears the list and notifies the grid before the new timeout, and resets the join flags
        // and BSSID so the former sender can be listed and auto-joined again.
        mScanResult.clear();
        mShareUserAdapter.notifyDataSetChanged();
        revertDirectConnectStates();
        revertCurrentBSSID();
        sendScanTimeOutMsgDelayed(Constant.SCAN_DELAY_MILLIS);

        Map<String, String> huaweiMap = new HashMap<>();
        huaweiMap.put("os_version", Build.VERSION.RELEASE);
        MobclickAgent.onEvent(mContext, "RESEARCH_WIFI", huaweiMap);
    }

    @Override
    public void handleConnectChange() {
        // System connectivity broadcasts take the same path as the scanner's state change.
        Message message = activityHandler.obtainMessage(MSG_WT_CONNECT_RESULT);
        activityHandler.sendMessage(message);
    }

    @Override
    public void scanResultsAvailable() {

        // Routed through the handler so getScanResult runs on the main thread.
        Message message = activityHandler.obtainMessage(MSG_WTSCANRESULT);
        activityHandler.sendMessage(message);
    }

    @Override
    public void wifiStatusNotification() {
    }

    @Override
    public void onReceiveFiles(final List<FileInfo> fileInfo) {
        // Called with the transfer header. It records the list and start time, counts files,
        // resets the cancel and progress state, and sets up the views with runOnUiThread, because
        // views and the adapter must be touched on the main thread.
        files = fileInfo;
        mStartTime = System.currentTimeMillis();
        Log.d("WIFIScanFragment", "receive head:" + fileInfo);
        fileNum = 0;
        // Directories have no size of their own and are not counted, as the sender counts. Only
        // files add to fileSize, which is added to here and not reset.
        for (FileInfo file : fileInfo) {
            if (!file.IsDir) {
                fileNum++;
                fileSize += file.fileSize;
            }
        }
        sendCancel = false;
        totalProgress = 0;
        transferComplete = false;
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String sendFileString = mResources.getString(R.string.cshare_send_files_info_string);
                sendFileString = String.format(sendFileString, fileNum, Utils.convertStorage(fileSize));
                mScanLayout.getTotalTv().setText(sendFileString);
                mScanLayout.getStatusTv().setText(R.string.receive_text);
                mScanLayout.setStatus(ReceiveScanView.STATUS_RECEIVING);
                // The adapter gets activityHandler, which is how item-level events reach
                // handleWifiMessage.
                fileReceiveAdapter = new FileReceiveAdapter(mContext, R.layout.cshare_file_transfer_item, activityHandler, fileInfo);
            }
        });

        // Fires at once and then every 1000 ms on the timer's own thread. Each run counts finished
        // files and posts MSG_REFRESH_ADAPTER, and the main thread computes progress from that.
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                if (!transferComplete) {
                    int finishedNum = 0;
                    for (FileInfo file : fileInfo) {
                        if (!file.IsDir) {
                            // A file counts as finished once its progress reaches its size, so a
                            // zero-byte file counts on the first tick.
                            if (file.fileProgressLength >= file.fileSize) {
                                finishedNum++;
                            }

                        }
                    }
                    Message message = new Message();
                    message.what = MSG_REFRESH_ADAPTER;
                    mFinishedItems = finishedNum;

                    // Success is reported once every file has come, not on each tick.
                    if (finishedNum == fileNum) {
                        Map<String, String> huaweiMap = new HashMap<>();
                        huaweiMap.put("count", String.valueOf(mFinishedItems));
                        huaweiMap.put("os_version", Build.VERSION.RELEASE);
                        MobclickAgent.onEvent(mContext, "RECIVE_SUCCESS", huaweiMap);
                    }
                    activityHandler.sendMessage(message);
                }
            }
        }, 0, 1000);
    }


    @Override
    public void onClose() {
        Log.v(TAG, "onClose()");
        activityHandler.removeMessages(MSG_RETRY);
        if (fileNum == 0) {
            Message message = activityHandler.obtainMessage(MSG_RETRY);
            activityHandler.sendMessage(message);
            Map<String, String> huaweiMap = new HashMap<>();
            huaweiMap.put("os_version", Build.VERSION.RELEASE);
            MobclickAgent.onEvent(mContext, "CONNECT_SERVER_TIMEOUT", huaweiMap);
        } else if (!transferComplete) {
            //中断退出来
            Message message = activityHandler.obtainMessage(MSG_TRANSFER_CANCEL);
            activityHandler.sendMessage(message);
        }

    }

    @Override
    public void onServerReady() {
        // Only forwards the event to the handler.
        activityHandler.sendEmptyMessage(MSG_SERVER_READY);
    }

    /**
     * Closes the control client and all file-receive clients, then restores the Wi-Fi state that
     * init saved.
     */
    public void closeTransfer() {
        if (mUserClient != null) {
            mUserClient.close();
        }
        FileReceiveClient.closeAllClient();
        mWifiScanner.restoreDataPreference();

    }

    @Override
    public void handleWIFIDisconnect() {
        if (mUserClient != null) {
            mUserClient.close();
        }
    }

    @Override
    public void onNetworkStateChanged(boolean connectivity) {
        if (connectivity) {
            Message message = activityHandler.obtainMessage(MSG_WT_CONNECT_RESULT);
            activityHandler.sendMessage(message);
        } else {
            if (mUserClient != null) {
                mUserClient.close();
            }
        }

    }

    /**
     * 发送扫描超时Msg
     */
    private void sendScanTimeOutMsgDelayed(long delayMillis) {
        // Delayed so it acts as a timeout; removeScanTimeOutMsg cancels it.
        Message message = activityHandler.obtainMessage(MSG_WT_SEARCHTIMEOUT);
        activityHandler.sendMessageDelayed(message, delayMillis);
    }

    /**
     * 删除扫描超时Msg
     */
    private void removeScanTimeOutMsg() {
        activityHandler.removeMessages(MSG_WT_SEARCHTIMEOUT);
    }

    @Override
    public void onScanErrorOccurs() {
        // Replaces the pending timeout with one due now, so a scan error goes straight to the
        // timeout path.
        removeScanTimeOutMsg();
        Message message = activityHandler.obtainMessage(MSG_WT_SEARCHTIMEOUT);
        activityHandler.sendMessage(message);
    }

    @Override
    public void onScanResultUpdateChanged(List<AccessPoint> accessPoints) {
        // The pending timeout is cancelled because results came; they are then read through
        // getScanResult.
        removeScanTimeOutMsg();
        Message message = activityHandler.obtainMessage(MSG_WTSCANRESULT);
        activityHandler.sendMessage(message);
    }

    /**
     * Milliseconds from currentTimeMillis, set in onReceiveFiles and at completion; -1 until then.
     */
    public long mStartTime = -1;
    public long mEndTime = -1;

    @Override
    public void onAnimationEnd() {
        Utils.playAudio(getActivity(), null, false);
        activityHandler.removeMessages(MSG_REFRESH_ADAPTER);
        // Elapsed seconds: 12500 ms gives 12.5, written as "12.50 ". Above 100 seconds, decimals
        // are dropped, so 150000 ms gives "150 ".
        float costTime = (mEndTime - mStartTime) / (1000f);
        // Index 0 is sent as the size and index 1 as its unit.
        String[] value = Utils.caculateStorage((long) mReceivedTotalLength);
        Intent intent = new Intent(mContext, ReceiCompleteActivity.class);
        intent.putExtra("send_file", String.valueOf(fileNum));
        intent.putExtra("send_size", value[0]);
        intent.putExtra("send_unit", value[1]);
        String format = "%.2f ";
        if (costTime > 100) {
            format = "%.0f ";
        }
        intent.putExtra("send_time", String.format(format, costTime));
        Bundle mBundle = new Bundle();
        ArrayList<FileInfo> filelist = new ArrayList<>();
        // Passes only entries with no relativePath or one equal to fileName. An entry with
        // relativePath a/b.txt and fileName b.txt is left out.
        for (FileInfo info : files) {
            if (info.relativePath == null || info.relativePath.equals(info.fileName)) {
                filelist.add(info);
            }
        }
        mBundle.putSerializable("files", filelist);
        intent.putExtras(mBundle);
        startActivity(intent);
        mContext.overridePendingTransition(R.anim.cshare_activity_in, R.anim.cshare_activity_out);
        // The host activity finishes, so back from the completion screen does not return here.
        mContext.finish();

    }

    /**
     * Marks the transfer both cancelled and complete, then posts one refresh. That refresh leaves
     * the bar unchanged, stops the timer and puts the radar in its complete state.
     */
    private void TransferCancel() {
        sendCancel = true;
        transferComplete = true;
        Message message = activityHandler.obtainMessage(MSG_REFRESH_ADAPTER);
        activityHandler.sendMessage(message);
    }

}
