/*
 * Home screen that shows the stored user name and avatar and opens the send, receive, history,
 * clone and web-share screens from its buttons. A popup menu anchored under the more icon offers
 * invite, settings and rate entries, and a native ad is requested once in onCreate. onResume
 * reloads the name and avatar from the shared MShareApplication.info, so edits made on other
 * screens appear on return. Back uses a two-press exit: the first press sets mPressBack, and
 * mHandler clears it three seconds later; onPause and onResume also clear it.
 */
package com.selrorel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selrorel.analysis.umeng.UMengAnalysisUtil;
import com.selrorel.clone.CloneActivity;
import com.selrorel.server.ShareList;
import com.selrorel.sharing.R;
import com.selrorel.tools.GooglePlayUtil;
import com.selrorel.tools.UIUtil;
import com.selrorel.tools.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;

public class WIFIMainActivity extends Activity implements View.OnClickListener {


    private Button mReceiveBtn, mSendBtn;

    private Button mHistoryBtn;

    private TextView mWifiNameTv;

    private Handler mHandler;

    /**
     * True only between a first back press and its reset; while it is true, another back press
     * finishes the activity.
     */
    private boolean mPressBack = false;

    private ImageView mMoreIv;

    private View menuView;
    /**
     * Built once in initView from cshare_pop_layout and reused for every tap on the more icon.
     */
    private PopupWindow mMorePop;

    private NativeExpressAdView mBigAd;

    private ImageView mFaceLogoIv;

    private LinearLayout mCloneLl, mWebLl;

    private TextView mInviteTx, mSettingTx, mRateusTx;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cshare_activity_wifimain);

        mReceiveBtn = (Button) findViewById(R.id.btnReceive);
        mSendBtn = (Button) findViewById(R.id.btnSend);
        mWifiNameTv = (TextView) findViewById(R.id.user_name);
        mHistoryBtn = findViewById(R.id.history_btn);
        mMoreIv = findViewById(R.id.more);
        mFaceLogoIv = findViewById(R.id.face_logo);
        mCloneLl = findViewById(R.id.clone_ll);
        mWebLl = findViewById(R.id.wf_ll);
        initView();

        // Clears the "press back again" state after the delay.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                mPressBack = false;
            }
        };

        showNativeAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Reads the total transferred size and the file count from Utils and formats them, using
     * Utils.convertStorage for the size, into the transferred-tips template. The resulting text
     * stays in a local variable.
     */
    private void changeSaveDateString() {
        long allfilesize = Utils.getAllTotalNumber(this);
        int filesnum = Utils.getFilesNumber(this);
        String sting = getResources().getString(R.string.cshare_home_screen_transferred_tips);
        String result = String.format(sting,
                Utils.convertStorage(allfilesize), filesnum);

    }

    /**
     * Must run after the findViewById calls in onCreate because it sets listeners on those views;
     * every click, including those on the popup's entries, is handled in onClick.
     */
    private void initView() {
        mWifiNameTv.setText(MShareApplication.info.userName);
        mWifiNameTv.setOnClickListener(this);
        mReceiveBtn.setOnClickListener(this);
        mSendBtn.setOnClickListener(this);
        mCloneLl.setOnClickListener(this);
        mWebLl.setOnClickListener(this);
        mHistoryBtn.setOnClickListener(this);
        mMoreIv.setOnClickListener(this);

        menuView = getLayoutInflater().inflate(R.layout.cshare_pop_layout, null);
        // The last argument makes the popup focusable, so it takes focus while shown.
        mMorePop = new PopupWindow(menuView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        mMorePop.setTouchable(true);
        mMorePop.setOutsideTouchable(true);
        mMorePop.setAnimationStyle(R.style.PopupAnimation);
        // A background drawable, here a fully transparent color, is set so that an
        // outside-touchable popup dismisses on a tap outside it on platform versions that need
        // one.
        mMorePop.setBackgroundDrawable(new ColorDrawable(0));

        mInviteTx = menuView.findViewById(R.id.invite_text);
        mSettingTx = menuView.findViewById(R.id.setting_text);
        mRateusTx = menuView.findViewById(R.id.rate_us_text);

        mInviteTx.setOnClickListener(this);
        mSettingTx.setOnClickListener(this);
        mRateusTx.setOnClickListener(this);
    }


    private void showNativeAd() {
        mBigAd = findViewById(R.id.adView_big);

        // A default request with no extra targeting; the listener only forwards to the base
        // callbacks.
        AdRequest adRequest = new AdRequest.Builder().build();
        mBigAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });
        mBigAd.loadAd(adRequest);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen cancels a pending first back press, so after returning the user must
        // press back twice again.
        mPressBack = false;
        UMengAnalysisUtil.getInstance().onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        changeSaveDateString();
        mWifiNameTv.setText(MShareApplication.info.userName);
        mFaceLogoIv.setImageResource(Utils.getHeadImage(MShareApplication.info.headImage));
        mPressBack = false;
        UMengAnalysisUtil.getInstance().onResume();

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.more:
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                // Places the popup 8 dp from the left screen edge, just below the icon. For
                // example, an icon whose top is at 100 px and whose height is 48 px gives y = 148.
                int x = Utils.dip2px(this, 8);
                int y = location[1] + v.getHeight();
                mMorePop.showAtLocation(v, Gravity.TOP | Gravity.LEFT, x, y);
                break;
            case R.id.history_btn:
                Intent historyIntent = new Intent(this, HistoryActivity.class);
                startActivity(historyIntent);
                break;
            case R.id.btnSend:
                // Clears the shared file selection before opening the send screen. isWeb is false
                // here and true for the web-share entry, which otherwise opens the same screen.
                ShareList.clearFiles();
                Intent intent = new Intent(this, WIFISendActivity.class);
                intent.putExtra("isWeb", false);
                startActivity(intent);
                break;
            case R.id.btnReceive:
                Intent receiveIntent = new Intent(this, WIFIReceiveActivity.class);
                startActivity(receiveIntent);
                break;
            case R.id.clone_ll:
                CloneActivity.intentTo(this);
                break;
            case R.id.wf_ll:
                ShareList.clearFiles();
                Intent wfIntent = new Intent(this, WIFISendActivity.class);
                wfIntent.putExtra("isWeb", true);
                startActivity(wfIntent);
                break;
            case R.id.invite_text:
                // Opens this app's own package through startGooglePlay when googlePlayIsInstalled
                // returns true, otherwise through startMarkets. Unlike the settings and rate
                // entries, this entry leaves the popup open.
                if (GooglePlayUtil.googlePlayIsInstalled(this)) {
                    GooglePlayUtil.startGooglePlay(this, getPackageName());
                } else {
                    GooglePlayUtil.startMarkets(this, getPackageName());
                }
                break;
            case R.id.setting_text:
                Intent settingIntent = new Intent(this, SettingActivity.class);
                startActivity(settingIntent);
                mMorePop.dismiss();
                break;
            case R.id.rate_us_text:
                if (GooglePlayUtil.googlePlayIsInstalled(this)) {
                    GooglePlayUtil.startGooglePlay(this, getPackageName());
                } else {
                    GooglePlayUtil.startMarkets(this, getPackageName());
                }
                mMorePop.dismiss();
                break;
        }
    }


    @Override
    public void onBackPressed() {
        // The first press shows the exit hint, sets mPressBack and posts a message that mHandler
        // handles 3000 ms later to clear the flag; a second press within that window finishes the
        // activity. For example, presses at 0 s and 2 s exit, while presses at 0 s and 4 s only
        // show the hint twice.
        if (!mPressBack) {
            exit();
            mPressBack = true;
            Message message = mHandler.obtainMessage();
            mHandler.sendMessageDelayed(message, 3000);
        } else {
            finish();

        }

    }

    private void exit() {

        UIUtil.showMessage(this, R.string.cshare_press_back_exit_tip);
    }


}
