/*
 * Shows the settings screen: the shared single-container layout with a back button and a title,
 * with a SettingFragment added to the commonFragmentId container to supply the content.
 */
package com.selrorel;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.selrorel.analysis.umeng.UMengAnalysisUtil;
import com.selrorel.fragment.SettingFragment;
import com.selrorel.sharing.R;

public class SettingActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cshare_activity_common_layout);
		showBackButton();
		showTitle(getString(R.string.cshare_setting));
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		SettingFragment mFragment = new SettingFragment();
        transaction.add(R.id.commonFragmentId, mFragment, null);
        transaction.commit();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Resume and pause are both forwarded to the analytics helper.
		UMengAnalysisUtil.getInstance().onResume();
	}


	@Override
	protected void onPause() {
		super.onPause();
		UMengAnalysisUtil.getInstance().onPause();
	}

}
