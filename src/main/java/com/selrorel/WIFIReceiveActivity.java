/*
 * Hosts the receive fragment in a single container and owns a WifiScanner, whose receiver is
 * registered in onStart and unregistered in onDestroy. A full wake lock is acquired in onResume
 * and released in onPause. The fragment's closeTransfer runs in onDestroy and from the exit
 * dialog. Back asks for confirmation while a transfer still looks active.
 */
package com.selrorel;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.selrorel.analysis.umeng.UMengAnalysisUtil;
import com.selrorel.core.wifi.WifiScanner;
import com.selrorel.fragment.WIFIReceiveFragment;
import com.selrorel.sharing.R;
import com.selrorel.view.CustomDialog;

public class WIFIReceiveActivity extends FragmentActivity {
	private static final String TAG = "WIFIReceiveActivity";

	private WifiScanner mWifiScanner;

	/**
	 * Read in onBackPressed to decide whether to confirm, and closed in onDestroy and in the exit
	 * dialog.
	 */
	public WIFIReceiveFragment wifiScanFragment;
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cshare_fragment_stack);
		mWifiScanner = new WifiScanner(getApplicationContext());
		wifiScanFragment = WIFIReceiveFragment.newInstance();
		addFragmentToStack(wifiScanFragment);
		// Initialize WakeLock to prevent sleep for long running task.
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Created here but not held; holding starts in onResume.
		wakeLock = powerManager.newWakeLock(
				PowerManager.FULL_WAKE_LOCK, "CshareLock");
	}
	private void loadNativeAd() {

	}

	public WifiScanner getWifiScanner() {
		return mWifiScanner;
	}

	/**
	 * Replaces whatever fragment is in simple_fragment. Because addToBackStack is not called, back
	 * does not return to an earlier fragment.
	 */
	void addFragmentToStack(Fragment addFragment) {
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.replace(R.id.simple_fragment, addFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commit();
	}

	@Override
	protected void onStart() {
		super.onStart();
		mWifiScanner.registerReceiver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mWifiScanner.unregisterReceiver();
		wifiScanFragment.closeTransfer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Any exception from release, such as releasing a lock that is not held, is swallowed
			// so onPause still reaches the analytics call.
			wakeLock.release();
		} catch (Exception e) {
		}
		UMengAnalysisUtil.getInstance().onPause();
	}

	@Override
	public void onBackPressed() {
		// Asks before leaving only when all three conditions hold. For example, progress 40 with
		// the transfer incomplete and Wi-Fi connected shows the dialog, while progress 100 or a
		// dropped connection leaves at once.
		if (!wifiScanFragment.transferComplete
				&& wifiScanFragment.totalProgress != 100
				&& wifiScanFragment.isWifiConnected()) {
			exit();
		} else {
			super.onBackPressed();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Acquired here, as onPause releases it, so a pause without a stop keeps the device awake.
		wakeLock.acquire();
		UMengAnalysisUtil.getInstance().onResume();
	}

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
		// Cancel only dismisses the dialog and keeps the transfer running; OK closes the transfer
		// and then finishes the activity.
		builder.setPositiveButton(R.string.cshare_Ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						wifiScanFragment.closeTransfer();
						finish();
					}
				});

		builder.create().show();
	}



}
