/*
 * Builds albums by grouping media-store pictures by bucket, then switches one grid between the
 * album list and a single album's pictures by pointing mFileList at mAlbumList or mPictureList and
 * creating a new adapter for it. queryFiles runs on the worker thread and publishes the
 * album-to-pictures map through the volatile field before the album list reaches showFiles on the
 * main thread. addShare and removeShare keep an album's ShareList entry in step with its pictures,
 * and each view switch posts the select state again so the activity's select-all reflects the list
 * now shown.
 */
package com.selrorel.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.selrorel.fragment.adapter.FileCategory;
import com.selrorel.obj.FileInfo;
import com.selrorel.server.ShareList;
import com.selrorel.sharing.R;
import com.selrorel.tools.FileCategoryHelper;
import com.selrorel.tools.FileUtil;
import com.selrorel.tools.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Picture tab: first the albums (one for each bucket of the media store), then, in an album,
 * its pictures after a back cell. A checked album has all its pictures in ShareList; an album is
 * checked again once all its pictures are.
 */
public class PictureFragment extends BaseFragment {
    private List<FileInfo> mAlbumList = new ArrayList<FileInfo>();
    private List<FileInfo> mPictureList = new ArrayList<FileInfo>();
    /** The pictures of each album, filled off the main thread by queryFiles. */
    private volatile Map<FileInfo, List<FileInfo>> mAlbumPictures = new HashMap<FileInfo, List<FileInfo>>();
    /** The album shown, or null on the albums. */
    private FileInfo mCurrentAlbum;

    public static PictureFragment newInstance() {
        return new PictureFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mFileList has to point at the album list before createGridView, because the adapter is
        // built over whatever list mFileList holds then.
        mFileList = mAlbumList;
        mCurrentAlbum = null;
        View view = createGridView(inflater, container, R.layout.cshare_fragment_gridview, R.id.gridView,
                R.layout.cshare_albums_browser_item, 3);
        loadFiles();
        return view;
    }

    @Override
    protected List<FileInfo> queryFiles(Context context) {
        Map<String, FileInfo> albums = new LinkedHashMap<String, FileInfo>();
        Map<FileInfo, List<FileInfo>> albumPictures = new HashMap<FileInfo, List<FileInfo>>();
        Cursor cursor = new FileCategoryHelper(context).query(FileCategory.Picture, true);
        if (cursor != null) {
            int bucketIdIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
            int bucketNameIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            while (cursor.moveToNext()) {
                FileInfo info = Utils.getFileInfo(cursor);
                if (info == null) {
                    continue;
                }
                info.fileType = FileCategory.Picture;
                // A row without a bucket goes to the album of its folder.
                String folder = new File(info.filePath).getParent();
                // When the bucket column is missing or its value is null, the parent folder is the
                // key, so /DCIM/a.jpg and /DCIM/b.jpg land in one album.
                String bucket = bucketIdIndex != -1 ? cursor.getString(bucketIdIndex) : null;
                if (bucket == null) {
                    bucket = folder;
                }
                FileInfo album = albums.get(bucket);
                if (album == null) {
                    album = new FileInfo();
                    album.fileType = FileCategory.Albums;
                    // The first picture stands for the album: its thumbnail is the album's.
                    album.filePath = info.filePath;
                    album.fileName = bucketNameIndex != -1 ? cursor.getString(bucketNameIndex) : null;
                    if (album.fileName == null) {
                        album.fileName = FileUtil.getNameFromFilepath(folder);
                    }
                    albums.put(bucket, album);
                    albumPictures.put(album, new ArrayList<FileInfo>());
                }
                // The album's size is the sum of its pictures: 300 and 200 bytes give 500.
                album.fileSize += info.fileSize;
                albumPictures.get(album).add(info);
            }
            cursor.close();
        }
        // The map is swapped in whole before the album list is returned, so it is in place by the
        // time showFiles runs and a tap can open an album.
        mAlbumPictures = albumPictures;
        return new ArrayList<FileInfo>(albums.values());
    }

    @Override
    protected void showFiles(List<FileInfo> files) {
        // Fills mAlbumList rather than mFileList, since mFileList may be pointing at an open
        // album's pictures.
        mAlbumList.clear();
        mAlbumList.addAll(files);
        notifyAdapterChange();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileInfo info = mFileList.get(position);
        if (info.fileType == FileCategory.Albums) {
            openAlbum(info);
        } else if (info.fileType == FileCategory.PicBack) {
            showAlbums();
        } else {
            super.onItemClick(parent, view, position, id);
        }
    }

    private void openAlbum(FileInfo album) {
        mCurrentAlbum = album;
        FileInfo back = new FileInfo();
        back.fileType = FileCategory.PicBack;
        back.fileName = album.fileName;
        mPictureList.clear();
        // The back cell sits at position 0 with the album's name; isSelectable rejects PicBack, so
        // select-all counting and checkAll skip it.
        mPictureList.add(back);
        mPictureList.addAll(mAlbumPictures.get(album));
        mFileList = mPictureList;
        // A new adapter is needed because the old one was built over the album list.
        setGridAdapter(R.layout.cshare_picture_browser_item);
        postSelectState();
    }

    private void showAlbums() {
        mCurrentAlbum = null;
        mFileList = mAlbumList;
        setGridAdapter(R.layout.cshare_albums_browser_item);
        postSelectState();
    }

    /**
     * Leaves an album for the albums. Returns false when the albums are shown already.
     */
    public boolean onBackPressed() {
        // mCurrentAlbum is null exactly while the albums are shown, as set by onCreateView and
        // showAlbums.
        if (mCurrentAlbum == null) {
            return false;
        }
        showAlbums();
        return true;
    }

    @Override
    protected void addShare(FileInfo info) {
        // The item is added first so isAlbumSelected already sees it: with 2 of 3 pictures
        // checked, checking the third makes the album selected and adds it too.
        ShareList.addShareInfo(info);
        if (info.fileType == FileCategory.Albums) {
            for (FileInfo picture : mAlbumPictures.get(info)) {
                ShareList.addShareInfo(picture);
            }
        } else if (mCurrentAlbum != null && isAlbumSelected(mCurrentAlbum)) {
            ShareList.addShareInfo(mCurrentAlbum);
        }
    }

    @Override
    protected void removeShare(FileInfo info) {
        ShareList.removeShareInfo(info);
        if (info.fileType == FileCategory.Albums) {
            for (FileInfo picture : mAlbumPictures.get(info)) {
                ShareList.removeShareInfo(picture);
            }
        } else if (mCurrentAlbum != null) {
            ShareList.removeShareInfo(mCurrentAlbum);
        }
    }

    private boolean isAlbumSelected(FileInfo album) {
        for (FileInfo picture : mAlbumPictures.get(album)) {
            if (!ShareList.checkShareInfo(picture)) {
                return false;
            }
        }
        return true;
    }
}
