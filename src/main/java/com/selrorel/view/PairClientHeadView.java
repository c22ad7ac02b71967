/*
 * LinearLayout with fields for two MoreClientHeadView children; all three constructors route
 * through init, which only stores the context and its Resources.
 */
package com.selrorel.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class PairClientHeadView extends LinearLayout {
	private Context mContext;
	private Resources resources;
	MoreClientHeadView firstHeadView;
	MoreClientHeadView secondHeadView;
	
	public PairClientHeadView(Context context) {
		super(context);
		init(context);
	}

	public PairClientHeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PairClientHeadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Shared by every constructor, so creation from code and inflation from XML, with or without a
	 * style, set up the same state.
	 */
	private void init(Context context) {
		mContext = context;
		resources = mContext.getResources();
	}
}
