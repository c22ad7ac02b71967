/*
 * Shows other ways to invite a friend, reached from InviteActivity's "other way" layout. The page
 * shows a download URL from a string resource as coloured text and as a QR code. It also offers an
 * SMS button that opens a composer filled with an invitation text and a Bluetooth button that
 * opens BluetoothShareActivity. No hotspot or server is involved, so the page works without the
 * Wi-Fi setup that InviteActivity needs.
 */
package com.selrorel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrorel.analysis.umeng.UMengAnalysisUtil;
import com.selrorel.sharing.R;
import com.selrorel.tools.Constant;
import com.selrorel.tools.StringUtils;
import com.selrorel.tools.Utils;
import com.google.zxing.WriterException;

public class OtherInviteActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = OtherInviteActivity.class.getName();
	private View minvite_sms_layout;
	private View minvite_blue_layout;
	private ImageButton mHideTipTextButton;
	private TextView downloadTextView;
	private ImageView mQRImageView;
	private WindowManager windowManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cshare_activity_invite);
		minvite_sms_layout = findViewById(R.id.invite_sms_layout);
		minvite_blue_layout = findViewById(R.id.invite_blue_layout);
		minvite_sms_layout.setOnClickListener(this);
		minvite_blue_layout.setOnClickListener(this);
		// the hide-tip button is never looked up, so it may be absent
		if (mHideTipTextButton != null) {
			mHideTipTextButton.setOnClickListener(this);
		}
		downloadTextView=(TextView)findViewById(R.id.downloadText);
		mQRImageView=(ImageView)findViewById(R.id.sqimageView);
		// The same resource URL is encoded again as qrUrl below, so the text and the QR code show
		// the same address.
		String url=getString(R.string.cshare_url);
		setUrlView(url);
		windowManager = this.getWindowManager();
		showBackButton();
		showTitle(getString(R.string.settings_other_way));
		//生成二维码下载链接
		String ip = Utils.getLocalIpAddressV4();
		// wifi热点的默认地址是192.168.43.1，也有可能是其它的地址
		if (StringUtils.isEmpty(ip)) {
			ip = Constant.DEFAULTIP;
		}
		//二维码上显示的URL地址
		String qrUrl = getResources().getString(R.string.cshare_url);
		try {
			// The width rule matches InviteActivity: 90% of the screen width, truncated to whole
			// pixels.
			int width = (int) (Utils.getScreenWidth(windowManager) * 0.9);
			Bitmap _bitmap = Utils.createQRCode(qrUrl, width);
			mQRImageView.setImageBitmap(_bitmap);
		} catch (WriterException e) {
			// ZXING-失败了
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		// UMeng tracking is paired with onPause, as in InviteActivity.
		super.onResume();
		UMengAnalysisUtil.getInstance().onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
		UMengAnalysisUtil.getInstance().onPause();
	}
	private void setUrlView(String url){
		String text5 = getResources().getString(R.string.cshare_invitation_intentnet_tip);
		text5 = String.format(text5, url);
		int color;
		int index=text5.indexOf("HTTP");
		//防止有些os http字样大小写有区别
		//如果找不到http字样，就取分享地址的起始位置来设定颜色
		if(index==-1){
			index = text5.indexOf(url);
		}
		SpannableString cContent = new SpannableString(text5);
		color=0XFFF3A400;
		// The span length is always the URL's length, even when the start came from the "HTTP"
		// search.
		cContent.setSpan(new ForegroundColorSpan(color), index, url.length()+index, Spanned.SPAN_COMPOSING);
		downloadTextView.setText(cContent);
	}
	
	@Override
	public void onClick(View v) {
		int vId = v.getId();
		if (vId == R.id.invite_blue_layout) {
			Intent intent = new Intent(this, BluetoothShareActivity.class);
			startActivity(intent);
		} else if (vId == R.id.invite_sms_layout) {
			try {
				String smsBody = getString(R.string.cshare_invitation_sms_tip);
				// "smsto:" with no number opens the SMS composer and leaves the recipient to the
				// user; the "sms_body" extra prefills the text.
				Uri smsToUri = Uri.parse("smsto:");
				Intent intentsms = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
				intentsms.putExtra("sms_body", smsBody);
				// If no app handles the intent, the exception is caught below and the click does
				// nothing.
				startActivity(intentsms);
			} catch (Exception e) {
			}
		}
	}

}
