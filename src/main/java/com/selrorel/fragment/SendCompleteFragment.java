package com.selrorel.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrorel.sharing.R;
import com.selrorel.tools.Constant;

/**
 * What was sent: the number of files, their size and the time taken (the extras send_file,
 * send_size, send_unit and send_time of the activity's intent).
 */
public class SendCompleteFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.cshare_send_complete_layout, container, false);
        Intent intent = getActivity().getIntent();
        ((TextView) rootView.findViewById(R.id.file_num)).setText(intent.getStringExtra(Constant.SEND_FILE));
        ((TextView) rootView.findViewById(R.id.file_size)).setText(intent.getStringExtra(Constant.SEND_SIZE));
        ((TextView) rootView.findViewById(R.id.file_unit)).setText(intent.getStringExtra(Constant.SEND_UNIT));
        ((TextView) rootView.findViewById(R.id.transfer_time)).setText(intent.getStringExtra(Constant.SEND_TIME));
        return rootView;
    }
}
