/*
 * Lets the user edit the display name kept in the shared MShareApplication.info and save it.
 * onCreate inflates the layout and makes every non-text view hide the soft keyboard when touched.
 * It then fills the name field from the stored name and ties the save button's enabled state to
 * whether the field has text. Saving copies the text into the shared info object, persists it
 * through Utils.saveUserInfo and goes back. The avatar adapter and selection helpers mark the
 * avatar whose name matches the stored head image, using two parallel lists of overlays indexed by
 * position.
 */
package com.selrorel;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.selrorel.analysis.umeng.UMengAnalysisUtil;
import com.selrorel.sharing.R;
import com.selrorel.tools.Utils;

import java.util.ArrayList;
import java.util.List;

public class UserInfoActivity extends Activity {

	private EditText mEditName;
	private ImageButton leftButton, rightButton;
	
	/**
	 * Parallel lists of the two selection overlays for each avatar, indexed by avatar position.
	 * changeSelectItem reads indices 0 to 5 of both, so each list must hold at least six entries
	 * before it runs.
	 */
	private List<ImageView> mSelecteImage1 = new ArrayList<ImageView>(),mSelecteImage2 = new ArrayList<ImageView>();
	private ImageView mImageHead;
	private String[] avatarsName ;
	String headImageName;

	@Override
	protected void onPause() {
		super.onPause();
		UMengAnalysisUtil.getInstance().onPause();
	}

	/**
	 * Acts only when some view has focus, because the window token is taken from the focused view.
	 */
	public void hideSoftKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		View focusView = getCurrentFocus();
		if (focusView != null) {
			inputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Walks the view tree depth-first from the given root and gives every view except an EditText
	 * a touch listener that hides the keyboard, so tapping outside a text field dismisses it. Any
	 * touch listener already set on those views is replaced.
	 */
	public void setupUI(View view) {
		if (!(view instanceof EditText)) {

			view.setOnTouchListener(new View.OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					hideSoftKeyboard();
					// Returning false leaves the touch unconsumed, so the view's own click and
					// scroll handling still runs.
					return false;
				}

			});
		}

		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View innerView = ((ViewGroup) view).getChildAt(i);
				setupUI(innerView);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cshare_activity_userinfo);	
		setupUI(getWindow().getDecorView());
		mEditName = (EditText) findViewById(R.id.editName);
		leftButton = (ImageButton) findViewById(R.id.titleBackBtn);
		rightButton = (ImageButton) findViewById(R.id.titleRightBtn);
		mEditName.addTextChangedListener(new TextWatcher() {

			// Save is enabled only while the field holds at least one character; clearing the text
			// disables the button and makes it unclickable.
			public void afterTextChanged(Editable s) {
				if (s != null)
				{
					if (s.length() > 0)
					{
						rightButton.setEnabled(true);
						rightButton.setClickable(true);
					}
					else{
						rightButton.setEnabled(false);
						rightButton.setClickable(false);
					}
				}

			}

			public void beforeTextChanged(CharSequence s,
					int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s,
					int start, int before, int count) {
			}
		});
		
		rightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checks again for a non-empty name, then writes it into the shared info object
				// before persisting, so the two hold the same value.
				if (mEditName.getText().toString().length() > 0)
				{
					MShareApplication.info.userName = mEditName.getText().toString();
					Utils.saveUserInfo(UserInfoActivity.this, MShareApplication.info);
					onBackPressed();
				}
			
			}
		});
		
		leftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
				
			}
		});
		
		avatarsName = Utils.headNames;

		mEditName.setText(MShareApplication.info.userName);
		// Puts the cursor at the end of the loaded name, capped at 12: a 5-character name gives
		// position 5 and a 20-character name gives position 12. An out-of-range position is caught
		// and printed instead of ending the activity.
		try{
			if (MShareApplication.info.userName.length() > 12)
			{
			mEditName.setSelection(12);
			}
			else{
				mEditName.setSelection(MShareApplication.info.userName.length());
			}
		}catch(IndexOutOfBoundsException e)
		{
			e.printStackTrace();
		}
	}


    @Override
	protected void onResume() {
		super.onResume();
		UMengAnalysisUtil.getInstance().onResume();
	}

	/**
	 * Builds one row per avatar name and shows both selection overlays only on the row whose name
	 * equals the stored head image. It inflates a new row on every call.
	 */
	class AvatarsAdapter extends ArrayAdapter<String> {

		private LayoutInflater mInflater;

		public AvatarsAdapter(Context context, int textViewResourceId,
				String[] objects) {
			super(context, textViewResourceId, objects);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = mInflater.inflate(R.layout.cshare_avatar_item, null);
			ImageView avatarImageView = (ImageView) rowView.findViewById(R.id.avatarImage);
			ImageView avatarSelectedImageView = (ImageView) rowView.findViewById(R.id.avatarSelectedImage);
			
			ImageView avatarSelected2Image = (ImageView) rowView.findViewById(R.id.avatarSelected2Image);

			String avatarName = getItem(position);
			if(avatarName.equals(MShareApplication.info.headImage)){
				avatarSelectedImageView.setVisibility(View.VISIBLE);
				avatarSelected2Image.setVisibility(View.VISIBLE);
			}
			else{
				avatarSelectedImageView.setVisibility(View.GONE);
				avatarSelected2Image.setVisibility(View.GONE);
			}
			avatarImageView.setImageResource(Utils.getHeadImage(avatarName));

			return rowView;
		}
	}
	/**
	 * Records the picked avatar, shows it in the head image view and moves the overlays. Does
	 * nothing while the name array is unset.
	 */
	private void onClickItem(int position)
	{
		if (avatarsName != null)
		{
			headImageName = avatarsName[position];
			mImageHead.setImageResource(Utils.getHeadImage(headImageName));
			changeSelectItem(position);
			
		}
	}
	
	/**
	 * Shows both overlays at the given index and hides them in the other slots of the fixed six.
	 * For example, position 2 leaves only slot 2 visible, and a position outside 0 to 5 hides all
	 * of them.
	 */
	private void changeSelectItem(int position)
	
	{
		for (int i =0;i<6;i++)
		{
			if (i==position)
				
			{
				mSelecteImage1.get(i).setVisibility(View.VISIBLE);
				mSelecteImage2.get(i).setVisibility(View.VISIBLE);
			}
			else{
				mSelecteImage1.get(i).setVisibility(View.GONE);
				mSelecteImage2.get(i).setVisibility(View.GONE);
			}
			
		}
	}
}
