/*
 * Shows a tabbed pager of category fragments where the user marks items to share, and keeps the
 * share button and its count in step with the shared ShareList. Selection changes arrive as
 * EventBus messages while the activity is resumed, and onEvent then refreshes every fragment
 * created so far and the button. The title bar's right text view toggles select-all on the current
 * page; its tag holds a Boolean saying whether everything is selected. The adapter records each
 * fragment in a field as it creates it, and the page listener reads those fields to track the
 * current page. Tapping the share button hands off to either the web transfer screen or
 * WIFISendProgressActivity.
 */
package com.selrorel;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.selrorel.analysis.umeng.UMengAnalysisUtil;
import com.selrorel.fragment.AppFragment;
import com.selrorel.fragment.BaseFragment;
import com.selrorel.fragment.FileFragment;
import com.selrorel.fragment.MusicFragment;
import com.selrorel.fragment.PictureFragment;
import com.selrorel.fragment.VideoFragment;
import com.selrorel.server.ShareList;
import com.selrorel.sharing.R;
import com.selrorel.tools.Utils;

import de.greenrobot.event.EventBus;

public class WIFISendActivity extends BaseActivity implements View.OnClickListener {
    /**
     * With the five positions getItem handles, a limit of 4 on each side keeps every page loaded
     * once created instead of tearing down those far from the current one.
     */
    private static final int DEFAULT_OFFSCREEN_PAGES = 4;
    private AppFragment appFragment;
    private MusicFragment musicFragment;
    private PictureFragment picFragment;
    private VideoFragment videoFragment;
    private FileFragment fileFragment;
    /**
     * Fragment of the page on screen, which select-all and back presses act on; set by getItem for
     * position 0 and by onPageSelected, and null until the first page is created.
     */
    private BaseFragment fragment = null;
    private EventBus eventBus;
    private ViewPager mViewPager;
    private ShareFragmentAdapter adapter;
    private TextView mRightTv;
    private TextView shareNumTv;
    private View shareBtnLayout;
    private PagerSlidingTabStrip tabs;
    /**
     * Read from the launching intent's "isWeb" extra, default false; chooses the next screen when
     * the share button is tapped.
     */
    private boolean isWeb;

    /**
     * State is intentionally not saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * EventBus delivers posted Message objects here by method name, only between register in
     * onResume and unregister in onPause. The two select-all events just update the toggle tag;
     * any message whose what is below 10 also refreshes the pages and the button.
     */
    public void onEvent(final Message eventType) {
        switch (eventType.what) {
            // 全选
            case BaseFragment.EVENT_SELECT_ALL:
                setAllCheck();
                break;
            // 全不选
            case BaseFragment.EVENT_NOT_SELECT_ALL:
                setAllUnCheck();
                break;
        }
        // The refresh runs for every code below 10, including the two select events handled above.
        if (eventType.what < 10) {
            notifyAllFragmentDBChange();
            // A count of 0 hides the button and a positive count shows it; the count is read again
            // for each check and for the label.
            if (ShareList.getShareCount() == 0) {
                shareBtnLayout.setVisibility(View.GONE);
            }
            if (ShareList.getShareCount() > 0) {
                shareBtnLayout.setVisibility(View.VISIBLE);
            }
            shareBtnLayout.setEnabled(true);
            // Example: with 3 files in ShareList the label reads "   ( 3 ) ".
            shareNumTv.setText("   ( " + ShareList.getShareCount() + " ) ");
        }
    }

    /**
     * Only fragments the adapter has already created are non-null, so pages never visited are
     * skipped.
     */
    private void notifyAllFragmentDBChange() {
        if (picFragment != null) {
            picFragment.notifyAdapterChange();
        }
        if (appFragment != null) {
            appFragment.notifyAdapterChange();
        }
        if (musicFragment != null) {
            musicFragment.notifyAdapterChange();
        }
        if (videoFragment != null) {
            videoFragment.notifyAdapterChange();
        }
        if (fileFragment != null) {
            fileFragment.notifyAdapterChange();
        }
    }

    /**
     * The tag tells onClick which way the next tap goes: false means the tap selects all, true
     * means it clears all.
     */
    private void setAllUnCheck() {
        mRightTv.setTag(false);
    }

    private void setAllCheck() {
        mRightTv.setTag(true);
    }

    /**
     * Only picture and file pages get a chance to consume the back key; a return of true means the
     * page handled it and the activity stays open.
     */
    private boolean currentFragmentOnPressBack() {
        if (fragment != null) {
            if (fragment instanceof PictureFragment) {
                PictureFragment temp = (PictureFragment) fragment;
                return temp.onBackPressed();
            } else if (fragment instanceof FileFragment) {
                FileFragment temp = (FileFragment) fragment;
                return temp.onBackPressed();
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Falls back to the normal back behaviour only when the current page did not consume the
        // press.
        if (!currentFragmentOnPressBack()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cshare_activity_main);

        // The extra defaults to false when absent.
        if (getIntent() != null) {
            isWeb = getIntent().getBooleanExtra("isWeb", false);
        }

        mViewPager = (ViewPager) findViewById(R.id.pager);
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);

        shareNumTv = (TextView) findViewById(R.id.shareNum);
        shareBtnLayout = findViewById(R.id.shareBtnLayout);

        mRightTv = (TextView) findViewById(R.id.rightTextView);
        mRightTv.setText(R.string.title_select_text);
        mRightTv.setVisibility(View.VISIBLE);
        // The tag must hold a Boolean before the first tap, since onClick ignores the toggle while
        // the tag is null.
        setAllUnCheck();

        eventBus = EventBus.getDefault();

        adapter = new ShareFragmentAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(adapter);

        // initView hands the pager to the tab strip, which reads the adapter for tab titles, so
        // the adapter has to be set first.
        initView();

        // Runs onEvent with a fresh Message, whose what is 0; unless 0 equals a select constant,
        // this only sets the share button's visibility and count before any event arrives.
        initHospot();

    }

    private void initView() {
        showBackButton();
        showTitle(getResources().getString(R.string.cshare_choose_files_share));

        mViewPager.setOffscreenPageLimit(DEFAULT_OFFSCREEN_PAGES);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The tab strip is given the listener and relays the pager's page changes to it.
        tabs.setOnPageChangeListener(onPageChangeListener);
        tabs.setShouldExpand(false);
        tabs.setViewPager(mViewPager);
        tabs.setBackgroundColor(0xfffbfbfb);
        tabs.setTextColor(0xffadadad);
        tabs.setTabSelectTextColor(0xff000000);
        // Text size is given in pixels, converted from 12 dp for the current screen.
        tabs.setTextSize(Utils.dip2px(this, 12f));
        tabs.setIndicatorColor(0xff00a9e7);
        // Indicator height and divider padding are converted from 4 dp and 14 dp using the display
        // density read above.
        tabs.setIndicatorHeight((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 4, dm));
        tabs.setDividerPadding((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 14, dm));
        mViewPager.setCurrentItem(0);
        tabs.updateTabTextColor();

        mRightTv.setOnClickListener(this);
        shareBtnLayout.setOnClickListener(this);
    }

    private void initHospot() {
        onEvent(new Message());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed, so events posted while the screen is paused are not
        // delivered to it.
        eventBus.register(this);
        UMengAnalysisUtil.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        eventBus.unregister(this);
        UMengAnalysisUtil.getInstance().onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        // The share button moves on to sending, and the right text view toggles select-all.
        switch (v.getId()) {
            case R.id.shareBtnLayout:
                if (isWeb) {
                    WebTransferActivity.intentTo(this);
                } else {
                    Intent intent = new Intent(this, WIFISendProgressActivity.class);
                    startActivity(intent);
                }
                // The picker closes after starting the next screen; the chosen files stay in
                // ShareList for that screen to read.
                finish();
                break;
            case R.id.rightTextView:
                // Acts only while the right text shows the select label, which onCreate sets.
                if (TextUtils.equals(mRightTv.getText(), getResources().getText(R.string.title_select_text))) {
                    Object tag = v.getTag();
                    if (tag != null) {
                        Boolean checked = (Boolean) tag;
                        // Example: tag false → setAllCheck stores true and the current page checks
                        // all; the next tap sees true and clears all.
                        if (checked) {
                            setAllUnCheck();
                            if (fragment != null) {
                                fragment.unCheckAll();
                            }
                        } else {
                            setAllCheck();
                            if (fragment != null) {
                                fragment.checkAll();
                            }
                        }
                    }
                    // Every created page refreshes, not only the current one, since they all read
                    // the same ShareList.
                    notifyAllFragmentDBChange();
                } else if (TextUtils.equals(mRightTv.getText(), getResources().getText(R.string.more_text))) {

                }
                break;

        }
    }

    /**
     * Tab titles come from the cshare_tabs array and getCount is its length; positions past 4 fall
     * to getItem's default branch.
     */
    private class ShareFragmentAdapter extends FragmentPagerAdapter {
        private String[] names;

        public ShareFragmentAdapter(FragmentManager fm) {
            super(fm);
            names = getResources().getStringArray(R.array.cshare_tabs);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return names[position];
        }

        @Override
        public Fragment getItem(int pos) {
            BaseFragment fragment;
            switch (pos) {
                case 0:
                    // The chained assignment also makes page 0 the current fragment, so select-all
                    // and back work before the user changes pages.
                    fragment = WIFISendActivity.this.fragment = appFragment = AppFragment.newInstance();
                    break;
                case 1:
                    fragment = musicFragment = MusicFragment.newInstance();
                    break;
                case 2:
                    fragment = picFragment = PictureFragment.newInstance();
                    break;
                case 3:
                    fragment = videoFragment = VideoFragment.newInstance();
                    break;
                case 4:
                    fragment = fileFragment = FileFragment.newInstance();
                    break;
                default:
                    // This fragment is stored in no field, so refreshes and select-all never reach
                    // it.
                    fragment = AppFragment.newInstance();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return names.length;
        }
    }

    /**
     * 切换页面时更新当前Fragment和全选状态
     */
    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Each position maps to the field getItem filled for it; a page not created yet leaves
            // fragment null.
            switch (position) {
                case 0:
                    fragment = appFragment;
                    break;
                case 1:
                    fragment = musicFragment;
                    break;
                case 2:
                    fragment = picFragment;
                    break;
                case 3:
                    fragment = videoFragment;
                    break;
                case 4:
                    fragment = fileFragment;
                    break;
                // Any other position keeps the previous current fragment.
                default:
                    break;
            }
            // On a null fragment the tag and button keep their previous state.
            if (fragment != null) {
                // The toggle follows the new page's own select-all state, so the next tap on the
                // right text flips that page's selection.
                mRightTv.setTag(fragment.isSelectAll());
                if (ShareList.getShareCount() == 0) {
                    shareBtnLayout.setVisibility(View.GONE);
                }
                if (ShareList.getShareCount() > 0) {
                    shareBtnLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

}
