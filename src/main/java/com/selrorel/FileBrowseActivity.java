/*
 * Hosts a FileBrowseFragment in the shared container layout. The launching intent's extras are
 * passed whole to the fragment, and its optional "title" extra becomes the screen title.
 */
package com.selrorel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.selrorel.analysis.umeng.UMengAnalysisUtil;
import com.selrorel.fragment.FileBrowseFragment;
import com.selrorel.sharing.R;

public class FileBrowseActivity extends BaseActivity {
	
	FileBrowseFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cshare_activity_common_layout);
		showBackButton();
		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		// Without a non-empty title extra, the title is left unset.
		if (!TextUtils.isEmpty(title)) {
			showTitle(title);
		}
		final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Bundle bundle = intent.getExtras();
		fragment = FileBrowseFragment.newInstance(bundle);
		ft.add(R.id.commonFragmentId, fragment, null);
		ft.commit();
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

	@Override
	public void onBackPressed() {
		// The fragment gets the first chance at back presses. The activity handles it only when
		// there is no fragment or the fragment returns false.
		if (fragment == null || !fragment.onBackPressed()) {
			super.onBackPressed();
		}
	}
	
}
