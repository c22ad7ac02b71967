/*
 * Shows the receive-complete screen: the shared single-container layout with a back button and a
 * title, with a ReceiCompleteFragment added to the commonFragmentId container to supply the
 * content.
 */
package com.selrorel;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.selrorel.analysis.umeng.UMengAnalysisUtil;
import com.selrorel.fragment.ReceiCompleteFragment;
import com.selrorel.sharing.R;

public class ReceiCompleteActivity extends BaseActivity{

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cshare_activity_common_layout);
		showBackButton();
		showTitle(getString(R.string.cshare_receive_success_title));
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		ReceiCompleteFragment mFragment = new ReceiCompleteFragment();
        transaction.add(R.id.commonFragmentId, mFragment, null);
        transaction.commit();
	}
	
	

	@Override
	protected void onResume() {
		super.onResume();
		// Resume and pause are both forwarded to the analytics helper, so it sees every visible
		// period of this screen.
		UMengAnalysisUtil.getInstance().onResume();
	}



	@Override
	protected void onPause() {
		super.onPause();
        UMengAnalysisUtil.getInstance().onPause();

	}



	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
