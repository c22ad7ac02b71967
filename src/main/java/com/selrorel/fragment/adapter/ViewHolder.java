/*
 * Public fields for one list row's views: two images, title and count texts, a checkbox with its
 * container and two extra texts.
 */
package com.selrorel.fragment.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {
	public ImageView imageView;
	public ImageView imageViewFrame;
	public TextView titleTextView;
	public TextView numTextView;
	
	public CheckBox checkBoxView;
	public View checkBoxlayout;
	
	public TextView otherText1;
	public TextView otherText2;

}
