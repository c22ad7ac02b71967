/*
 * Shows transfer history in two swiping tabs, received (index 0) and shared (index 1), each backed
 * by a HistoryFragment. The adapter records the live fragment for each tab, so the delete-all menu
 * item can act on the tab in view. The media service is bound in onStart and unbound in onStop. A
 * bottom banner, wired only when a config flag is on and a given package is absent, opens a store
 * page or is dismissed; either way it clears that flag.
 */
package com.selrorel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.selrorel.analysis.umeng.UMengAnalysisUtil;
import com.selrorel.config.manager.UIConfigManager;
import com.selrorel.fragment.HistoryFragment;
import com.selrorel.module.MediaModule;
import com.selrorel.sharing.R;
import com.selrorel.tools.AppInfoUtil;
import com.selrorel.tools.GooglePlayUtil;
import com.selrorel.tools.Utils;

public class HistoryActivity extends BaseActivity implements View.OnClickListener {
    public PagerSlidingTabStrip tabs;
    private ViewPager mViewPager;
    private HistoryFragmentAdapter adapter;
    /**
     * Set by the adapter as pages are created or restored; null until the pager has built that
     * page.
     */
    private HistoryFragment mReceiveFragment, mSendFragment;
    private View mBottomView;
	private static final int DELETE_ALL = 1;
	private static final int RECOMMEND_MOBO_LITE = 2;

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with bindService in onStart, so the service stays bound only between start and
        // stop.
        MediaModule.getInstance(this).unbindService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        MediaModule.getInstance(this).bindService();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cshare_activity_history);
        showBackButton();
        showTitle(getResources().getString(
                        R.string.cshare_share_history));
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mViewPager = (ViewPager) findViewById(R.id.pager);
        adapter = new HistoryFragmentAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(adapter);
        tabs = (PagerSlidingTabStrip) findViewById(R.id.pagerSlidingTabStrip);
        tabs.setViewPager(mViewPager);
        tabs.setShouldExpand(true);
        tabs.setBackgroundColor(0xfffbfbfb);
        tabs.setTextColor(0xffadadad);
        // 设置点击tab前后字体颜色
        tabs.setTabSelectTextColor(0xff000000);
        // Text size in pixels comes from 12dp via Utils.dip2px. The indicator height and divider
        // padding below convert 4dp and 14dp using the display metrics.
        tabs.setTextSize(Utils.dip2px(this, 12));
        tabs.setIndicatorColor(0xff00a9e7);
        tabs.setIndicatorHeight((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 4, dm));
        tabs.setDividerPadding((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 14, dm));
        mViewPager.setCurrentItem(0);
        tabs.updateTabTextColor();
        mBottomView =findViewById(R.id.bottom);
        // Both listeners are attached only under this condition; otherwise clicks on the banner
        // and its clear button do nothing.
        if(UIConfigManager.getInstance().getMoboRecommendView()&&!AppInfoUtil.isAppInstall("com.magic.launcher")){
            mBottomView.setOnClickListener(this);
            findViewById(R.id.clear).setOnClickListener(this);
        }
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

    class HistoryFragmentAdapter extends FragmentPagerAdapter {
        /**
         * Tab titles by position: 0 is receive, 1 is share. getCount fixes the pager at these two.
         */
        String[] names = {
                getResources().getString(R.string.cshare_share_tab_receive),
                getResources().getString(R.string.cshare_share_tab_share) };

        public HistoryFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * After a screen turn the pager gives back the fragments it kept, without calling getItem,
         * so the fields are set here.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns either a new fragment from getItem or the one the FragmentManager
            // kept. The cast assumes every page is a HistoryFragment.
            HistoryFragment fragment = (HistoryFragment) super.instantiateItem(container, position);
            if (position == 0) {
                mReceiveFragment = fragment;
            } else {
                mSendFragment = fragment;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return names[position];
        }
        @Override
        public Fragment getItem(int position) {
        	HistoryFragment fragment = null;
            switch (position) {
            case 0:
                // The newInstance argument matches the tab position. The default branch is not
                // reached while getCount returns 2.
                mReceiveFragment = HistoryFragment.newInstance(0);
                fragment = mReceiveFragment;
                break;
            case 1:
                mSendFragment = HistoryFragment.newInstance(1);
                fragment = mSendFragment;
                break;
            default:
                fragment = HistoryFragment.newInstance(0);
                break;
        }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(1, DELETE_ALL, 1, R.string.cshare_history_delete_all);
		menu.add(1, RECOMMEND_MOBO_LITE, 2, R.string.history_menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case DELETE_ALL:
			// Deletes only in the tab in view; a tab whose fragment is still null is skipped.
			switch(mViewPager.getCurrentItem()) {
			case 0:
				if(mReceiveFragment != null) {
					mReceiveFragment.deleteHistoryRecord();
				}
				break;
			case 1:
				if(mSendFragment != null) {
					mSendFragment.deleteHistoryRecord();
				}
				break;
			}
			// Both items end with the superclass handler: this one directly, and
			// RECOMMEND_MOBO_LITE after its break.
			return super.onOptionsItemSelected(item);
		case RECOMMEND_MOBO_LITE:
			// Opens the store listing and logs "history_menu" as the analytics action, so this
			// entry point is told apart from "history_bottom" in onClick.
			GooglePlayUtil.showMobogenie("history_menu");
			UMengAnalysisUtil.getInstance().onAction("history_menu");
			break; 
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()){
			case R.id.bottom:
				hideBottomRecommView();
				GooglePlayUtil.showMobogenie("history_bottom");
				UMengAnalysisUtil.getInstance().onAction("history_bottom");
				break;
			case R.id.clear:
				hideBottomRecommView();
				break;
		}

	}
	private void hideBottomRecommView(){
		if(mBottomView!=null){
			mBottomView.setVisibility(View.GONE);
		}
		// Clearing the flag means the next onCreate no longer attaches the banner listeners; the
		// view is hidden only for this instance.
		UIConfigManager.getInstance().setMoboRecommendView(false);
	}
}
