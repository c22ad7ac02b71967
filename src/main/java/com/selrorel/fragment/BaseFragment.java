package com.selrorel.fragment;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.selrorel.MShareApplication;
import com.selrorel.fragment.adapter.FileCategory;
import com.selrorel.fragment.adapter.FileViewHub;
import com.selrorel.fragment.adapter.GridViewAdapter;
import com.selrorel.fragment.adapter.ViewHolder;
import com.selrorel.obj.FileInfo;
import com.selrorel.server.ShareList;
import com.selrorel.sharing.R;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * One tab of WIFISendActivity: a grid of files the user checks into ShareList. After each change
 * an EventBus Message tells the activity whether the tab is now all selected (what 3) or not
 * (what 4).
 */
public abstract class BaseFragment extends Fragment implements IFileOperationListener,
        AdapterView.OnItemClickListener {
    public static final int EVENT_SELECT_ALL = 3;
    public static final int EVENT_NOT_SELECT_ALL = 4;

    /** The items shown now, the list mAdapter draws. */
    protected List<FileInfo> mFileList = new ArrayList<FileInfo>();
    protected GridViewAdapter mAdapter;
    protected GridView mGridView;
    protected FileViewHub mFileViewHub = new FileViewHub(this);

    /**
     * Inflates a grid layout and sets an adapter over mFileList with the given item layout.
     */
    protected View createGridView(LayoutInflater inflater, ViewGroup container, int layout, int gridId,
            int itemLayout, int numColumns) {
        View view = inflater.inflate(layout, container, false);
        mGridView = (GridView) view.findViewById(gridId);
        mGridView.setNumColumns(numColumns);
        mGridView.setOnItemClickListener(this);
        setGridAdapter(itemLayout);
        return view;
    }

    protected void setGridAdapter(int itemLayout) {
        mAdapter = new GridViewAdapter(mFileList, itemLayout, getActivity(), mFileViewHub, null);
        mGridView.setAdapter(mAdapter);
    }

    /**
     * Runs queryFiles off the main thread, then shows its result.
     */
    protected void loadFiles() {
        final Context context = getActivity().getApplicationContext();
        final Handler handler = new Handler();
        MShareApplication.MAIN_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final List<FileInfo> files = queryFiles(context);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showFiles(files);
                    }
                });
            }
        });
    }

    /**
     * The tab's items, read off the main thread.
     */
    protected abstract List<FileInfo> queryFiles(Context context);

    protected void showFiles(List<FileInfo> files) {
        mFileList.clear();
        mFileList.addAll(files);
        notifyAdapterChange();
    }

    /**
     * A tap on a cell toggles its check box; tabs with folders or albums open them instead.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ViewHolder holder = (ViewHolder) view.getTag(R.id.tag_view);
        if (holder != null && holder.checkBoxView.getVisibility() == View.VISIBLE) {
            holder.checkBoxView.toggle();
        }
    }

    @Override
    public void selecteItem(FileInfo info) {
        addShare(info);
        postSelectState();
    }

    @Override
    public void unSelecteItem(FileInfo info) {
        removeShare(info);
        postSelectState();
    }

    protected void addShare(FileInfo info) {
        ShareList.addShareInfo(info);
    }

    protected void removeShare(FileInfo info) {
        ShareList.removeShareInfo(info);
    }

    /** Every listed item can be checked but the back cell of an album. */
    protected boolean isSelectable(FileInfo info) {
        return info.fileType != FileCategory.PicBack;
    }

    /**
     * Tells the activity, through the bus, whether the tab is now all selected.
     */
    protected void postSelectState() {
        Message msg = new Message();
        msg.what = isSelectAll() ? EVENT_SELECT_ALL : EVENT_NOT_SELECT_ALL;
        EventBus.getDefault().post(msg);
    }

    public void notifyAdapterChange() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void checkAll() {
        for (FileInfo info : new ArrayList<FileInfo>(mFileList)) {
            if (isSelectable(info) && !ShareList.checkShareInfo(info)) {
                addShare(info);
            }
        }
        postSelectState();
    }

    public void unCheckAll() {
        for (FileInfo info : new ArrayList<FileInfo>(mFileList)) {
            if (isSelectable(info)) {
                removeShare(info);
            }
        }
        postSelectState();
    }

    /**
     * True when the tab lists at least one item and every one is in ShareList.
     */
    public boolean isSelectAll() {
        int count = 0;
        for (FileInfo info : mFileList) {
            if (isSelectable(info)) {
                if (!ShareList.checkShareInfo(info)) {
                    return false;
                }
                count++;
            }
        }
        return count > 0;
    }
}
