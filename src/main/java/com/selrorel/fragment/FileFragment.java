package com.selrorel.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.selrorel.fragment.adapter.FileCategory;
import com.selrorel.obj.FileInfo;
import com.selrorel.sharing.R;
import com.selrorel.tools.FileUtil;
import com.selrorel.tools.MimeUtils;
import com.selrorel.tools.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Files tab: the folders and files of external storage, folders first, by name. A tap on a
 * folder opens it, back goes up; a checked folder is shared whole (FileDir).
 */
public class FileFragment extends BaseFragment {
    private File mRoot;
    private File mCurrentDir;

    public static FileFragment newInstance() {
        return new FileFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createGridView(inflater, container, R.layout.cshare_single_gridview, R.id.singleGridView,
                R.layout.cshare_files_browser_item, 1);
        mRoot = Environment.getExternalStorageDirectory();
        if (mCurrentDir == null) {
            mCurrentDir = mRoot;
        }
        loadFiles();
        return view;
    }

    @Override
    protected List<FileInfo> queryFiles(Context context) {
        return listFiles(mCurrentDir);
    }

    private List<FileInfo> listFiles(File dir) {
        List<FileInfo> files = new ArrayList<FileInfo>();
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (FileUtil.isFileHidden(child)) {
                    continue;
                }
                FileInfo info = FileUtil.getFileInfo(child);
                if (info.IsDir) {
                    info.fileType = FileCategory.FileDir;
                } else {
                    // Every file is sent as Other with its MIME type, as the grid binds no extra
                    // views for the other kinds here.
                    info.fileType = FileCategory.Other;
                    info.mime = MimeUtils.guessMimeTypeFromExtension(Utils.getExtension(info.fileName));
                }
                files.add(info);
            }
        }
        Collections.sort(files, FileUtil.FOLDERS_FIRST_BY_NAME);
        return files;
    }

    private void openDir(File dir) {
        mCurrentDir = dir;
        showFiles(listFiles(dir));
        mGridView.setSelection(0);
        postSelectState();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileInfo info = mFileList.get(position);
        if (info.fileType == FileCategory.FileDir) {
            openDir(new File(info.filePath));
        } else {
            super.onItemClick(parent, view, position, id);
        }
    }

    /**
     * Goes up a folder. Returns false at the top of external storage.
     */
    public boolean onBackPressed() {
        if (mCurrentDir == null || mCurrentDir.equals(mRoot)) {
            return false;
        }
        openDir(mCurrentDir.getParentFile());
        return true;
    }
}
