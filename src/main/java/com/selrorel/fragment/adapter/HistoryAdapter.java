/*
 * Shows a share-history list in which time-line sections (HistoryParent) are flattened into
 * mAllObjects, each header followed by its HistoryChildItem rows, and getItemViewType picks the
 * header or the row layout. Rows store their position in that flat list as view tags, and onClick
 * reads it back to find the item. A row click acts by file type: music toggles playback through
 * MediaModule, pictures open a detail screen with the picture list, APKs are installed or
 * launched, folders are browsed and other files are viewed. Removal through the confirm dialog or
 * a "remove_image" broadcast deletes the database record and updates the section, the flat list
 * and the picture list before notifyDataSetChanged.
 */
package com.selrorel.fragment.adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrorel.FileBrowseActivity;
import com.selrorel.MShareApplication;
import com.selrorel.PictureDetailActivity;
import com.selrorel.db.ShareFileHistroyObj;
import com.selrorel.fragment.HistoryFragment;
import com.selrorel.module.MediaModule;
import com.selrorel.fragment.adapter.FileCategory;
import com.selrorel.obj.FileInfo;
import com.selrorel.obj.HistoryChildItem;
import com.selrorel.obj.HistoryParent;
import com.selrorel.obj.HistoryParentComparator;
import com.selrorel.sharing.R;
import com.selrorel.tools.Constant;
import com.selrorel.tools.IntentBuilder;
import com.selrorel.tools.MimeUtils;
import com.selrorel.tools.Utils;
import com.selrorel.tools.yNetDownLoad;
import com.selrorel.tools.yTask;
import com.selrorel.view.CustomDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class HistoryAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Values returned by getItemViewType: 0 for section headers and 1 for every other row.
     */
    public final static int TYPE_SECTION_HEADER = 0;
    public final static int TYPE_SECTION_ITEM = 1;
    /**
     * Activity used to inflate the dialog, register the receiver and start the viewer, detail and
     * browse screens.
     */
    private Activity mContext;
    private LayoutInflater layoutInflater;
    /**
     * The sections themselves, copied from the caller; addDatas sorts them and the constructor
     * keeps the given order.
     */
    private List<HistoryParent> mObjects;
    /**
     * Flat list behind getCount, getItem and getItemViewType. Its indexes are what rows store as
     * tags, so it must change only together with notifyDataSetChanged, or tags point at the wrong
     * entries.
     */
    private List<Object> mAllObjects = new ArrayList<Object>();
    private MediaModule mMediaModuleHistory;
    private HistoryFragment mFragment;
    /**
     * Row whose delete button was tapped last; the dialog's OK handler reads it when pressed, not
     * when the dialog is built.
     */
    public HistoryChildItem selectedItem;
    /**
     * Fragment type copied at construction; it goes to the picture detail screen and picks the
     * folder title (0 gives the receive tab title).
     */
    private int mType = 0;
    private PackageManager mPackageManager;
    /**
     * Package name to installed version code. It stays null until changeInstallApk; APK clicks
     * with type 0 then treat every package as not installed.
     */
    private Map<String, Integer> installedPackage = null;
    private static class ParentViewHolder {
        ImageView imageview;
        TextView  titleView;
    }
    private static class ChildViewHolder {
        LinearLayout layout;
        TextView textView;
        TextView sizeView;
        TextView  versionView;
        ImageView fileImageView;
        ImageView playActionImageView;
        View   delButton;
    }
     
    /**
     * Checkbox of the most recently built delete dialog; its OK handler reads its state.
     */
    private CheckBox mCheckBox;
    /**
     * Picture records of all sections in section order, filled only by addDatas; a picture click
     * passes its index into this list together with the whole list.
     */
    private ArrayList<ShareFileHistroyObj> mImageList = new ArrayList<ShareFileHistroyObj>();
    /**
     * Replaced by resetNewAnimation before each music bind and each row click, so each call hands
     * out its own animation instance.
     */
    private Animation mRotateAnimation;

    /**
     * Copies the sections, flattens them and registers the receiver for "remove_image" broadcasts
     * on the activity.
     */
    public HistoryAdapter(Activity context, Collection<HistoryParent> objects,HistoryFragment fragment,MediaModule mediaModule) {
        
        this.layoutInflater = LayoutInflater.from(context);
        mObjects = new ArrayList<HistoryParent>();
        mObjects.addAll(objects);
        mContext = context;
        this. mMediaModuleHistory = mediaModule;
        this.mFragment = fragment;
        this.mPackageManager = context.getPackageManager();
        this. mType = fragment.type;
        // mAllObjects is still empty here, and notifyChangeDate only appends, so the flat list
        // matches mObjects exactly.
        notifyChangeDate();
        mReceiver = new MyBroadcastReceive();
        IntentFilter filter = new IntentFilter();
        filter.addAction("remove_image");
        // The overload that takes a flag is used from TIRAMISU on; RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps from reaching the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, filter);
        }
        
    }
    /**
     * Replaces all content: clears both lists, sorts the new sections, flattens them and rebuilds
     * the picture list. It does not call notifyDataSetChanged, so the caller has to.
     */
    public void addDatas(Collection<HistoryParent> objects){
        
        if (mObjects != null) {
            mObjects.clear();
        }
        
        if (mAllObjects != null) {
            mAllObjects.clear();
        }
        mObjects.addAll(objects);
        // Sorting before flattening makes the header order on screen follow
        // HistoryParentComparator.
        Collections.sort(mObjects, new HistoryParentComparator());
        // The lists were cleared above because notifyChangeDate appends; without that, old rows
        // would stay in front of the new ones.
        notifyChangeDate();
        mImageList.clear();
        for (HistoryParent item:mObjects) {
            for (HistoryChildItem childitem:item.items) {
                // File types are compared as FileCategory name strings stored on the record; only
                // Picture entries are collected.
                if (childitem.item.getFileType().equals(FileCategory.Picture.toString())) {
                    mImageList.add(childitem.item);
                }
            }

        }
    }
    /**
     * Empties the sections, the flat list and the picture list without notifying; the list shows
     * no rows once it is refreshed.
     */
    public void clearDatas()
    {
        if (mObjects != null) {
            mObjects.clear();
        }
        
        if (mAllObjects != null) {
            mAllObjects.clear();
        }
        
        if (mImageList != null) {
            mImageList.clear();
        }
    }
    /**
     * Keeps the caller's map itself, not a copy, so addInstalled writes into that same map.
     */
    public void changeInstallApk(Map<String, Integer> installapk) {
        installedPackage = installapk;
    }
  
    // Flattens the sections into one list: each header followed by its children.
    private void notifyChangeDate() {
        for (int i = 0;i<mObjects.size();i++) {
            mAllObjects.add(mObjects.get(i));
            for (int j= 0;j<mObjects.get(i).items.size();j++) {
                mAllObjects.add(mObjects.get(i).items.get(j));
            }
        }
    }
    /**
     * Ids are positions, and deleting a row shifts the positions of all rows after it.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }
    /**
     * ListView requires every value from getItemViewType (0 or 1) to be below this count.
     */
    @Override
    public int getViewTypeCount()  
    {  
        return 3;  
    }  
    @Override
    public int getItemViewType(int position)  
    {  
        Object itemObject = mAllObjects.get(position);
    
        if (itemObject instanceof HistoryParent) {
            return TYPE_SECTION_HEADER;
        }
        return TYPE_SECTION_ITEM;
    }  
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v;
        int type = getItemViewType(position);
        switch (type) {
            

            case TYPE_SECTION_HEADER:
                v = getParentView(position, convertView, parent);
                break;
            
            default:
                v = getChildView(position, convertView, parent);
                break;

        }
        return v;
    }
    /**
     * ListView passes back only views of the same type, so a non-null convertView here is a header
     * layout whose tag is a ParentViewHolder.
     */
    public View getParentView(int position, View convertView, ViewGroup parent) {
        HistoryParent headParent = (HistoryParent) mAllObjects.get(position);
        ParentViewHolder pvh;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.cshare_history_head_item, parent, false);
            pvh = new ParentViewHolder();
            pvh.imageview = (ImageView)convertView.findViewById(R.id.historyheadimage);
            pvh.titleView = (TextView)convertView.findViewById(R.id.titleView);
            convertView.setTag(pvh);
        } else {
            pvh =(ParentViewHolder) convertView.getTag();
        }
        // Only position 0, the first section's header, shows the header image; recycled headers
        // are switched back to GONE.
        if (position != 0) {
            pvh.imageview.setVisibility(View.GONE);
        } else {
            pvh.imageview.setVisibility(View.VISIBLE);
        }
        // The two leading spaces pad the time-line label.
        pvh.titleView.setText("  "+headParent.timeLine);
        return convertView;
    }
    /**
     * Binds the name, the formatted size and the icon by file type. The row layout and the delete
     * button both get this position as their tag, and this adapter as their click listener.
     */
    public View getChildView(final int position, View convertView, ViewGroup parent) {
  
        HistoryChildItem historyChildItem = (HistoryChildItem) mAllObjects.get(position);
        ShareFileHistroyObj item = historyChildItem.item;
        ChildViewHolder cvh;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.cshare_history_item, parent, false);
            cvh = new ChildViewHolder();
            cvh.layout = (LinearLayout) convertView.findViewById(R.id.historyPicD);
            cvh.textView = (TextView) convertView.findViewById(R.id.fileTitleTextView);
            cvh.sizeView = (TextView) convertView.findViewById(R.id.fileNumTextView);
            cvh.versionView = (TextView) convertView.findViewById(R.id.fileVersionTextView);
            cvh.fileImageView = (ImageView)convertView.findViewById(R.id.fileImageView);
            cvh.playActionImageView = (ImageView)convertView.findViewById(R.id.play_action_img);
            cvh.delButton = convertView.findViewById(R.id.historyDeleteItemImage);
            convertView.setTag(cvh);
        } else {
            cvh =(ChildViewHolder) convertView.getTag();
        }
        
        cvh.textView.setText(item.getName());
        cvh.sizeView.setText(Utils.convertStorage(item.getSize()));
        // Cleared for every row, because a recycled view may still show an APK version or a
        // song's play mark and spin.
        cvh.versionView.setText("");
        cvh.playActionImageView.setVisibility(View.INVISIBLE);
        cvh.fileImageView.clearAnimation();
        // Reset on every bind, because a recycled view still carries the position of the row it
        // last showed.
        cvh.delButton.setTag(position);
        cvh.delButton.setOnClickListener(this);
        
        if (item.getFileType().equals(FileCategory.Video.toString())) {
            cvh.fileImageView.setImageResource(R.drawable.cshare_icon_video_0);
        } else if (item.getFileType().equals(FileCategory.Picture.toString())) {
            // The picture icon is set at once; the queued yNetDownLoad task targets this row's
            // image view with the same icon as default.
            cvh.fileImageView.setImageResource(R.drawable.cshare_icon_pic);
            FileInfo fileInfo = new FileInfo();
            fileInfo.fileName = item.getName();
            fileInfo.filePath = item.getPath();
            fileInfo.fileType = FileCategory.Picture;
            yTask task = new yTask();
            task.imgIcon = cvh.fileImageView;
            task.info = fileInfo;
            yNetDownLoad.INSTANCE.addTask(task, R.drawable.cshare_icon_pic);
        } else if (item.getFileType().equals(FileCategory.Music.toString())) {
            // Music rows get a new animation, so one song's spin is not shared with another row.
            resetNewAnimation();
            item.updatePlayView(cvh.fileImageView, cvh.playActionImageView,mRotateAnimation);
        } else if (item.getFileType().equals(FileCategory.Other.toString())
                || item.getFileType().equals(FileCategory.Doc.toString())) {
            FileInfo fileInfo = new FileInfo();
            fileInfo.fileName = item.getName();
            fileInfo.filePath = item.getPath();
            fileInfo.fileType = FileCategory.Other;
            yTask task = new yTask();
            task.imgIcon =  cvh.fileImageView;
            task.info = fileInfo;
            // The default icon is the one of the MIME type the extension gives (a txt: a document).
            yNetDownLoad.INSTANCE.addTask(task, Utils.getDefaultImageResourceByMIME(
                    MimeUtils.guessMimeTypeFromExtension(Utils.getExtension(item.getName()))));
        }  else if (item.getFileType().equals(FileCategory.Apk.toString())) {
            FileInfo fileInfo = new FileInfo();
            fileInfo.fileName = item.getName();
            fileInfo.filePath = item.getPath();
            fileInfo.fileType = FileCategory.Apk;
            yTask task = new yTask();
            task.imgIcon =  cvh.fileImageView;
            task.info = fileInfo;
            task.needLayout = false;
            yNetDownLoad.INSTANCE.addTask(task, R.drawable.cshare_icon_apk);
            // The version is shown with a V prefix; a version "1.2" reads "V1.2".
            cvh.versionView.setText("V" + item.getVersion());
        } else if (item.getFileType().equals(FileCategory.FileDir.toString())) {
            cvh.fileImageView.setImageResource(R.drawable.cshare_file_ic_file);
        }
        
        cvh.layout.setTag(position);
        cvh.layout.setOnClickListener(this);
        return convertView;
    }
    
    
    @Override
    public void onClick(View v) {
        Integer location = (Integer)v.getTag();
        Object  obj = mAllObjects.get(location);
        switch (v.getId()) {
            case R.id.historyPicD:
            if (obj instanceof HistoryChildItem) {
                HistoryChildItem child = (HistoryChildItem) obj;
                ShareFileHistroyObj item = child.item;
                if (v.getParent() != null) {
                    // The cast requires historyPicD to sit two levels below the row root built in
                    // getChildView, whose tag holds the ChildViewHolder.
                    View cv = (View)v.getParent().getParent();
                    if (cv != null) {
                        
                        ChildViewHolder cvh = (ChildViewHolder)cv.getTag();
                        resetNewAnimation();
                        if (item.getFileType().equals(FileCategory.Music.toString())) {
                            // The media call depends on the current state: INIT opens the file,
                            // PLAY pauses, PAUSE resumes. updatePlayState then advances the
                            // record's state, and updatePlayView redraws the icon, play mark and
                            // spin from it.
                            if (item.getPlayState() == ShareFileHistroyObj.PLAYSTATE.INIT_STATE) {
                                mMediaModuleHistory.openAsync(item, cvh.fileImageView, cvh.playActionImageView,mRotateAnimation);
                            } else if (item.getPlayState() == ShareFileHistroyObj.PLAYSTATE.PLAY_STATE) {
                                mMediaModuleHistory.pause();
                            } else if (item.getPlayState() ==ShareFileHistroyObj.PLAYSTATE.PAUSE_STATE) {
                                mMediaModuleHistory.continuePlay();
                            }
                            item.updatePlayState();
                            item.updatePlayView(cvh.fileImageView, cvh.playActionImageView,mRotateAnimation);
                            
                            
                        } else if (item.getFileType().equals(FileCategory.Video.toString())) {     
                            // Music playback is stopped before a video is opened in another app.
                            mMediaModuleHistory.stop(); 
                            // With type 0 the file is always opened. Otherwise a record with a
                            // package name launches that app instead of opening the file; an
                            // ActivityNotFoundException is swallowed, so nothing opens.
                            if (mFragment.type ==0) {
                                try {
                                    IntentBuilder.viewFile(mContext, item.getPath());
                                } catch (ActivityNotFoundException e) {
                                }
                            } else {
                                if (item.getPackageName() == null) {
                                    try {
                                        IntentBuilder.viewFile(mContext, item.getPath());
                                    } catch (ActivityNotFoundException e) {
                                    }
                                } else {
                                    IntentBuilder.openApp(mContext, item.getPackageName());
                                
                                }
                            }
                        
                        } else if (item.getFileType().equals(FileCategory.Picture.toString())) {
                            // Looks up the record by _id in mImageList; the last match wins. If
                            // there is no match, position stays -1 and nothing opens.
                            int position = -1;
                            for (int i =0;i<mImageList.size();i++) {
                                if (mImageList.get(i).get_id() == item.get_id()) {
                                    position = i;
                                }
                            } 
                            if (position != -1) {
                                Intent intent = new Intent(mContext,PictureDetailActivity.class);
                                intent.putExtra("type", mType);
                                intent.putExtra("position", position);  
                                intent.putParcelableArrayListExtra("imageList", mImageList);
                                mContext.startActivity(intent);   
                            }                           
                        } else if (item.getFileType().equals(FileCategory.Apk.toString())) {
                            // With type 0: if the app is installed and the archive has a higher
                            // version code, the installer view opens; if it is installed
                            // otherwise, the app is launched; if it is not installed, the archive
                            // is opened. For example, installed version 3 and archive version 5
                            // open the installer.
                            if (mFragment.type ==0) {
                                if (((installedPackage != null) && (installedPackage.containsKey(item.getPackageName())))) {
                                    if (checkApplicationVersionIsNeedUpdate(item.getPath())) {
                                        try {
                                            
                                            File file = new File(item.getPath());
                                            // The path is rebuilt from Constant.APPFOLDER and the
                                            // file name, not taken from the record's own path.
                                            IntentBuilder.viewFile(mContext, Constant.APPFOLDER + file.getName());
                                        } catch (ActivityNotFoundException e) {
                                            e.printStackTrace();
                                        }catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        try {
                                            IntentBuilder.openApp(mContext, item.getPackageName());
                                        } catch (ActivityNotFoundException e) {
                                            e.printStackTrace();
                                        }catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    try {
                                        File file = new File(item.getPath());
                                        IntentBuilder.viewFile(mContext, Constant.APPFOLDER + file.getName());
                                    } catch (ActivityNotFoundException e) {
                                        e.printStackTrace();
                                    }catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                // Other types follow the same rule as videos: open the file when
                                // no package name is stored, otherwise launch that app.
                                if (item.getPackageName() == null) {
                                    try {
                                        IntentBuilder.viewFile(mContext, item.getPath());
                                    } catch (ActivityNotFoundException e) {
                                    }
                                } else {
                                    IntentBuilder.openApp(mContext, item.getPackageName());
                                
                                }
                            }
                            
                            
                            
                        } else if (item.getFileType().equals(FileCategory.FileDir.toString())) {
                            Intent intent = new Intent(mContext, FileBrowseActivity.class);
                            // The screen title is the receive tab string when mType is 0 and the
                            // share tab string otherwise.
                            intent.putExtra("title", mType == 0? mContext.getString(R.string.cshare_share_tab_receive):mContext.getString(R.string.cshare_share_tab_share));
                            intent.putExtra("path", item.getPath());
                            mContext.startActivity(intent);
                        } else if (item.getFileType().equals(FileCategory.Other.toString())
                                || item.getFileType().equals(FileCategory.Doc.toString())) {
                            try {
                                IntentBuilder.viewFile(mContext, item.getPath());
                            } catch (ActivityNotFoundException e) {
                            }
                        }
                    }
                
                
                }
                
            }
            break;
            case R.id.historyDeleteItemImage:
                
                if (obj instanceof HistoryChildItem) {
                    
                    // Kept in a field because the dialog's OK handler runs later and needs to know
                    // which row to remove.
                    selectedItem = (HistoryChildItem)obj;

                    deleteHistoryRecord();
                }
                break;
            default:
    
        }
    }
    /**
     * A full turn about the view's center every 3000 ms, at constant speed, repeated with no end.
     */
    private void resetNewAnimation() {
        mRotateAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
        mRotateAnimation.setDuration(3000);
        mRotateAnimation.setRepeatCount(Animation.INFINITE);
        mRotateAnimation.setInterpolator(new LinearInterpolator());
    }
    /**
     * Builds the confirm dialog. Its checkbox for deleting the local file is visible only when the
     * fragment type is 0, and Cancel only dismisses.
     */
    private void deleteHistoryRecord() {
        

        CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
        View convertView = LayoutInflater.from(mContext).inflate(R.layout.cshare_custom_dialog_content,
                null);
        TextView messageView = (TextView) convertView.findViewById(R.id.custom_message);
        mCheckBox = (CheckBox) convertView.findViewById(R.id.deletefileBoxView);
        mCheckBox.setText(R.string.cshare_delete_localfile_string);
        if (mFragment.type  ==0) {
            mCheckBox.setVisibility(View.VISIBLE);
        } else {
            
            mCheckBox.setVisibility(View.GONE);
        }
        
        messageView.setText(R.string.cshare_delete_confirm_string);
        builder.setContentView(convertView);
        builder.setNegativeButton(R.string.cshare_Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.cshare_Ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ShareFileHistroyObj item = selectedItem.item;
                        HistoryParent parent = selectedItem.parent;
                        // Also delete the local file if the user asked for it
                        if (mCheckBox.isChecked() && mCheckBox.getVisibility() == View.VISIBLE) {
                            File file = new File(item.getPath());
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                        // The record is removed from the database, its section, the flat list and
                        // the picture list. A section left with no items loses its header too, and
                        // notifyDataSetChanged then rebinds so row tags match the new positions.
                        MShareApplication.db.delete(item);
                        parent.items.remove(selectedItem);
                        mAllObjects.remove(selectedItem);
                        mImageList.remove(selectedItem.item);
                        if (parent.items.size() == 0) {
                            mAllObjects.remove(parent);
                        }
                        HistoryAdapter.this.notifyDataSetChanged();
                        if (mFragment !=null) {
                            // Lowers the fragment's running total by the deleted file's size.
                            mFragment.minSumLength(item.getSize());
                        }
                        // Playback stops whatever item was deleted.
                        mMediaModuleHistory.stop();
                        dialog.dismiss();

                    }
                });
        builder.create().show();
    
    }
    /**
     * Removes the first row whose record _id equals the "remove_id" extra. It asks nothing and
     * never deletes the local file; a missing extra gives -1 and is ignored.
     */
    public class MyBroadcastReceive extends BroadcastReceiver {

        private MyBroadcastReceive() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            int item_id = intent.getIntExtra("remove_id", -1);
            if (item_id != -1) {
                if (mAllObjects != null) {
                    Object itemObject;
                    for (int i =0; i < mAllObjects.size();i++) {
                        itemObject = mAllObjects.get(i);
                        // Headers have no record, so they are skipped.
                        if (itemObject instanceof HistoryParent) {
                            continue;
                        }
                        if (itemObject instanceof HistoryChildItem) {
                            if (((HistoryChildItem) itemObject).item !=null
                                    && ((HistoryChildItem) itemObject).item.get_id() == item_id) {
                                
                                HistoryChildItem removeItem = (HistoryChildItem) itemObject;
                                ShareFileHistroyObj item = removeItem.item;
                                HistoryParent parent = removeItem.parent;
                                
                                MShareApplication.db.delete(item);
                                parent.items.remove(removeItem);
                                mAllObjects.remove(removeItem);
                                if (parent.items.size() == 0) {
                                    mAllObjects.remove(parent);
                                }
                                
                                mImageList.remove(removeItem.item);
                                HistoryAdapter.this.notifyDataSetChanged();
                                // Returns right after removing, since the flat list has just
                                // shrunk and later indexes have shifted.
                                return; 
                            } 
                        }
                    }          
                }
                
                return;
            }
        }
    }
    /**
     * Registered with mContext in the constructor.
     */
    public MyBroadcastReceive mReceiver;
    @Override
    public int getCount() {
        // With the example above, [A, a1, a2, B, b1] gives a count of 5.
        return mAllObjects != null? mAllObjects.size():0;
    }
    @Override
    public Object getItem(int position) {
        return  mAllObjects != null? mAllObjects.get(position):null;
    }
    @Override
    public long getItemId(int position) {
        // The position serves as the id, which hasStableIds declares unstable.
        return position;
    }
    /**
     * Reads the archive's package info and compares the installed version code stored under the
     * archive's package name with the archive's. For example, installed 3 and archive 5 gives
     * true. If the archive cannot be parsed, the result is false.
     */
    public boolean checkApplicationVersionIsNeedUpdate(String apkPath) {
        PackageInfo pkgInfo = mPackageManager.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        boolean needupdate = false;
        if (pkgInfo != null) {
            needupdate = installedPackage.get(pkgInfo.packageName) < pkgInfo.versionCode;
        }
        return needupdate;
    }
    /**
     * Stores vercode under the given key in the map set by changeInstallApk, so changeInstallApk
     * must have been called first with a map that accepts puts.
     */
    public void addInstalled(String path,int vercode,String vername) {
        installedPackage.put(path, vercode);
    }
}
