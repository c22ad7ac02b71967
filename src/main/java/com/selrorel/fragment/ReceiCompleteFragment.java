package com.selrorel.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selrorel.fragment.adapter.FileReceiveAdapter;
import com.selrorel.obj.FileInfo;
import com.selrorel.sharing.R;
import com.selrorel.tools.Constant;
import com.selrorel.tools.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * What was received: the number of files, their size, the time taken and the list of received
 * items (the extras send_file, send_size, send_unit, send_time and files of the activity's intent).
 */
public class ReceiCompleteFragment extends Fragment {

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.cshare_reci_complete_layout, container, false);
        Intent intent = getActivity().getIntent();
        ((TextView) rootView.findViewById(R.id.file_num)).setText(intent.getStringExtra(Constant.SEND_FILE));
        ((TextView) rootView.findViewById(R.id.file_size)).setText(intent.getStringExtra(Constant.SEND_SIZE));
        ((TextView) rootView.findViewById(R.id.file_unit)).setText(intent.getStringExtra(Constant.SEND_UNIT));
        ((TextView) rootView.findViewById(R.id.transfer_time)).setText(intent.getStringExtra(Constant.SEND_TIME));

        List<FileInfo> files = (ArrayList<FileInfo>) intent.getSerializableExtra("files");
        FileReceiveAdapter adapter = new FileReceiveAdapter(getActivity(), R.layout.cshare_file_transfer_item,
                null, files);
        // The adapter tells Install, Update and Open apart by the installed versions.
        adapter.changeInstallApk(Utils.getInstalledVersions(getActivity()));
        ((ListView) rootView.findViewById(R.id.fileListView)).setAdapter(adapter);
        return rootView;
    }
}
