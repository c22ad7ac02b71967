package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the PagerSlidingTabStrip library, which no registry serves: a row of tabs over a
 * ViewPager, one per page title. A tap on a tab selects its page; the selected tab takes the
 * select colour and has the indicator drawn under it. The pager's page events are passed on to
 * the listener set here.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    private final LinearLayout mTabsContainer;
    private final Paint mPaint = new Paint();
    private ViewPager mPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPosition;
    private boolean mShouldExpand;
    private int mTextColor = 0xff666666;
    private int mSelectTextColor = 0xff000000;
    private int mIndicatorColor = 0xff666666;
    private int mTextSize;
    /**
     * Raw pixels here, while the library converts its default indicator height and its tab padding
     * from dp.
     */
    private int mIndicatorHeight = 8;
    private int mDividerPadding;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        setWillNotDraw(false);
        mTabsContainer = new LinearLayout(context);
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        mPager = pager;
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (mListener != null) {
                    // Only forwarded here: the library slides the indicator with the scroll
                    // offset, but this stub moves it only when a page is selected.
                    mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                mCurrentPosition = position;
                updateTabTextColor();
                if (mListener != null) {
                    mListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (mListener != null) {
                    mListener.onPageScrollStateChanged(state);
                }
            }
        });
        mTabsContainer.removeAllViews();
        // No adapter check here: a pager without an adapter fails with a NullPointerException,
        // where the library throws IllegalStateException.
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(24, 0, 24, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPager.setCurrentItem(position);
                }
            });
            mTabsContainer.addView(tab);
        }
        mCurrentPosition = pager.getCurrentItem();
        setShouldExpand(mShouldExpand);
        updateTabTextColor();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    /** With true the tabs share the strip's width; with false each is as wide as its title. */
    public void setShouldExpand(boolean shouldExpand) {
        mShouldExpand = shouldExpand;
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            mTabsContainer.getChildAt(i).setLayoutParams(shouldExpand
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public void setTabSelectTextColor(int color) {
        mSelectTextColor = color;
    }

    /** The size is in pixels. */
    public void setTextSize(int size) {
        mTextSize = size;
    }

    public void setIndicatorColor(int color) {
        mIndicatorColor = color;
        invalidate();
    }

    public void setIndicatorHeight(int height) {
        mIndicatorHeight = height;
        invalidate();
    }

    /** The space above and below the divider lines drawn between tabs. */
    public void setDividerPadding(int padding) {
        mDividerPadding = padding;
        invalidate();
    }

    /** Applies the text colours and size: the selected tab takes the select colour. */
    public void updateTabTextColor() {
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) mTabsContainer.getChildAt(i);
            tab.setTextColor(i == mCurrentPosition ? mSelectTextColor : mTextColor);
            if (mTextSize > 0) {
                tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View current = mTabsContainer.getChildAt(mCurrentPosition);
        if (current == null) {
            return;
        }
        int height = getHeight();
        mPaint.setColor(mIndicatorColor);
        canvas.drawRect(current.getLeft(), height - mIndicatorHeight, current.getRight(), height, mPaint);
        // Dividers take the text colour in this stub, while the library draws them in a separate
        // divider colour.
        mPaint.setColor(mTextColor);
        for (int i = 1; i < mTabsContainer.getChildCount(); i++) {
            int x = mTabsContainer.getChildAt(i).getLeft();
            canvas.drawLine(x, mDividerPadding, x, height - mDividerPadding, mPaint);
        }
    }
}
