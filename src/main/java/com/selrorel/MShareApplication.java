/*
 * Sets up the process once at launch and publishes shared state through static fields that other
 * classes read, such as the user info whose name InviteActivity uses for the hotspot. onCreate
 * reads version data, opens the FinalDb database, loads the user info and stores the WebView user
 * agent. It then picks the app folder, on external storage when mounted and otherwise in internal
 * files, prepares the image cache and installs a crash handler on the main thread.
 */
package com.selrorel;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.webkit.WebView;

import com.selrorel.bitmapfun.util.ImageFetcher;
import com.selrorel.obj.MsgUserInfo;
import com.selrorel.sharing.R;
import com.selrorel.tools.Constant;
import com.selrorel.tools.CrashHandler;
import com.selrorel.tools.Utils;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.tsz.afinal.FinalDb;

public class MShareApplication extends Application {
	/**
	 * A fixed pool of five threads shared by the whole app.
	 */
	public static Executor MAIN_EXECUTOR = Executors.newFixedThreadPool(5);
	public static String sVersionName;
	public static int sVersionCode;
	public static String sBuildVersion;
	public static MsgUserInfo info;
	public static FinalDb db;
	// 此处id是google analytics id，不是tracker id
	private static final String GA_PROPERTY_ID = "UA-00000000-0";
	private static final int GA_DISPATCH_PERIOD = 30;
	private static final boolean GA_IS_DRY_RUN = false;
	public static Context mContext;
	private String UserAgent;
	
	private static MShareApplication sContext = null;
	
	/**
	 * getInstance returns null until the system creates the application object.
	 */
	public MShareApplication(){
		sContext = this;
	}
	
	public static MShareApplication getInstance(){
		return sContext;
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		this.getAppVersionInfo();
		mContext  = this;
		db = FinalDb.create(this);
        info = Utils.getUserInfo(this);
		/**
		 * 保存用户的UserAgent
		 */
        UserAgent = new WebView(this).getSettings().getUserAgentString();
		// Both branches set a path ending in "/", so callers can append file names directly.
		if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			Constant.APPFOLDER = Environment.getExternalStorageDirectory() + "/MShare/";
		} else {
			File cacheDir = getFilesDir();
			Constant.APPFOLDER = cacheDir.getAbsolutePath() + "/";
		}
		ImageFetcher.prepare(MShareApplication.this, "filetransfer/imagecache");
        // Set only on the thread running onCreate, the main thread. It writes a crash log,
        // relaunches WIFIMainActivity in a new task (required when starting from a non-activity
        // context) and ends the process.
        Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				CrashHandler.getInstance().outputCrashLog(MShareApplication.this, ex);
				ex.printStackTrace();
				Intent intent = new Intent(MShareApplication.this, WIFIMainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				System.exit(0);
			}
		});

	}
	
    /**
     * If the package lookup fails, the version fields keep their defaults of null and 0.
     */
    public void getAppVersionInfo() {
        try {
            PackageInfo pkg = getPackageManager().getPackageInfo(getPackageName(), 0);
            sVersionName = pkg.versionName;
            sVersionCode = pkg.versionCode;
            sBuildVersion = getString(R.string.cshare_buildnummer);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
