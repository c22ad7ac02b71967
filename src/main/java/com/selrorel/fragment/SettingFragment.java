/*
 * Inflates the settings layout and sends taps on four of its rows to one shared click handler.
 * That handler opens the matching activity from the host activity's context. The fragment itself
 * is the listener, so no row responds until onCreateView has run.
 */
package com.selrorel.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selrorel.AboutUsActivity;
import com.selrorel.FeedBackActivity;
import com.selrorel.InviteActivity;
import com.selrorel.UserInfoActivity;
import com.selrorel.sharing.R;

/**
 * The settings list: each row opens its screen (user name, invite friends, feedback, about us).
 */
public class SettingFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cshare_setting_layout, container, false);
        // Each id registered here must match a case label in onClick. A registered row with no
        // case does nothing, and a case whose row is not registered is never reached.
        view.findViewById(R.id.textView1).setOnClickListener(this);
        view.findViewById(R.id.textView2).setOnClickListener(this);
        view.findViewById(R.id.textView4).setOnClickListener(this);
        view.findViewById(R.id.textView6).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.textView1:
                startActivity(new Intent(getActivity(), UserInfoActivity.class));
                break;
            case R.id.textView2:
                startActivity(new Intent(getActivity(), InviteActivity.class));
                break;
            case R.id.textView4:
                startActivity(new Intent(getActivity(), FeedBackActivity.class));
                break;
            case R.id.textView6:
                startActivity(new Intent(getActivity(), AboutUsActivity.class));
                break;
        }
    }
}
