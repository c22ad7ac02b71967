/*
 * Browses the folder tree under the path passed in the arguments as a list, opening files with
 * IntentBuilder.viewFile and descending into folders. showFolder is the one place that changes
 * mCurrentPath, refills the shared mFiles list in place and notifies the adapter, so the adapter
 * must exist before it runs, as onCreateView ensures. onBackPressed walks up with File.getParent
 * until mCurrentPath equals mRootPath.
 */
package com.selrorel.fragment;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selrorel.fragment.adapter.FileAdapter;
import com.selrorel.fragment.adapter.FileCategory;
import com.selrorel.obj.FileInfo;
import com.selrorel.sharing.R;
import com.selrorel.tools.FileUtil;
import com.selrorel.tools.IntentBuilder;
import com.selrorel.tools.MimeUtils;
import com.selrorel.tools.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists a folder (the extra "path"), folders first. A tap opens a file or goes into a folder; back
 * goes up again, but not above the folder it started in.
 */
public class FileBrowseFragment extends Fragment {
    private String mRootPath;
    private String mCurrentPath;
    private List<FileInfo> mFiles = new ArrayList<FileInfo>();
    private FileAdapter mAdapter;

    public static FileBrowseFragment newInstance(Bundle bundle) {
        FileBrowseFragment fragment = new FileBrowseFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The path is made absolute so the string comparison in onBackPressed matches what
        // getParent yields; a missing "path" argument makes the File constructor throw a
        // NullPointerException.
        mRootPath = new File(getArguments().getString("path")).getAbsolutePath();
        mCurrentPath = mRootPath;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.cshare_fragment_file, container, false);
        ListView listView = (ListView) rootView.findViewById(R.id.fileListView);
        mAdapter = new FileAdapter(mFiles, R.layout.cshare_file_browser_item, getActivity(), null, null);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileInfo info = mFiles.get(position);
                if (info.IsDir) {
                    showFolder(info.filePath);
                } else {
                    try {
                        IntentBuilder.viewFile(getActivity(), info.filePath);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        showFolder(mCurrentPath);
        return rootView;
    }

    /**
     * Goes up a level; false when already in the starting folder.
     */
    public boolean onBackPressed() {
        // Example: with root /sdcard/Download and current /sdcard/Download/a, back shows the root
        // and returns true; the next back returns false so the caller can handle it.
        if (mCurrentPath.equals(mRootPath)) {
            return false;
        }
        showFolder(new File(mCurrentPath).getParent());
        return true;
    }

    private void showFolder(String path) {
        mCurrentPath = path;
        mFiles.clear();
        // listFiles returns null when the path is not a readable directory; the folder then shows
        // empty rather than failing.
        File[] children = new File(path).listFiles();
        if (children != null) {
            for (File child : children) {
                mFiles.add(buildFileInfo(child));
            }
        }
        Collections.sort(mFiles, FileUtil.FOLDERS_FIRST_BY_NAME);
        mAdapter.notifyDataSetChanged();
    }

    private FileInfo buildFileInfo(File file) {
        // Folders get FileDir; files get a MIME type and category guessed from their extension.
        FileInfo info = FileUtil.getFileInfo(file);
        if (info.IsDir) {
            info.fileType = FileCategory.FileDir;
        } else {
            String extension = Utils.getExtension(info.fileName);
            info.mime = MimeUtils.guessMimeTypeFromExtension(extension);
            info.fileType = Utils.getFileTypeFromExt(extension);
        }
        return info;
    }
}
