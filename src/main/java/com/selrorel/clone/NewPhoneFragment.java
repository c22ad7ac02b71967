/*
 * Drives the receiving side of a phone-to-phone clone over Wi-Fi: it scans for access points whose
 * SSID contains "MShare", joins one (on its own when exactly one is found, otherwise from a tapped
 * grid item), waits for a DHCP gateway and opens a CUserClient to that gateway as the server.
 * Callbacks from the scanner, the client connection and the scan view become messages on
 * ActivityHandler, which runs handleWifiMessage on the thread that created it. Once file headers
 * arrive, a one-second timer posts refresh messages that drive the progress view until the
 * transfer completes or is cancelled. After the view's animation ends, a background thread imports
 * contact.txt and sms.txt, and finish() opens the completion screen.
 */
package com.selrorel.clone;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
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
import com.selrorel.view.CustomProgressDialog;
import com.selrorel.view.ReceiveScanView;
import com.selrorel.wifiadmin.WTBroadcast;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class NewPhoneFragment extends Fragment implements WTBroadcast.EventHandler,
		ClientConnection.IClientConnectionListener, MShareWifiManager.OnNetworkStateChangedListener,
		WifiScanner.OnScanResultListener, ReceiveScanView.onReceiveListener {
	private static final String TAG = "WIFIReceiveFragment";
	/**
	 * Message codes carried in Message.what; handleWifiMessage switches on them to pick the step
	 * to run.
	 */
	public static final int MSG_WT_SEARCHTIMEOUT = 0;
	public static final int MSG_WTSCANRESULT = 1;// 扫描可用WiFi
	public static final int MSG_WT_CONNECT_RESULT = 2;// 连接已选WiFi结果
	public static final int MSG_SERVER_READY = 3;
	public static final int MSG_REFRESH_ADAPTER = 4;
	public static final int MSG_SHOW_SCAN_RESULT = 5;// 显示接收文件服务器
	public static final int MSG_STOP_SCAN_SERVICE = 6;// 停止扫描服务
	public static final int MSG_RETRY = 7;// 重新搜索
	public static final int MSG_TRANSFER_FINISH = 10;
	public static final int MSG_CLONE_DATA_FINISH = 11;
	public static final int MSG_TRANSFER_CANCEL = 9;

	private ConnectivityManager mConnectivityManager;

	/**
	 * Set once the device has joined an MShare network; it stops the SSID-prefix branch of
	 * MSG_WT_CONNECT_RESULT from starting a second server connection.
	 */
	private boolean wifiConnected;

	private FileReceiveAdapter fileReceiveAdapter;

	/**
	 * Header list from onReceiveFiles; the refresh step sums progress over it and finish() builds
	 * the result list from it.
	 */
	private List<FileInfo> files;
	/**
	 * Sum of fileProgressLength over non-directory entries, recomputed on each refresh and passed
	 * to finish() as the received size.
	 */
	float mReceivedTotalLength = 0;
	/**
	 * Written from the timer thread: the number of files whose received length has reached their
	 * size.
	 */
	int mFinishedItems = 0;

	/**
	 * Directories are not counted; onClose treats zero as "no file list ever arrived" and restarts
	 * the search instead of cancelling.
	 */
	int fileNum = 0;// 总文件数
	long fileSize = 0;// 总文件大小

	private ReceiveScanView mScanLayout;

	/**
	 * Filtered MShare scan results, also the backing list of mShareUserAdapter, so it is cleared
	 * and refilled in place rather than replaced.
	 */
	public List<ScanResult> mScanResult = new ArrayList<ScanResult>();
	private Resources mResources;

	/**
	 * Set when this fragment asked to join a network; it lets the next connect-result message
	 * proceed whatever the SSID, and that message clears it.
	 */
	private boolean startConnect = false;

	// 是否直接点击扫描结果连接WIFI
	private boolean mDirectConnect = false;

	/**
	 * BSSID of the server being joined; getScanResult leaves this access point out of the list,
	 * and onPause and retrySearch clear it.
	 */
	private String mCurServerBSSID;

	protected TextView titleTextView;
	protected ImageView titleImageView;

	protected ImageButton backButton;
	protected ImageButton leftButton;
	public boolean transferComplete = false;// 是否接收完需要更新进度

	public int totalProgress = 0;// 总文件接收完成的进度
	private CUserClient mUserClient;
	/**
	 * Views that showLayout toggles; only the multi-user grid layout is added here.
	 */
	private List<View> layoutViews = new ArrayList<View>();

	private View mMultiUserLayout;

	private WifiScanner mWifiScanner;

	private NewPhoneActivity mContext;

	private Timer refreshTimer;// 更新界面的进度
	private ShareUserAdapter mShareUserAdapter;

	private Dialog mProgressDialog;

	private GridView mUserGridView;

	/**
	 * Set by TransferCancel so the final refresh stops pushing progress to the scan view.
	 */
	private boolean sendCancel = false;

	/**
	 * Stamped when headers arrive and when the transfer completes; finish() divides their
	 * difference by 1000 to report seconds.
	 */
	public long mStartTime = -1;
	public long mEndTime = -1;
	private ActivityHandler activityHandler;
	private View mRootView;

	public static NewPhoneFragment newInstance() {
		return new NewPhoneFragment();
	}

	/**
	 * The host activity is cast to NewPhoneActivity, so the fragment only works inside it; the
	 * scanner comes from that activity, and the listeners must be set before init() starts
	 * scanning.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = (NewPhoneActivity) getActivity();
		mResources = mContext.getResources();
		activityHandler = new ActivityHandler(this);
		mWifiScanner = mContext.getWifiScanner();
		mWifiScanner.setOnNetworkStateChangedListener(this);
		mWifiScanner.setOnScanResultListener(this);
		mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		mShareUserAdapter = new ShareUserAdapter(mContext, R.layout.cshare_share_user_item, mScanResult);

		Log.d(TAG, "WIFIReceiveFragment:onCreate");
		mIsDialogShowing = false;

		init();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The default logo is set first and then replaced by the image that Utils.getHeadImage
		// resolves for the user.
		mRootView = inflater.inflate(R.layout.cshare_fragment_scan, null);
		mScanLayout = (ReceiveScanView) mRootView.findViewById(R.id.receiveViewLayout);
		mScanLayout.setServerLogo(R.drawable.logo_default);
		mScanLayout.setServerName(MShareApplication.info.userName);
		mScanLayout.setServerLogo(Utils.getHeadImage(MShareApplication.info.headImage));
		mScanLayout.register(this);

		mMultiUserLayout = mRootView.findViewById(R.id.multiUserLayout);
		layoutViews.add(mMultiUserLayout);
		mUserGridView = (GridView) mRootView.findViewById(R.id.userGridView);

		mRootView.findViewById(R.id.mobogenie_lite_guide).setOnClickListener(downloadMoboLiteClick);

		leftButton = (ImageButton) mRootView.findViewById(R.id.titleBackBtn);
		titleTextView = (TextView) mRootView.findViewById(R.id.titleTextView);
		titleImageView = (ImageView) mRootView.findViewById(R.id.titleImageView);

		mUserGridView.setAdapter(mShareUserAdapter);
		mUserGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// A tap counts as a direct connect, so later scans neither auto-join nor reshow the
			// grid while this join is pending.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ScanResult scanResult = mScanResult.get(position);
				if (scanResult != null) {
					if (!mDirectConnect)
						mDirectConnect = true;
					clickReconnectServer(scanResult);
					mUserGridView.setVisibility(View.GONE);
				}
			}
		});
		showBackButton();
		showTitle(getResources().getString(R.string.cshare_zero_date_receive));
		return mRootView;
	}

	public boolean isWifiConnected() {
		return wifiConnected;
	}

	/**
	 * Shows the view in layoutViews whose id matches and hides the rest; for an id not in the
	 * list, such as receiveViewLayout, every listed view is hidden and nothing is shown.
	 */
	private void showLayout(int id) {
		for (View view : layoutViews) {
			if (view.getId() == id) {
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.GONE);
			}
		}
	}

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
					getActivity().onBackPressed();
				}
			});
		}
	}

	/**
	 * 主动点击重新连接扫描结果中某一项
	 */
	private void clickReconnectServer(ScanResult scanResult) {
		// Returns early without changing state when there is no SSID to join.
		if (scanResult == null || scanResult.SSID == null) {
			return;
		}
		transferComplete = false;
		// An existing client is closed and the thread sleeps 500 ms so the old connection is down
		// before a new network is joined; this sleep blocks the calling thread.
		if (mUserClient != null) {
			mUserClient.close();
			try {
				// 保证关闭客户端后，隔端时间再开启客户端
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// When addNetwork returns -1 the switch is skipped, but the fragment still enters the
		// connecting state below.
		WifiConfiguration configuration = MShareWifiManager.generateWifiSoftAPConfig2(scanResult.SSID);
		int netId = mWifiScanner.addNetwork(configuration);
		if (netId != -1) {
			mWifiScanner.disconnect();
			mWifiScanner.enableNetwork(netId, true);
			mWifiScanner.reconnect();
		}
		// Marks the join as requested by this fragment and records the BSSID, so later scans leave
		// this server out of the list.
		startConnect = true;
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
		// The pending search timeout is removed so it cannot fire while paused, and the target
		// BSSID is forgotten, so the next scan may list it again.
		super.onPause();
		Utils.playAudio(getActivity(), null, false);

		mWifiScanner.pause();
		removeScanTimeOutMsg();

		mCurServerBSSID = null;
	}

	@Override
	public void onResume() {
		super.onResume();

		mWifiScanner.resume();

		// While a direct connect is in progress the view keeps its current status; otherwise it
		// returns to searching, and the timeout is armed again in both cases.
		if (!mDirectConnect) {
			mScanLayout.setStatus(ReceiveScanView.STATUS_SEARCHING);
		}
		sendScanTimeOutMsgDelayed(Constant.SCAN_DELAY_MILLIS);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The refresh timer runs on its own thread and has to be cancelled here, or it keeps
		// posting refresh messages after the fragment is gone.
		if (refreshTimer != null)
			refreshTimer.cancel();
		mScanLayout.unregister(this);
		Utils.playAudio(getActivity(), null, false);
	}

	/**
	 * Joins the given server network. From Lollipop on it goes through enableNework with the
	 * quoted SSID and one extra try; on older versions it adds a generated configuration and falls
	 * back to a saved one.
	 */
	private void startDirectConnectService(ScanResult result) {
		if (!isAdded())
			return;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (result.SSID != null) {
				enableNework("\"" + result.SSID + "\"", mContext, 1);
				startConnect = true;
				mDirectConnect = true;
				mCurServerBSSID = result.BSSID;
			}
		} else {
			if (result.SSID != null) {
				// The regex matches a backslash followed by a quote and keeps only the quote, so
				// a\"b becomes a"b before the configuration is built.
				String name = result.SSID.replaceAll("\\\\\"", "\"");
				WifiConfiguration configuration = MShareWifiManager.generateWifiSoftAPConfig2(name);
				int netId = mWifiScanner.addNetwork(configuration);
				// When the network cannot be added, the first saved configuration whose SSID
				// contains the name is used instead.
				if (netId == -1) {
					WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
					List<WifiConfiguration> configRead = wm.getConfiguredNetworks();
					for (WifiConfiguration c : configRead) {
						if (c.SSID.contains(name)) {
							netId = c.networkId;
							break;
						}
					}
				}
				if (netId != -1) {
					mWifiScanner.disconnect();
					mWifiScanner.enableNetwork(netId, true);
					mWifiScanner.reconnect();
				} else {
					Map<String, String> params = new HashMap<String, String>();
					params.put("os", new StringBuilder(Build.BOARD).append("  ").append(Build.DEVICE).append("  ")
							.append(Build.VERSION.RELEASE).toString());
					MobclickAgent.onEvent(mContext, "connect_wifi_netid_1", params);
				}
				startConnect = true;
				mDirectConnect = true;
				mCurServerBSSID = result.BSSID;

			}
		}
	}

	/**
	 * Turns Wi-Fi on, enables every saved network that matches ssid and disables all others. When
	 * none match and tries is above zero, it adds a generated configuration and calls itself with
	 * tries minus one, so a call with 1 makes at most one extra pass. The returned flag comes only
	 * from this call's own loop.
	 */
	boolean enableNework(String ssid, Context cxt, int tries) {
		boolean state = false;
		WifiManager wm = (WifiManager) cxt.getSystemService(Context.WIFI_SERVICE);
		if (wm.setWifiEnabled(true)) {
			List<WifiConfiguration> networks = wm.getConfiguredNetworks();
			boolean findSSID = false;
			for (WifiConfiguration wifiConfig : networks) {

				// A match is either equal or contained: the quoted "\"MShare_x\"" matches a saved
				// SSID of "\"MShare_x\"" or any saved SSID that is a substring of it.
				if (wifiConfig.SSID.equals(ssid) || ssid.contains(wifiConfig.SSID)) {
					state = wm.enableNetwork(wifiConfig.networkId, true);
					findSSID = true;
				} else {

					// Disabling every other saved network keeps the system from reconnecting to
					// one of those networks instead of the target.
					wm.disableNetwork(wifiConfig.networkId);
				}

			}
			if (!findSSID && tries > 0) {
				WifiConfiguration configuration = MShareWifiManager.generateWifiSoftAPConfig2(ssid, 1, mContext, "");
				mWifiScanner.addNetwork(configuration);

				Map<String, String> params = new HashMap<String, String>();
				params.put("os", new StringBuilder(Build.BOARD).append("  ").append(Build.DEVICE).append("  ")
						.append(Build.VERSION.RELEASE).toString());
				MobclickAgent.onEvent(mContext, "enableNetwork_findwififaild", params);
				enableNework(ssid, cxt, tries - 1);
			}
			// Reconnect runs at the end of every pass, nested passes included.
			wm.reconnect();
		}
		return state;
	}

	private void revertDirectConnectStates() {
		mDirectConnect = false;
		startConnect = false;
	}

	private void revertCurrentBSSID() {
		mCurServerBSSID = null;
	}

	/**
	 * 初始化扫描服务
	 */
	private void init() {
		// Saves the data preference (closeTransfer restores it), makes sure Wi-Fi is on, starts
		// scanning and arms the first search timeout.
		mScanResult.clear();
		mWifiScanner.saveDataPreference();
		if (!mWifiScanner.isWifiEnabled()) {
			mWifiScanner.setWifiEnabled(true);
		}
		mWifiScanner.start();
		sendScanTimeOutMsgDelayed(Constant.SCAN_DELAY_MILLIS);

	}

	public boolean isWifiConnect() {
		return mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
	}

	/**
	 * Runs every posted message on the handler's thread, the thread that created the handler in
	 * onCreate, so the view updates here are done on that thread.
	 */
	public void handleWifiMessage(Message msg) {
		switch (msg.what) {
		case MSG_WT_SEARCHTIMEOUT:
			// When no MShare network is found, retrySearch arms the timeout again, so the search
			// repeats until a server appears or the fragment pauses.
			if (!getScanResult()) {
				if (!mIsDialogShowing) {
				}
				retrySearch();
			}
			break;
		case MSG_WTSCANRESULT:
			getScanResult();
			break;
		case MSG_WT_CONNECT_RESULT:
			WifiInfo wifiInfo = mWifiScanner.getConnectionInfo();
			String SSID = wifiInfo.getSSID();
			// Proceeds when this fragment asked to join, or when the current SSID begins with the
			// quoted "MShare_" prefix and no server connection exists yet; getSSID reports quoted
			// names, hence the leading quote.
			if (startConnect || (SSID != null && SSID.startsWith("\"MShare_") && !wifiConnected)) {
				startConnect = false;
				String clientName = Utils.getSenderName(SSID);
				int clientHead = Utils.getHeadImage(SSID);
				if (!TextUtils.isEmpty(SSID)) {
					if (SSID.contains("MShare")) {
						wifiConnected = true;
						mScanLayout.showClient(clientName, clientHead);
						connectServer();
						MobclickAgent.onEvent(mContext, "CONNECT_WIFI_POINT");
					} else {
						Log.w(TAG, "handleWifiMessage m_nWTConnectResult(SSID):" + SSID);
						retrySearch();
					}
				}
			}
			break;
		// Directories are skipped; with files of 400 and 600 bytes holding 200 and 300 received,
		// the sum is 500 of 1000 and progress is 50; the int cast truncates, so 99.9 shows as 99.
		case MSG_REFRESH_ADAPTER:
			try {
				fileReceiveAdapter.notifyDataSetChanged();
				float currentTotalLength = 0;
				float totalLength = 0;
				for (FileInfo info : files) {
					if (info.IsDir) {

					} else {
						currentTotalLength += info.fileProgressLength;
						totalLength += info.fileSize;
					}
				}
				mReceivedTotalLength = currentTotalLength;
				totalProgress = (int) (currentTotalLength / totalLength * 100);
				if (!sendCancel)
					mScanLayout.updateProgress(totalProgress);
				if (totalProgress == 100) {
					transferComplete = true;

				}
				// Reached either at 100 percent or after TransferCancel; it stops the timer and
				// sets the complete status, and the later data import starts from the scan view's
				// onAnimationEnd callback.
				if (transferComplete) {
					mEndTime = System.currentTimeMillis();
					refreshTimer.cancel();
					mScanLayout.removeClient();
					mScanLayout.setStatus(ReceiveScanView.STATUS_COMPLETE);
					mScanLayout.getStatusTv().setText(R.string.complete_text);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
		case MSG_SHOW_SCAN_RESULT:
			// During a direct connect the radar sound and the receive view stay up; otherwise the
			// sound stops and the grid of servers is shown.
			if (!mDirectConnect) {
				Utils.playAudio(getActivity(), null, false);
				showLayout(R.id.multiUserLayout);
			}
			mShareUserAdapter.notifyDataSetChanged();
			if (mScanResult == null) {
				mMultiUserLayout.setVisibility(View.INVISIBLE);
			}

			break;
		// Posted by onClose when the connection closed before any file list arrived.
		case MSG_RETRY:
			mMultiUserLayout.setVisibility(View.INVISIBLE);
			mScanLayout.removeClient();
			retrySearch();
			break;
		case MSG_TRANSFER_CANCEL:
			TransferCancel();
			break;
		case MSG_CLONE_DATA_FINISH:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Sets the dialog flag and shows a confirm dialog only when AppInfoUtil reports that the
	 * checked package is not installed; both buttons dismiss it, and the positive one also logs an
	 * analytics action.
	 */
	public void showGuideDialog() {
		mIsDialogShowing = true;
		if (AppInfoUtil.isAppInstall("com.magic.launcher") == true) {

		} else {
			if (mContext != null || mContext instanceof Activity) {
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
		}

	}

	/**
	 * Rebuilds mScanResult from the scanner's results, keeping SSIDs that contain "MShare" and are
	 * not the server being joined; with three such entries, one matching mCurServerBSSID, two
	 * remain and the grid is shown. The return value tells the timeout step whether to retry.
	 */
	private boolean getScanResult() {
		List<ScanResult> scanResults = mWifiScanner.getScanResults();
		if (scanResults == null) {
			mScanResult.clear();
			return false;
		} else {
			int size = scanResults.size();
			if (size > 0) {
				mScanResult.clear();
				for (int i = 0; i < size; ++i) {
					ScanResult scanResult = scanResults.get(i);
					if (scanResult.SSID != null && scanResult.SSID.contains("MShare")) {
						if (mCurServerBSSID == null || !mCurServerBSSID.equals(scanResult.BSSID))
							mScanResult.add(scanResult);
					}
				}

				// 如果搜到一个 直接连接不再显示列表
				if (mScanResult.size() == 1 && (!mDirectConnect)) {
					mMultiUserLayout.setVisibility(View.INVISIBLE);
					Utils.playAudio(mContext, "radar_scan.mp3", true);
					startDirectConnectService(mScanResult.get(0));
				}

				if (mScanResult.size() > 0) {
					activityHandler.sendEmptyMessage(MSG_SHOW_SCAN_RESULT);
					return true;
				} else
					return false;

			} else {
				return false;
			}
		}

	}

	/**
	 * 连接接收服务器
	 */
	private void connectServer() {
		// Any open client is closed first, and all waiting happens on a new thread so the handler
		// thread is not blocked.
		if (mUserClient != null && !mUserClient.isClose()) {
			mUserClient.close();
		}
		new Thread() {
			@Override
			public void run() {
				int attempts = 0;
				DhcpInfo dhcpInfo = null;
				// Polls DHCP every 500 ms for at most 21 reads; attempts ends as the number of
				// reads made when the gateway appears, or 22 when none does.
				while (attempts++ <= 20) {
					dhcpInfo = mWifiScanner.getDhcpInfo();
					if (dhcpInfo != null && dhcpInfo.gateway != 0)
						break;
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// 多次尝试后仍未拿到网关地址，放弃连接
				if (dhcpInfo == null || dhcpInfo.gateway == 0)
					return;
				// The gateway of the joined network is taken as the server address; Formatter
				// turns the packed int into dotted form.
				String serverIp = Formatter.formatIpAddress(dhcpInfo.gateway);
				Log.d(TAG, "dhcpInfo=" + dhcpInfo);
				Log.d(TAG, "serverIp=" + serverIp);
				mUserClient = new CUserClient(MShareApplication.info, serverIp);
				mUserClient.setConnectionListener(NewPhoneFragment.this);
				// The wait grows with the polls made: a gateway on the third read gives 1000 * 3 +
				// 2000 = 5000 ms before connecting.
				long timeout = 1000 * attempts + 2000;
				try {
					Thread.sleep(timeout);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mUserClient.connect(Constant.SHARE_SERVER_PORT);
			}
		}.start();
	}

	/**
	 * 重新搜索热点
	 */
	private void retrySearch() {
		// Drops the current list and resets the direct-connect flags and BSSID so the next scan
		// can auto-join again, then re-arms the timeout and logs an analytics event.
		mScanResult.clear();
		revertDirectConnectStates();
		revertCurrentBSSID();
		sendScanTimeOutMsgDelayed(Constant.SCAN_DELAY_MILLIS);
		Map<String, String> params = new HashMap<String, String>();
		params.put("os_version", Build.VERSION.RELEASE);
		MobclickAgent.onEvent(mContext, "RESEARCH_WIFI", params);
	}

	@Override
	public void handleConnectChange() {
		Message msg = activityHandler.obtainMessage(MSG_WT_CONNECT_RESULT);
		activityHandler.sendMessage(msg);
	}

	@Override
	public void scanResultsAvailable() {
		Message msg = activityHandler.obtainMessage(MSG_WTSCANRESULT);
		activityHandler.sendMessage(msg);
	}

	@Override
	public void wifiStatusNotification() {

	}

	@Override
	public void onReceiveFiles(final List<FileInfo> fileInfo) {
		files = fileInfo;
		mStartTime = System.currentTimeMillis();
		Log.d("WIFIScanFragment", "receive head:" + fileInfo);
		fileNum = 0;
		fileSize = 0;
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
				// The adapter is built over the same list the timer reads, so progress written
				// into the FileInfo objects shows up on the next refresh.
				fileReceiveAdapter = new FileReceiveAdapter(mContext, R.layout.cshare_file_transfer_item,
						activityHandler, fileInfo);
			}
		});

		// A previous timer is cancelled so only one posts refresh messages; the new one fires at
		// once and then every 1000 ms until transferComplete is set.
		if (refreshTimer != null)
			refreshTimer.cancel();
		refreshTimer = new Timer();
		refreshTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (!transferComplete) {
					int finishedItems = 0;
					for (FileInfo info : fileInfo) {
						if (info.IsDir) {} else {
							if (info.fileProgressLength >= info.fileSize) {
								finishedItems++;
							}
						}
					}
					Message msg = new Message();
					msg.what = MSG_REFRESH_ADAPTER;
					mFinishedItems = finishedItems;
					activityHandler.sendMessage(msg);
				}
			}
		}, 0, 1000);

	}

	/**
	 * Imports a received file from Constant.APPFOLDER when it exists and can be read; it runs on a
	 * background thread started by onAnimationEnd.
	 */
	private void dailFinishItem(String fileName) {
		if (TextUtils.equals(fileName, "contact.txt")) {
			Log.d("gggl", "start sync contast.txt");
			String filePath = Constant.APPFOLDER + "contact.txt";
			if (new File(filePath).exists()) {
				byte[] buffer = Utils.readBytesFromLocal(filePath);
				if (buffer != null) {
					String data = new String(buffer);
					// One contact per line, comma-separated key=value fields: "name=X,number=5"
					// sets the name to X and adds 5 to the numbers list.
					String[] dataItems = data.split("\n");
					List<ContactBean> contactBeanList = new ArrayList<ContactBean>();
					for (String contactItem : dataItems) {
						String[] contactItemList = contactItem.split(",");
						ContactBean cb = new ContactBean();
						for (String item : contactItemList) {
							if (item.startsWith("name")) {
								cb.name = item.split("=")[1];
							} else if (item.startsWith("email")) {
								cb.email = item.split("=")[1];
							} else if (item.startsWith("number")) {
								String[] numberList = item.split("=")[1].split(",");
								for (String number : numberList) {
									cb.numbers.add(number);
								}
							}
						}
						contactBeanList.add(cb);
					}
					ContactManager cm = new ContactManager();
					cm.addContact(MShareApplication.getInstance(), contactBeanList);
					Log.d("gggl", "end sync contast.txt");
				}
			}
		} else if (TextUtils.equals(fileName, "sms.txt")) {
			Log.d("gggl", "start sync sms.txt");
			String filePath = Constant.APPFOLDER + "sms.txt";
			if (new File(filePath).exists()) {
				byte[] buffer = Utils.readBytesFromLocal(filePath);
				if (buffer != null) {
					String data = new String(buffer);
					// One message per line with "~"-separated fields in a fixed order:
					// "5~hi~1000~1" gives address 5, body hi, dateTime 1000 and type 1.
					String[] dataItems = data.split("\n");
					List<SmsBean> smsBeanList = new ArrayList<SmsBean>();
					for (String smsItem : dataItems) {
						String[] smsItemList = smsItem.split("~");
						SmsBean sb = new SmsBean();
						sb.address = smsItemList[0];
						sb.data = smsItemList[1];
						sb.dateTime = Long.valueOf(smsItemList[2]);
						sb.type = Integer.valueOf(smsItemList[3]);
						smsBeanList.add(sb);
					}
					SmsManager sm = new SmsManager();
					sm.writeSms(MShareApplication.getInstance(), smsBeanList);
					Log.d("gggl", "end sync sms.txt");
				}
			}
		}
	}

	@Override
	public void onClose() {
		Log.v("WIFIReceiveFragment", "onClose()");

		activityHandler.removeMessages(MSG_RETRY);
		if (fileNum == 0) {
			Message msg = activityHandler.obtainMessage(MSG_RETRY);
			activityHandler.sendMessage(msg);
			Map<String, String> params = new HashMap<String, String>();
			params.put("os_version", Build.VERSION.RELEASE);
			MobclickAgent.onEvent(mContext, "CONNECT_SERVER_TIMEOUT", params);
		} else if (!transferComplete) {
			Message msg = activityHandler.obtainMessage(MSG_TRANSFER_CANCEL);
			activityHandler.sendMessage(msg);
		}
	}

	@Override
	public void onServerReady() {
		activityHandler.sendEmptyMessage(MSG_SERVER_READY);
	}

	/**
	 * Static, with a weak reference, so queued messages do not keep the fragment alive; once it is
	 * collected, messages are dropped.
	 */
	public static class ActivityHandler extends Handler {
		private WeakReference<NewPhoneFragment> mFragment;

		public ActivityHandler(final NewPhoneFragment fragment) {
			mFragment = new WeakReference<NewPhoneFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			if (mFragment.get() != null) {
				mFragment.get().handleWifiMessage(msg);
			}
		}
	}

	/**
	 * Closes the server client and every file-receive client, then restores the data preference
	 * saved in init().
	 */
	public void closeTransfer() {
		if (mUserClient != null)
			mUserClient.close();
		FileReceiveClient.closeAllClient();
		mWifiScanner.restoreDataPreference();
	}

	@Override
	public void handleWIFIDisconnect() {
		if (mUserClient != null)
			mUserClient.close();
	}

	@Override
	public void onNetworkStateChanged(boolean connected) {
		if (connected) {
			Message msg = activityHandler.obtainMessage(MSG_WT_CONNECT_RESULT);
			activityHandler.sendMessage(msg);
		} else {
			if (mUserClient != null)
				mUserClient.close();
		}
	}

	private void sendScanTimeOutMsgDelayed(long delayMillis) {
		Message msg = activityHandler.obtainMessage(MSG_WT_SEARCHTIMEOUT);
		activityHandler.sendMessageDelayed(msg, delayMillis);
	}

	private void removeScanTimeOutMsg() {
		activityHandler.removeMessages(MSG_WT_SEARCHTIMEOUT);
	}

	@Override
	public void onScanErrorOccurs() {
		removeScanTimeOutMsg();
		Message msg = activityHandler.obtainMessage(MSG_WT_SEARCHTIMEOUT);
		activityHandler.sendMessage(msg);
	}

	@Override
	public void onScanResultUpdateChanged(List<AccessPoint> accessPoints) {
		removeScanTimeOutMsg();
		Message msg = activityHandler.obtainMessage(MSG_WTSCANRESULT);
		activityHandler.sendMessage(msg);
	}

	/**
	 * Set by showGuideDialog and the guide click, and reset to false in onCreate.
	 */
	public boolean mIsDialogShowing = false;

	private View.OnClickListener downloadMoboLiteClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mIsDialogShowing = true;
			GooglePlayUtil.showMobogenie("search_divice");
			UMengAnalysisUtil.getInstance().onAction("search_divice");
		}
	};

	@Override
	public void onAnimationEnd() {
		showWaitDlg();
		new Thread() {
			public void run() {
				dailFinishItem("contact.txt");
				dailFinishItem("sms.txt");
				Message msg = activityHandler.obtainMessage(MSG_CLONE_DATA_FINISH);
				activityHandler.sendMessage(msg);
			}
		}.start();
		
	}
	
	private void showWaitDlg() {
		// Created on first use and reused on later calls.
		if (mProgressDialog == null) {
			mProgressDialog = CustomProgressDialog.createLoadingDialog(getActivity(),
					getResources().getString(R.string.wait_sync_data_text));
		}
		mProgressDialog.show();
	}

	private void dismissDlg() {
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
	}

	/**
	 * Stops the dialog, audio and queued refreshes, then starts the completion activity with the
	 * file count, size, unit and time, and closes the host activity.
	 */
	private void finish() {
		dismissDlg();
		Utils.playAudio(getActivity(), null, false);
		activityHandler.removeMessages(MSG_REFRESH_ADAPTER);
		float time = (mEndTime - mStartTime) / (float) 1000;
		String[] value = Utils.caculateStorage((long) mReceivedTotalLength);
		Intent intent = new Intent(mContext, ReceiCompleteActivity.class);
		intent.putExtra("send_file", String.valueOf(fileNum));
		intent.putExtra("send_size", value[0]);
		intent.putExtra("send_unit", value[1]);
		// Over 100 seconds the time is shown without decimals, otherwise with two: 12.345 becomes
		// "12.35 ".
		intent.putExtra("send_time", String.format(time > 100 ? "%.0f " : "%.2f ", time));
		Bundle bundle = new Bundle();
		ArrayList<FileInfo> filelist = new ArrayList<FileInfo>();
		for (FileInfo info : files) {
			// Only top-level entries go into the result list, those with no relative path or with
			// a relative path equal to the file name.
			if (info.relativePath == null || info.relativePath.equals(info.fileName)) {
				filelist.add(info);
			}
		}
		bundle.putSerializable("files", filelist);
		intent.putExtras(bundle);
		startActivity(intent);
		mContext.overridePendingTransition(R.anim.cshare_activity_in, R.anim.cshare_activity_out);
		mContext.finish();
	}

	
	/**
	 * Marks the transfer both cancelled and complete, then posts one refresh so the completion
	 * step stops the timer and shows the complete state without a new progress value.
	 */
	private void TransferCancel() {
		sendCancel = true;
		transferComplete = true;
		Message msg = activityHandler.obtainMessage(MSG_REFRESH_ADAPTER);
		activityHandler.sendMessage(msg);
	}
}
