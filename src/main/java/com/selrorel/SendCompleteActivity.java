/*
 * Shows the send-complete screen: the shared single-container layout with a back button and a send
 * title, with a SendCompleteFragment added to the commonFragmentId container to supply the
 * content.
 */
package com.selrorel;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.selrorel.analysis.umeng.UMengAnalysisUtil;
import com.selrorel.fragment.SendCompleteFragment;
import com.selrorel.sharing.R;

public class SendCompleteActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cshare_activity_common_layout);
		showBackButton();
		showTitle(getString(R.string.cshare_Send));
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		SendCompleteFragment mFragment = new SendCompleteFragment();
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
