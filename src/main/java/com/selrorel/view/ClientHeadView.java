/*
 * Plain holder for one client's head image, name label, progress value, completion flag, Netty
 * channel and float coordinates; reset clears only progress, completion and channel.
 */
package com.selrorel.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.jboss.netty.channel.Channel;

public class ClientHeadView {
	View rootView;
	ImageView clientHeadIv;
	TextView clientName;
	float progress = 0.0f;
	boolean complete = false;
	Channel channel;
	float X0;
	float Y0;
	float headX0;
	float headY0;
	float X1;
	float Y1;
	
	public void reset(){
		complete = false;
		progress = 0.0f;
		channel = null;
	}
}
