/*
 * Inflates the about screen, fills its version text from the application's version name, and makes
 * the OK button finish the hosting activity. This closes whatever screen holds the fragment,
 * rather than only removing the fragment.
 */
package com.selrorel.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrorel.MShareApplication;
import com.selrorel.sharing.R;

/**
 * About us: the version name and the copyright; OK closes the screen.
 */
public class AboutusFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cshare_about_us_layout, container, false);
        TextView versionTv = (TextView) view.findViewById(R.id.aboutus_version_tv);
        // The version name is passed as the format argument of the cshare_versionName string.
        versionTv.setText(getString(R.string.cshare_versionName, MShareApplication.sVersionName));
        view.findViewById(R.id.aboutus_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        return view;
    }
}
