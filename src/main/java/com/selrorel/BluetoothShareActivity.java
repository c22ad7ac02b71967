/*
 * Offers the app's own install package over Bluetooth. A button asks the system to make the device
 * discoverable. Once the user accepts, the running APK is copied into the app folder and handed to
 * the Bluetooth share screen, or to any sending app if that screen is not present.
 */
package com.selrorel;

import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.selrorel.analysis.umeng.UMengAnalysisUtil;
import com.selrorel.sharing.R;
import com.selrorel.tools.Constant;
import com.selrorel.tools.Utils;

import java.io.File;

public class BluetoothShareActivity extends BaseActivity {
	private static final int REQUEST_DISCOVERABLE = 1;
	// 蓝牙设备共享300s
	private static final int DURATION = 300;
	private Button mSendButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cshare_activity_bluetooth_share);

		mSendButton = (Button) findViewById(R.id.bluetoothSend);
		mSendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendFile();
			}
		});
		showBackButton();
		showTitle(getResources().getString(R.string.cshare_bluetooth_invitation));
	}

	@Override
	protected void onResume() {
		super.onResume();
		UMengAnalysisUtil.getInstance().onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		UMengAnalysisUtil.getInstance().onPause();
	}

	private void sendFile() {
		// 请求蓝牙可见
		Intent discoverableIntent = new Intent(
				BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		discoverableIntent.putExtra(
				BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, DURATION);
		// The answer arrives in onActivityResult under REQUEST_DISCOVERABLE.
		startActivityForResult(discoverableIntent, REQUEST_DISCOVERABLE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_DISCOVERABLE:
			// bluetooth shared granted
			if (resultCode == DURATION) {
				String path = Constant.APPFOLDER + "MShare.apk";
				File apkFile = new File(path);
				// Removing an older copy first means the exists check after copying only passes if
				// this copy succeeded.
				if (apkFile.exists()) {
					apkFile.delete();
				}
				Utils.copyFile(getPackageCodePath(), Constant.APPFOLDER,
						"MShare.apk");
				if (apkFile.exists()) {
					Uri apkUri = Uri.fromFile(apkFile);
					try {
						Intent bluetoothIntent = new Intent(
								Intent.ACTION_SEND);
						bluetoothIntent.setType("application/*");
						// Naming the Bluetooth push activity directly skips the app chooser.
						// Devices without it throw ActivityNotFoundException and fall through to
						// the plain send intent below; any other exception is swallowed.
						bluetoothIntent
								.setClassName("com.android.bluetooth",
										"com.android.bluetooth.opp.BluetoothOppLauncherActivity");
						bluetoothIntent.putExtra(Intent.EXTRA_STREAM, apkUri);
						startActivity(bluetoothIntent);
					} catch (ActivityNotFoundException exp) {
						Intent sendIntent = new Intent(
								Intent.ACTION_SEND);
						sendIntent.setType("application/*");
						sendIntent.putExtra(Intent.EXTRA_STREAM, apkUri);
						startActivity(sendIntent);
					} catch (Exception e) {
					}
				}
			}
			break;
		}
	}
}
