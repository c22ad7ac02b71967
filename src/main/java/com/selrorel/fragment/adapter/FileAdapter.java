/*
 * Binds FileInfo items to reusable list rows, giving each row the file name, a size line for
 * non-folders and a type icon. getView inflates the given layout once for each new row and caches
 * its views in a FileViewHolder under R.id.tag_view. On every call it stores the current item
 * under R.id.tag_info, so code holding the row can read the item back. The column count is only
 * stored and returned for callers.
 */
package com.selrorel.fragment.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrorel.obj.FileInfo;
import com.selrorel.sharing.R;
import com.selrorel.tools.Utils;

import java.util.List;

public class FileAdapter extends ArrayAdapter<FileInfo> {
    public CompoundButton.OnCheckedChangeListener onCheckChangeListener;
    /**
     * Layout resource inflated for each new row.
     */
    private int viewid;
    private LayoutInflater mInflater;
    private int mColumnCount;

    /**
     * Caches the row's views so recycled rows skip findViewById; the title and size fields are
     * checked for null before use, so a layout may leave those ids out.
     */
    public class FileViewHolder {
        public TextView titleTextView;
        public TextView numTextView;
        public ImageView imageView;
        public ImageView imageViewFrame;
    }

    public FileAdapter(List<FileInfo> infos, int layout, Context context, FileViewHub fileViewHub,
            FileCategory fc) {
        super(context, layout, infos);
        this.mInflater = LayoutInflater.from(context);
        this.viewid = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;
        FileViewHolder viewHolder;
        FileInfo fileItem = getItem(position);

        if (convertView != null) {
            view = convertView;
            // A recycled row reuses the holder stored when it was first inflated.
            viewHolder = (FileViewHolder) view.getTag(R.id.tag_view);
        } else {
            view = mInflater.inflate(viewid, parent, false);
            viewHolder = new FileViewHolder();
            viewHolder.imageView = (ImageView) view.findViewById(R.id.fileImageView);
            viewHolder.titleTextView = (TextView) view.findViewById(R.id.fileTitleTextView);
            viewHolder.numTextView = (TextView) view.findViewById(R.id.fileNumTextView);
            viewHolder.imageViewFrame = (ImageView) view.findViewById(R.id.fileImageViewFrame);
            view.setTag(R.id.tag_view, viewHolder);
        }
        // Set on every call, not only at inflation, because a recycled row now shows a different
        // item.
        view.setTag(R.id.tag_info, fileItem);

        if (viewHolder.titleTextView != null) {
            if (!TextUtils.isEmpty(fileItem.fileName)) {
                viewHolder.titleTextView.setText(fileItem.fileName);
            } else {
                // Cleared explicitly so a recycled row does not keep the previous file's name.
                viewHolder.titleTextView.setText(null);
            }
        }
        if (viewHolder.numTextView != null) {
            if (fileItem.IsDir) {
                viewHolder.numTextView.setVisibility(View.GONE);
            } else {
                // Shown again, as a recycled folder row hid it.
                viewHolder.numTextView.setVisibility(View.VISIBLE);
                // Utils.convertStorage turns the byte count into display text.
                viewHolder.numTextView.setText(Utils.convertStorage(fileItem.fileSize));
            }
        }
        // PicBack, without a case below, leaves resid at -1.
        int resid = -1;

        switch (fileItem.fileType)
        {
            case Picture:
                resid = R.drawable.cshare_default_pic;
                break;
            case Music:
                resid = R.drawable.cshare_music_icon;
                break;
            case Video:
                resid = R.drawable.cshare_default_video;
                break;
            case Apk:
                resid = R.drawable.cshare_icon_apk;
                break;
            case Albums:
                resid = R.drawable.cshare_default_pic;
                break;
            case FileDir:
                resid = R.drawable.cshare_file_ic_file;
                break;
            case Doc:
            case Other:
                // Doc and Other items take an icon chosen from their MIME type.
                resid = Utils.getDefaultImageResourceByMIME(fileItem.mime);
                break;
        }
        // The image view is used without a null check, so the layout must contain fileImageView.
        viewHolder.imageView.setImageResource(resid);

        return view;
    }

    /**
     * Stored for callers; getView does not read it.
     */
    public int getColumnCount() {
        return mColumnCount;
    }

    public void setColumnCount(int cloumnCount) {
        this.mColumnCount = cloumnCount;
    }
}
