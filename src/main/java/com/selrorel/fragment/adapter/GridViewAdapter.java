/*
 * Binds FileInfo items to grid cells of a given layout, each with a check box, an image and one
 * extra text whose source view depends on the type. getView builds or reuses a ViewHolder through
 * Utils.installViewHolder, then tags both the cell and its check box with the item. It styles the
 * cell by type: PicBack becomes a grey back cell, pictures get a frame, videos show their duration
 * and APKs their version. Utils.setupFileItem then finishes the binding with the FileViewHub,
 * which reports selection changes.
 */
package com.selrorel.fragment.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.selrorel.obj.FileInfo;
import com.selrorel.sharing.R;
import com.selrorel.tools.StringUtils;
import com.selrorel.tools.Utils;

import java.util.List;

public class GridViewAdapter extends ArrayAdapter<FileInfo> {
    private int viewid;
    private Context mContext;
    private LayoutInflater mInflater;
    public CompoundButton.OnCheckedChangeListener onCheckChangeListener;

    private int mColumnCount;

    private FileViewHub mViewHub;

    public GridViewAdapter(List<FileInfo> infos, int layout, Context context, FileViewHub fileViewHub,
            FileCategory fc) {
        super(context, layout, infos);
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.viewid = layout;
        // The hub is passed to Utils.setupFileItem on every bind.
        this.mViewHub = fileViewHub;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileInfo fileInfo = getItem(position);
        ViewHolder viewHolder;
        View view;
        if (convertView != null) {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag(R.id.tag_view);
        } else {
            view = mInflater.inflate(viewid, parent, false);
            // otherText1 is bound below by each video, APK or back cell.
            viewHolder = Utils.installViewHolder(view);
            if (fileInfo.fileType == FileCategory.Albums) {
                // Looked up only when a new cell is inflated for an Albums item; recycled cells
                // keep the holder they already had.
                viewHolder.checkBoxlayout = view.findViewById(R.id.check_layout);
            }

            view.setTag(R.id.tag_view, viewHolder);
        }
        view.setTag(R.id.tag_info, fileInfo);
        // The check box carries the item so the shared check listener can tell which file changed.
        viewHolder.checkBoxView.setTag(fileInfo);
        if (onCheckChangeListener != null) {
            viewHolder.checkBoxView.setOnCheckedChangeListener(onCheckChangeListener);
        }

        if (fileInfo.fileType == FileCategory.Albums || fileInfo.fileType == FileCategory.FileDir) {
            // Albums and folder cells enlarge the check box's touch area by passing 300 to
            // Utils.increaseHitRectBy.
            Utils.increaseHitRectBy(300, viewHolder.checkBoxView);
        }

        if (fileInfo.fileType == FileCategory.PicBack) {
            // The opaque grey ARGB colour marks the back cell, which shows only its back text.
            view.setBackgroundColor(0xffaeaeae);
            viewHolder.otherText1 = (TextView) view.findViewById(R.id.backText);
            viewHolder.checkBoxView.setVisibility(View.GONE);
            viewHolder.imageView.setVisibility(View.GONE);
            viewHolder.otherText1.setVisibility(View.VISIBLE);
        } else {
            if (fileInfo.fileType == FileCategory.Picture) {
                // Only Picture cells get the frame. Other types get no background, whatever the
                // view had before.
                view.setBackgroundResource(R.drawable.cshare_pic_frame);
            } else {
                view.setBackgroundResource(0);
            }
            viewHolder.imageView.setVisibility(View.VISIBLE);
            viewHolder.checkBoxView.setVisibility(View.VISIBLE);
            if (viewHolder.otherText1 != null) {
                viewHolder.otherText1.setVisibility(View.GONE);
            }
        }
        // Video and Apk bind otherText1 again here, as a recycled view may have bound another
        // view or none. The text is shown again here after the branch above hid it.
        if (fileInfo.fileType == FileCategory.Video) {
            viewHolder.otherText1 = (TextView) view.findViewById(R.id.videoLengthText);
            // StringUtils.toTime formats the item's duration for display.
            viewHolder.otherText1.setText(StringUtils.toTime(fileInfo.duration));
            viewHolder.otherText1.setVisibility(View.VISIBLE);
        }
        if (fileInfo.fileType == FileCategory.Apk) {
            viewHolder.otherText1 = (TextView) view.findViewById(R.id.versionTextView);
            viewHolder.otherText1.setText("V" + fileInfo.versionName);
            viewHolder.otherText1.setVisibility(View.VISIBLE);
        }

        // Runs last so it sees the holder after every type-specific change above.
        Utils.setupFileItem(fileInfo, viewHolder, mViewHub);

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
