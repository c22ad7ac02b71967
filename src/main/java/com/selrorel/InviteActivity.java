/*
 * Turns the phone into a Wi-Fi hotspot named "MShare_" plus the user name, then starts an HTTP
 * server given this app's package file path, and shows the address both as coloured text and as a
 * QR code. onResume acquires a wake lock, registers the hotspot receiver and requests the hotspot
 * behind a blocking progress dialog. The hotspot manager reports back through
 * onWifiApStateChanged, which posts to wifiHandler so the view work runs on the main thread. On
 * success the handler builds the URL, starts the server and draws the QR code; on failure the
 * activity closes. onPause undoes each of these steps.
 */
package com.selrorel;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrorel.analysis.umeng.UMengAnalysisUtil;
import com.selrorel.core.wifi.MShareWifiManager;
import com.selrorel.core.wifi.WifiHotspotManager;
import com.selrorel.server.HttpFileServer;
import com.selrorel.sharing.R;
import com.selrorel.tools.Constant;
import com.selrorel.tools.StringUtils;
import com.selrorel.tools.Utils;
import com.google.zxing.WriterException;

import java.io.IOException;

public class InviteActivity extends BaseActivity implements WifiHotspotManager.OnHotspotStateChangedListener, View.OnClickListener {
	/**
	 * Message codes carried in msg.what from onWifiApStateChanged to wifiHandler.
	 */
	protected static final int CREATE_AP_SUCCESS = 0;
	protected static final int CREATE_AP_FAILED = 1;
	private TextView mSoftAPText;
	private View mOtherWayLayout;
	private PowerManager.WakeLock wakeLock;
	private PowerManager powerManager;
	private WindowManager windowManager;
	private ImageView zxImage;
	private HttpFileServer httpFileServer;
	private TextView mTextView5;
	private ProgressDialog ringProgressDialog;

	/**
	 * Created with the no-argument constructor while the activity is built, so messages are
	 * handled on the main thread, where touching views is allowed.
	 */
	private Handler wifiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CREATE_AP_SUCCESS:
				// The dialog was shown by createAPProcess before the hotspot was requested. It is
				// closed here, or by onPause.
				ringProgressDialog.dismiss();
				String ip = Utils.getLocalIpAddressV4();
				// wifi热点的默认地址是192.168.43.1，也有可能是其它的地址
				if (StringUtils.isEmpty(ip)) {
					ip = Constant.DEFAULTIP;
				}
				String url = "http://" + ip + ":" + Constant.HTTP_SHARE_PROT;
				setUrlView(url);
				// A new server is built on each successful hotspot start; onPause stops it, and
				// the next onResume leads here again.
				httpFileServer = new HttpFileServer(Constant.HTTP_SHARE_PROT, getPackageCodePath());
				startHttpServer();

				try {
					// The QR code is 90% of the screen width; for example, 1080 px gives 972 px
					// after the cast drops the fraction.
					int width = (int) (Utils.getScreenWidth(windowManager) * 0.9);
					Bitmap _bitmap = Utils.createQRCode(url, width);
					zxImage.setImageBitmap(_bitmap);
				} catch (WriterException e) {
					// ZXING-失败了
					e.printStackTrace();
				}

				break;
			case CREATE_AP_FAILED:
				// No hotspot means there is nothing to serve, so the page is closed.
				finish();
				break;
			}
		}
	};

	/**
	 * If start throws IOException, the error is only printed. The URL and QR code are still shown.
	 */
	private void startHttpServer() {
		if (httpFileServer != null)
			try {
				httpFileServer.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

	/**
	 * Indeterminate and not cancelable, so the user cannot dismiss the dialog while the hotspot is
	 * pending.
	 */
	public void launchRingDialog() {
		ringProgressDialog = ProgressDialog.show(InviteActivity.this, getString(R.string.cshare_invite_wait), getString(R.string.cshare_invite_enable_ap), true);
		ringProgressDialog.setCancelable(false);
		ringProgressDialog.setCanceledOnTouchOutside(false);
	}

	private WifiHotspotManager mHotspotManager;

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the acquire in onResume, so the screen can turn off once the page is hidden.
		wakeLock.release();
		// The hotspot is dropped below, so its wait dialog goes too; onResume shows a new one.
		ringProgressDialog.dismiss();
		if (httpFileServer != null) {
			httpFileServer.stop();
		}
		mHotspotManager.unregisterReceiver();
		// Turns the hotspot off. No configuration is needed to disable it.
		mHotspotManager.setSoftapEnabled(false, null);
		UMengAnalysisUtil.getInstance().onPause();
	}

	private void createAPProcess() {
		launchRingDialog();
		// Uses the same SSID text that onCreate shows in mSoftAPText.
		mHotspotManager.setSoftapEnabled(true,MShareWifiManager.generateWifiSoftAPConfig("MShare_"+MShareApplication.info.userName));
	}

	private void setUrlView(String url) {
		String text5 = getResources().getString(R.string.cshare_wifi_invite_down_load_URL1);
		text5 = String.format(text5, url);
		int color;
		int index = text5.indexOf(url);
		SpannableString cContent = new SpannableString(text5);
		// An opaque ARGB colour, used only for the URL part of the text.
		color = 0Xff2EB4D2;
		cContent.setSpan(new ForegroundColorSpan(color), index, url.length() + index, Spanned.SPAN_COMPOSING);
		mTextView5.setText(cContent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is registered before createAPProcess requests the hotspot; onPause reverses
		// these steps in turn.
		wakeLock.acquire();
		mHotspotManager.registerReceiver();
		createAPProcess();
		UMengAnalysisUtil.getInstance().onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cshare_activity_http_file_share);
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// FULL_WAKE_LOCK keeps the screen on while a friend scans the QR code. It is held only
		// between onResume and onPause.
		wakeLock = this.powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "CshareLock");
		showBackButton();
		showTitle(getResources().getString(R.string.cshare_invite_new_friends));
		mSoftAPText = (TextView) findViewById(R.id.softAPName);
		zxImage = (ImageView) findViewById(R.id.zxImage);
		mTextView5 = (TextView) findViewById(R.id.textView5);
		mOtherWayLayout = findViewById(R.id.invite_otherway_layout);
		mOtherWayLayout.setOnClickListener(this);
		String namehead = getResources().getString(R.string.cshare_invitation_wifi_name);
		mSoftAPText.setText(namehead+"MShare_"+MShareApplication.info.userName);
		windowManager = this.getWindowManager();
		// A shared manager obtained with the application context. The listener is set once here,
		// and later hotspot changes reach onWifiApStateChanged.
		mHotspotManager = WifiHotspotManager.getInstance(getApplicationContext());
		mHotspotManager.setHotspotStateChangedListener(this);
	}

	@Override
	public void onWifiApStateChanged(int state) {
		if (state == MShareWifiManager.WIFI_AP_STATE_ENABLED) {
			wifiHandler.sendEmptyMessage(CREATE_AP_SUCCESS);
		} else if (state == MShareWifiManager.WIFI_AP_STATE_FAILED) {
			wifiHandler.sendEmptyMessage(CREATE_AP_FAILED);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.invite_otherway_layout:
			startActivity(new Intent(InviteActivity.this, OtherInviteActivity.class));
			break;
		default:
			break;
		}
	}
}
