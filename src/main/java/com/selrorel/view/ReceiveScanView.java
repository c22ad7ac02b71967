/*
 * Child views are looked up once in onFinishInflate, so the view must be inflated from a layout
 * that holds those ids before any setter runs. setStatus applies only a change of status:
 * searching clears the total and hides the bar, receiving resets the bar and shows it, and
 * complete fills the bar and plays a pulse on the server logo. Callers fill the status and total
 * text through the two getters. They show or hide the joining sender with showClient and
 * removeClient.
 */
package com.selrorel.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrorel.sharing.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The receive screen's own head and name, the sender it joins, a status line, the total of the
 * announced files and the overall progress. Status 1 is searching, 2 receiving and 3 complete; the
 * completion animation ends in every registered listener's onAnimationEnd.
 */
public class ReceiveScanView extends LinearLayout {
    public static final int STATUS_SEARCHING = 1;
    public static final int STATUS_RECEIVING = 2;
    public static final int STATUS_COMPLETE = 3;
    private static final long COMPLETE_ANIMATION_MS = 800;

    private ImageView mServerLogo;
    private TextView mServerName;
    private View mClientLayout;
    private ImageView mClientHead;
    private TextView mClientName;
    private TextView mStatusTv;
    private TextView mTotalTv;
    private ProgressBar mProgressBar;
    /**
     * 0 matches no status, so the first setStatus call with 1, 2 or 3 always takes effect.
     */
    private int mStatus = 0;
    /**
     * register skips a listener already present, so each listener is called once per animation.
     */
    private List<onReceiveListener> mListeners = new ArrayList<onReceiveListener>();

    public interface onReceiveListener {
        void onAnimationEnd();
    }

    public ReceiveScanView(Context context) {
        super(context);
    }

    public ReceiveScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReceiveScanView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mServerLogo = (ImageView) findViewById(R.id.head_view);
        mServerName = (TextView) findViewById(R.id.head_text);
        mClientLayout = findViewById(R.id.first_head_layout);
        mClientHead = (ImageView) findViewById(R.id.first_head_view);
        mClientName = (TextView) findViewById(R.id.first_head_text);
        mStatusTv = (TextView) findViewById(R.id.tipTextView);
        mTotalTv = (TextView) findViewById(R.id.totalSize);
        mProgressBar = (ProgressBar) findViewById(R.id.loadingProgress);
    }

    public void setServerLogo(int resId) {
        mServerLogo.setImageResource(resId);
    }

    public void setServerName(String name) {
        mServerName.setText(name);
    }

    public void register(onReceiveListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregister(onReceiveListener listener) {
        mListeners.remove(listener);
    }

    public void setStatus(int status) {
        // Repeating the current status does nothing, so calling setStatus(STATUS_COMPLETE) twice
        // plays the animation once; another status in between lets it play again.
        if (status == mStatus) {
            return;
        }
        mStatus = status;
        switch (status) {
            case STATUS_SEARCHING:
                mStatusTv.setText(R.string.search_text);
                mTotalTv.setText(null);
                mProgressBar.setVisibility(View.GONE);
                break;
            case STATUS_RECEIVING:
                // Only the bar changes here; the status text keeps whatever the caller last set.
                mProgressBar.setProgress(0);
                mProgressBar.setVisibility(View.VISIBLE);
                break;
            case STATUS_COMPLETE:
                // The bar's visibility is left as it was, so a bar coming straight from searching
                // stays GONE while full.
                mProgressBar.setProgress(mProgressBar.getMax());
                startCompleteAnimation();
                break;
            // Any other value is stored in mStatus but changes nothing shown.
            default:
                break;
        }
    }

    private void startCompleteAnimation() {
        // Keyframes 1, 1.3 and 1 over 800 ms: the logo grows to 130% around the 400 ms mark and
        // shrinks back.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(mServerLogo,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.3f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.3f, 1f));
        animator.setDuration(COMPLETE_ANIMATION_MS);
        // onAnimationEnd also runs after a cancel, so listeners hear of the end either way.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A copy, as a listener may unregister itself while it is called.
                for (onReceiveListener listener : new ArrayList<onReceiveListener>(mListeners)) {
                    listener.onAnimationEnd();
                }
            }
        });
        animator.start();
    }

    /** progress is in percent. */
    public void updateProgress(int progress) {
        // The value goes straight to the bar, which clamps it to the range 0 through its max.
        mProgressBar.setProgress(progress);
    }

    public void showClient(String name, int head) {
        mClientName.setText(name);
        mClientHead.setImageResource(head);
        // removeClient only hides this block, so the name and head stay until the next showClient.
        mClientLayout.setVisibility(View.VISIBLE);
    }

    public void removeClient() {
        mClientLayout.setVisibility(View.GONE);
    }

    public TextView getTotalTv() {
        return mTotalTv;
    }

    public TextView getStatusTv() {
        return mStatusTv;
    }
}
