/*
 * Shows Wi-Fi scan results as a list of senders. The SSID alone supplies both the head image and
 * the shown name, through Utils.getHeadImage and Utils.getSenderName.
 */
package com.selrorel.fragment.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrorel.sharing.R;
import com.selrorel.tools.Utils;

import java.util.List;

/**
 * One sender's hotspot per item: the head and the user name taken from its SSID.
 */
public class ShareUserAdapter extends ArrayAdapter<ScanResult> {
    private LayoutInflater mInflater;
    private int mLayout;

    public ShareUserAdapter(Context context, int layout, List<ScanResult> objects) {
        super(context, layout, objects);
        mInflater = LayoutInflater.from(context);
        mLayout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as it is. Otherwise a new row is inflated from the
        // constructor's layout, which must contain shareUserHeadImage and shareUserNameText.
        if (view == null) {
            view = mInflater.inflate(mLayout, parent, false);
        }
        ScanResult result = getItem(position);
        ImageView headImage = (ImageView) view.findViewById(R.id.shareUserHeadImage);
        TextView nameText = (TextView) view.findViewById(R.id.shareUserNameText);
        // Both the image and the name are set on every call, so a recycled row never keeps the
        // previous result's values.
        headImage.setImageResource(Utils.getHeadImage(result.SSID));
        nameText.setText(Utils.getSenderName(result.SSID));
        return view;
    }
}
