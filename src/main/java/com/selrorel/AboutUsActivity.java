/*
 * Shows the about-us screen. It sets the shared single-container layout with a back button and
 * title, then adds an AboutusFragment into that container. The resume and pause hooks forward to
 * the analytics singleton, so time on this screen is tracked.
 */
package com.selrorel;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.selrorel.analysis.umeng.UMengAnalysisUtil;
import com.selrorel.fragment.AboutusFragment;
import com.selrorel.sharing.R;

public class AboutUsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cshare_activity_common_layout);
		showBackButton();
		showTitle(getString(R.string.cshare_about_us));
		final FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		AboutusFragment fragment = new AboutusFragment();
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

}
