/*
 * Lists the media store's audio files in a one-column grid; queryFiles runs on the base class's
 * worker thread and its list is shown by BaseFragment.showFiles.
 */
package com.selrorel.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selrorel.fragment.adapter.FileCategory;
import com.selrorel.obj.FileInfo;
import com.selrorel.sharing.R;
import com.selrorel.tools.FileCategoryHelper;
import com.selrorel.tools.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The Music tab: the audio files of the media store, one a row.
 */
public class MusicFragment extends BaseFragment {

    public static MusicFragment newInstance() {
        return new MusicFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createGridView(inflater, container, R.layout.cshare_single_gridview, R.id.singleGridView,
                R.layout.cshare_music_browser_item, 1);
        loadFiles();
        return view;
    }

    @Override
    protected List<FileInfo> queryFiles(Context context) {
        List<FileInfo> files = new ArrayList<FileInfo>();
        Cursor cursor = new FileCategoryHelper(context).query(FileCategory.Music);
        // A null cursor yields an empty list, so the tab shows no rows instead of failing.
        if (cursor == null) {
            return files;
        }
        while (cursor.moveToNext()) {
            FileInfo info = Utils.getFileInfo(cursor);
            // Rows Utils.getFileInfo can't turn into a FileInfo are skipped; the rest are tagged
            // Music before being listed.
            if (info != null) {
                info.fileType = FileCategory.Music;
                files.add(info);
            }
        }
        // The cursor is closed once every row has been read.
        cursor.close();
        return files;
    }
}
