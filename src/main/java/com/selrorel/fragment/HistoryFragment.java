/*
 * Shows the saved transfer history rows of one type, grouped into HistoryParent entries by the
 * time-line string of each row's batch time, and keeps a running total of their sizes under the
 * list. loadHistory reads every row from MShareApplication.db once when the view is built;
 * minSumLength and deleteHistoryRecord then adjust that total and the adapter as rows go away. The
 * adapter is handed this fragment and the shared MediaModule.
 */
package com.selrorel.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selrorel.MShareApplication;
import com.selrorel.db.ShareFileHistroyObj;
import com.selrorel.fragment.adapter.HistoryAdapter;
import com.selrorel.module.MediaModule;
import com.selrorel.obj.HistoryChildItem;
import com.selrorel.obj.HistoryParent;
import com.selrorel.sharing.R;
import com.selrorel.tools.DateUtil;
import com.selrorel.tools.UIUtil;
import com.selrorel.tools.Utils;
import com.selrorel.view.CustomDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One tab of the history screen: the saved rows of one type (0 received, 1 shared) under their
 * time lines, newest first, with the total size they add up to.
 */
public class HistoryFragment extends Fragment {
    /**
     * Set from the arguments in onCreateView and compared against each row's getType, both when
     * loading and when deleting.
     */
    public int type;
    private MediaModule mMediaModule;
    private HistoryAdapter mAdapter;
    private TextView mSaveSumText;
    private long mSumLength;

    /**
     * The type is kept in the arguments, which a fragment rebuilt after a screen turn gets back.
     */
    public static HistoryFragment newInstance(int type) {
        HistoryFragment fragment = new HistoryFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        type = getArguments().getInt("type");
        mMediaModule = MediaModule.getInstance(getActivity());
        View view = inflater.inflate(R.layout.cshare_fragment_history, container, false);
        ListView listView = (ListView) view.findViewById(R.id.historyList);
        listView.setEmptyView(view.findViewById(R.id.blankView));
        mSaveSumText = (TextView) view.findViewById(R.id.saveSumText);
        mAdapter = new HistoryAdapter(getActivity(), new ArrayList<HistoryParent>(), this, mMediaModule);
        mAdapter.changeInstallApk(Utils.getInstalledVersions(getActivity()));
        listView.setAdapter(mAdapter);
        loadHistory();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter's receiver is unregistered from the activity when the view goes away; a
        // fresh adapter is built each time onCreateView runs.
        getActivity().unregisterReceiver(mAdapter.mReceiver);
    }

    /**
     * Rows whose batches fall on the same time line (e.g. "2 days ago") are shown together.
     */
    private void loadHistory() {
        // A LinkedHashMap keeps the groups in the order their first row comes from the database,
        // and reuses one HistoryParent for every row with the same time-line string.
        Map<String, HistoryParent> parents = new LinkedHashMap<String, HistoryParent>();
        mSumLength = 0;
        for (ShareFileHistroyObj obj : MShareApplication.db.findAll(ShareFileHistroyObj.class)) {
            if (obj.getType() != type) {
                continue;
            }
            String timeLine = DateUtil.getTimeString(obj.getBatchTime());
            HistoryParent parent = parents.get(timeLine);
            if (parent == null) {
                parent = new HistoryParent();
                parent.timeLine = timeLine;
                parents.put(timeLine, parent);
            }
            // parent.time ends up as the latest batch time in the group: rows at 100 and 250 under
            // one time line leave it at 250.
            parent.time = Math.max(parent.time, obj.getBatchTime());
            parent.items.add(new HistoryChildItem(obj, parent));
            // Only rows of this type are counted; sizes 1000 and 2048 give 3048, which
            // Utils.convertStorage formats for the summary text.
            mSumLength += obj.getSize();
        }
        mAdapter.addDatas(parents.values());
        mAdapter.notifyDataSetChanged();
        showSumLength();
    }

    private void showSumLength() {
        mSaveSumText.setText(getString(R.string.cshare_share_history_save_data, Utils.convertStorage(mSumLength)));
    }

    /**
     * Called when a row of the given size has been deleted.
     */
    public void minSumLength(long length) {
        // The total is adjusted by subtraction rather than re-read from the database: 3048 minus a
        // deleted 1000 shows 2048.
        mSumLength -= length;
        showSumLength();
    }

    /**
     * Deletes every row of this tab, after the user confirms.
     */
    public void deleteHistoryRecord() {
        // An empty adapter, or a view not yet built, only shows a message and opens no dialog.
        if (mAdapter == null || mAdapter.getCount() == 0) {
            UIUtil.showMessage(getActivity(), R.string.cshare_history_delete_all_noitem);
            return;
        }
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setMessage(R.string.cshare_history_delete_all_dialog_message);
        builder.setNegativeButton(R.string.cshare_Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.cshare_Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Rows are re-read at confirm time and only those of this tab's type are deleted,
                // so the other tab's rows stay.
                for (ShareFileHistroyObj obj : MShareApplication.db.findAll(ShareFileHistroyObj.class)) {
                    if (obj.getType() == type) {
                        MShareApplication.db.delete(obj);
                    }
                }
                // The media module is stopped before the list is cleared; the total is then set to
                // 0 directly since every counted row is gone.
                mMediaModule.stop();
                mAdapter.clearDatas();
                mAdapter.notifyDataSetChanged();
                mSumLength = 0;
                showSumLength();
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
