/*
 * LinearLayout that wraps a head image and a name label and draws a circular progress ring over
 * the image. onFinishInflate finds the two children, onLayout derives the ring geometry from the
 * image's measured height and position, and onDraw sweeps a gradient arc clockwise from the top in
 * proportion to progress.
 */
package com.selrorel.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrorel.sharing.R;

import org.jboss.netty.channel.Channel;

public class MoreClientHeadView extends LinearLayout {
	ImageView clientHeadIv;
	TextView clientName;
	float progress = 0.0f;
	boolean complete = false;
	Channel channel;
	float headX0;
	float headY0;
	private Context mContext;
	private Resources resources;
	private Paint mPaint;
	private RectF mProgressRect;
	private float mStrokeWidth;
	private float mWidth;
	float headRadius;
	/**
	 * The gradient runs diagonally across a 100-pixel square and mirrors beyond it; once set as
	 * the paint's shader, it supplies the ring colours.
	 */
	private LinearGradient mLinearGradient = new LinearGradient(0, 0, 100, 100,
			new int[] { 0xFF59AE1F, 0xFF9BE06B }, null, Shader.TileMode.MIRROR);

	public MoreClientHeadView(Context context) {
		super(context);
		init(context);
	}

	public MoreClientHeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MoreClientHeadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (progress > 0) {
			// progress is a fraction of a full turn starting at twelve o'clock; for example, 0.25
			// sweeps 90 degrees to three o'clock.
			canvas.drawArc(mProgressRect, -90.0f, progress * 360, false, mPaint);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		if (clientHeadIv != null) {
			// The stroke is one seventeenth of the image height, and the rect is inset by half a
			// stroke so the ring stays inside the image circle; for example, height 170 gives
			// stroke 10, radius 85 and inset 5.
			mStrokeWidth = clientHeadIv.getMeasuredHeight() / 17.0f;
			headRadius = clientHeadIv.getMeasuredHeight() / 2.0f;
			headX0 = clientHeadIv.getX() + headRadius;
			headY0 = clientHeadIv.getY() + headRadius;
			mPaint.setStrokeWidth(mStrokeWidth);
			mProgressRect = new RectF(headX0 - headRadius + mStrokeWidth / 2,
					headY0 - headRadius + mStrokeWidth / 2, headX0
							+ headRadius - mStrokeWidth / 2, headY0
							+ headRadius - mStrokeWidth / 2);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		clientHeadIv = (ImageView) findViewById(R.id.head_view);
		clientName = (TextView) findViewById(R.id.head_text);
	}

	private void init(Context context) {
		mContext = context;
		resources = mContext.getResources();
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setAntiAlias(true);
		mPaint.setColor(0xFF71C13C);
		mPaint.setShader(mLinearGradient);

		// LinearLayout skips onDraw by default, so without this the ring would never be drawn.
		setWillNotDraw(false);
	}

	public void setProgress(float progress) {
		this.progress = progress;
		invalidate();
	}

	public void reset() {
		complete = false;
		progress = 0.0f;
		channel = null;
	}
}
