/*
 * Supplies the Video tab: it builds a grid from the video item layout and then starts the
 * inherited loadFiles. queryFiles is the override that produces the list. It reads the video rows
 * through FileCategoryHelper and turns each row into a FileInfo tagged as a video and carrying its
 * length.
 */
package com.selrorel.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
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
 * The Video tab: the videos of the media store with a frame and their length.
 */
public class VideoFragment extends BaseFragment {

    public static VideoFragment newInstance() {
        return new VideoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createGridView(inflater, container, R.layout.cshare_fragment_gridview, R.id.gridView,
                R.layout.cshare_video_browser_item, 2);
        // Runs after createGridView so that the grid already exists when results arrive.
        loadFiles();
        return view;
    }

    @Override
    protected List<FileInfo> queryFiles(Context context) {
        List<FileInfo> files = new ArrayList<FileInfo>();
        Cursor cursor = new FileCategoryHelper(context).query(FileCategory.Video, true);
        // A null cursor gives an empty list instead of an error.
        if (cursor == null) {
            return files;
        }
        // The duration column is looked up once before the loop. A value of -1 means the cursor
        // lacks that column, and then each duration keeps its default of 0.
        int durationIndex = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
        while (cursor.moveToNext()) {
            FileInfo info = Utils.getFileInfo(cursor);
            // Rows that Utils.getFileInfo returns as null are skipped.
            if (info != null) {
                info.fileType = FileCategory.Video;
                if (durationIndex != -1) {
                    info.duration = cursor.getLong(durationIndex);
                }
                files.add(info);
            }
        }
        cursor.close();
        return files;
    }
}
