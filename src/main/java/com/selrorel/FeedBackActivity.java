/*
 * Collects a feedback message, a required email and an optional feedback type, then posts them to
 * a feedback endpoint. Text watchers keep a character counter and the email label colour in step
 * with the fields. A dialog sets the type, which is stored as an index in feedbackPosition. On
 * send, the fields are checked, a background task posts the form, and the server's code is shown
 * as a message.
 */
package com.selrorel;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selrorel.analysis.umeng.UMengAnalysisUtil;
import com.selrorel.sharing.R;
import com.selrorel.tools.MoboHttpClient;
import com.selrorel.tools.UIUtil;
import com.selrorel.tools.Utils;
import com.selrorel.view.FeedBackDialog;

import java.util.HashMap;

import org.json.JSONObject;

public class FeedBackActivity extends Activity implements OnClickListener {

	private EditText contentText;
	private EditText emailText;
	private EditText typeText;
	private TextView sendText;
	private ImageButton leftButton;
	private TextView mEmailStartTv, mCountTv;
	/**
	 * Index of the chosen feedback type; -1 means none has been chosen yet, and each dialog
	 * confirmation overwrites it.
	 */
	private int feedbackPosition = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cshare_activity_feedback);
		String required = this.getString(R.string.cshare_feedback_required);
        SpannableStringBuilder style= new SpannableStringBuilder(required);
        // Colours the text from just after the first '[' up to, but not including, the last
        // character. For "a[bc]" that is indexes 2 and 3, i.e. "bc". If there is no '[' the span
        // starts at 0.
        style.setSpan(new ForegroundColorSpan(Color.parseColor("#FF0000"))
                ,required.indexOf("[")+1,required.length()-1,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        contentText = (EditText) this.findViewById(R.id.suggest_content);
        emailText = (EditText) this.findViewById(R.id.email);
        typeText = (EditText) this.findViewById(R.id.feed_back_type_text);
        sendText = (TextView) this.findViewById(R.id.titleRightBtn);
        leftButton = (ImageButton) this.findViewById(R.id.titleBackBtn);
        mEmailStartTv=(TextView)findViewById(R.id.feedback_email_start);
        mCountTv =(TextView) findViewById(R.id.feedback_content_count);
        contentText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            	String value = s.toString();
            	if(value.length() > 0) {
            		// Shows the typed length against 500, e.g. 42 characters gives "42/500". An
            		// empty field resets to the red-zero style instead.
            		mCountTv.setText(value.length()+"/500");
            		mCountTv.setTextColor(getResources().getColor(R.color.title_color));
            		initSendState();
            	} else {
            		initCountStyle();
            	}
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        emailText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	 if(s.length() > 0) {
            		 // The email label turns black once anything is typed and goes back to its own
            		 // colour when the field is cleared.
            		 mEmailStartTv.setTextColor(getResources().getColor(R.color.black));
            		 initSendState();
            	 } else {
            		 mEmailStartTv.setTextColor(getResources().getColor(R.color.feedback_email_color));
            	 }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        typeText.setOnClickListener(this);
        sendText.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        initCountStyle();
        
	}
	
    public void onPause() {
        super.onPause();
        UMengAnalysisUtil.getInstance().onPause();
    }

    public void onResume() {
        super.onResume();
        UMengAnalysisUtil.getInstance().onResume();
        // Only warns when offline; the form stays usable.
        if(!Utils.isNetworkConnected(this)) {
        	UIUtil.showMessage(this,R.string.cshare_feedback_error, null);
        }
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titleBackBtn:
			onBackPressed();
			break;
		case R.id.titleRightBtn:
			sendContent();
			break;
		case R.id.feed_back_type_text:
			// The dialog receives the current type index and returns the chosen one through
			// onPositiveClick.
			FeedBackDialog.Builder builder = new FeedBackDialog.Builder(this,feedbackPosition);
			builder.setNegativeButton(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.setPositiveButton(new FeedBackDialog.OnFeedBackListener() {

				@Override
				public void onPositiveClick(DialogInterface dialog, String feedBackContent,int id) {
					dialog.cancel();
					// The index is stored even when the returned text is empty, but the type field
					// only changes its text and colour when there is text.
					feedbackPosition = id;
					if (!TextUtils.isEmpty(feedBackContent)) {
						typeText.setText(feedBackContent);
						typeText.setTextColor(getResources().getColor(R.color.black));
					}
				}
			});
			builder.create().show();
			break;
		}
	}

	private void sendContent() {
		final HashMap<String, String> params = new HashMap<String, String>();
		String content = null;
		if (contentText.getText() != null) {
			content = contentText.getText().toString();
		}
		// Content is required; null or empty editor text stops here with a message.
		if(TextUtils.isEmpty(content)) {
			UIUtil.showMessage(this,R.string.cshare_content_not_null, null);
			return;
		}
		String email = null;
		if (emailText.getText() != null) {
			email = emailText.getText().toString();
		}
		// Email is required as well. An empty value, or one that fails Utils.checkEmail, shows the
		// same format message and nothing is sent.
		if(!TextUtils.isEmpty(email)) {
			boolean checkResult = Utils.checkEmail(email);
			if(!checkResult) {
				UIUtil.showMessage(this,R.string.cshare_email_format_is_incorrect);
				return;
			}
			params.put("mail", email);
		} else {
			UIUtil.showMessage(this,R.string.cshare_email_format_is_incorrect);
			return;
		}
		new AsyncTask<HashMap<String, String>, Void, Integer>() {

			@Override
			protected void onPreExecute() {
				// Runs on the UI thread before doInBackground and fills the same map that was
				// passed to execute, so param[0] already holds the content and type when the post
				// starts.
				params.put("Feedback_content", contentText.getText().toString());
				// -1 (no type chosen) sends no type. Indexes are sent one-based, e.g. index 2 is
				// sent as "3".
				if (feedbackPosition != -1) {
					params.put("Feedback_type", String.valueOf(feedbackPosition+1));
				}
			}

			@Override
			protected Integer doInBackground(HashMap<String, String>... param) {
				JSONObject jsonObj = null;
				String result = null;
				// Stays 0 unless the reply parses and has a data object. Any exception in posting
				// or parsing is swallowed and leaves it at 0.
				int code = 0;
				try {
					String url = "http://server.example/android/userFeedback.htm";
					result = MoboHttpClient.getInstance().executePostHttp(url, param[0]);
					if (!TextUtils.isEmpty(result)) {
						try {
							jsonObj = new JSONObject(result);
						} catch (Exception e) {
						}
						JSONObject dataJsonObj = jsonObj.optJSONObject("data");
						// Reads the numeric code from the "data" object of the JSON reply, e.g.
						// {"data":{"code":100}} yields 100.
						code = dataJsonObj.optInt("code");
					}
				} catch (Exception e) {

				}
				return code;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// 100 shows thanks and 0 shows the error; any other code shows nothing.
				switch(result) {
				case 100:
					UIUtil.showMessage(FeedBackActivity.this, R.string.cshare_thanks_for_feedback, null);
					break;
				case 0:
					UIUtil.showMessage(FeedBackActivity.this, R.string.cshare_feedback_error, null);
					break;
				}
			}
		}.execute(params);
        // Runs right after the task starts, so the screen closes while the post is still in
        // flight.
        finish();
	}
	private void initCountStyle() {
        String required = "0/500";
        SpannableStringBuilder style= new SpannableStringBuilder(required);
        // Colours only the leading "0" red; this style is used whenever the content field is
        // empty.
        style.setSpan(new ForegroundColorSpan(Color.parseColor("#FF0000")),0,1,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        mCountTv.setText(style);
	}
	private void initSendState() {
		String content = contentText.getText().toString();
		String email = emailText.getText().toString();
		if(TextUtils.isEmpty(content)||content.trim().length()>500) {
		} else if(TextUtils.isEmpty(email)||!Utils.checkEmail(email)) {
		} else {
		}
		
	}
}
