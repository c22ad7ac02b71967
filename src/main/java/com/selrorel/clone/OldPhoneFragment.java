/*
 * Lets the user pick categories of phone data (contacts, SMS, pictures, videos, music, apps) and
 * queues the picked ones for sending. Tapping next shows a wait dialog and starts a background
 * thread that, for each checked item, gathers its data and registers it with ShareList, first
 * writing contacts and SMS to text files under Constant.CLONE_BASE_PATH. When the thread finishes
 * it posts a message to MainHandler, which calls back into the fragment on the main thread to
 * dismiss the dialog and open WIFISendProgressActivity. The CloneItem list shared with the adapter
 * is how the user's taps reach the thread.
 */
package com.selrorel.clone;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.selrorel.MShareApplication;
import com.selrorel.WIFISendProgressActivity;
import com.selrorel.fragment.adapter.FileCategory;
import com.selrorel.obj.FileInfo;
import com.selrorel.server.ShareList;
import com.selrorel.sharing.R;
import com.selrorel.tools.Constant;
import com.selrorel.tools.FileCategoryHelper;
import com.selrorel.tools.FileUtil;
import com.selrorel.tools.Utils;
import com.selrorel.view.CustomProgressDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class OldPhoneFragment extends Fragment implements View.OnClickListener {
    private Button mNextBtn;
    private RecyclerView mItemRv;
    private OldPhoneAdapter mAdapter;
    /**
     * Shared by reference with OldPhoneAdapter, whose tap handler flips each check flag; the
     * background thread in prepareData reads those flags, so the order of items here must match
     * the indexes used there.
     */
    private List<CloneItem> mCloneItemList = new ArrayList<>();

    private FileCategoryHelper fileCategoryHelper;

    private MainHandler mMainHandler;

    /**
     * Identifies the completion message posted from the background thread.
     */
    private final int ACTION_PREPARE_DATA_COMPLETE = 0x10001;

    public OldPhoneFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fileCategoryHelper = new FileCategoryHelper(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_oldphone, container, false);
        mNextBtn = (Button) rootView.findViewById(R.id.next_btn);
        mNextBtn.setOnClickListener(this);
        mItemRv = (RecyclerView) rootView.findViewById(R.id.content_rv);
        // Three tiles per row.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        mItemRv.setLayoutManager(layoutManager);
        // Created on the main thread during onCreateView, so the handler is bound to the main
        // looper and its messages run there.
        mMainHandler = new MainHandler(this);
        // onCreateView can run again for the same fragment instance, so the list is cleared before
        // the tiles are added to avoid duplicates.
        mCloneItemList.clear();
        CloneItem ci = new CloneItem();
        ci.check = false;
        ci.name = "Contact";
        ci.icon = R.drawable.contact;
        // The order in which items are added sets their indexes: Contact 0, Sms 1, Picture 2,
        // Video 3, Music 4, App 5.
        mCloneItemList.add(ci);

        CloneItem sms = new CloneItem();
        sms.check = false;
        sms.name = "Sms";
        sms.icon = R.drawable.message;
        mCloneItemList.add(sms);

        CloneItem picture = new CloneItem();
        picture.check = false;
        picture.name = "Picture";
        picture.icon = R.drawable.picture;
        mCloneItemList.add(picture);

        CloneItem video = new CloneItem();
        video.check = false;
        video.name = "Video";
        video.icon = R.drawable.video;
        mCloneItemList.add(video);

        CloneItem music = new CloneItem();
        music.check = false;
        music.icon = R.drawable.music;
        music.name = "Music";

        mCloneItemList.add(music);

        CloneItem callRecord = new CloneItem();
        callRecord.check = false;
        callRecord.name = "CallRecord";
        callRecord.icon = R.drawable.call_record;

        CloneItem app = new CloneItem();
        app.check = false;
        app.name = "App";
        app.icon = R.drawable.app;
        mCloneItemList.add(app);

        // The adapter gets the same list object, not a copy, so its toggles are what prepareData
        // sees.
        mAdapter = new OldPhoneAdapter(getActivity(), mCloneItemList);
        mItemRv.setAdapter(mAdapter);

        return rootView;
    }

    /**
     * Called by MainHandler on the main thread; only the data-ready message is handled.
     */
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case ACTION_PREPARE_DATA_COMPLETE:
                prepareDataComplete();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next_btn:
                prepareData();
                break;
        }

    }

    /**
     * Shows the wait dialog, then does the slow gathering on a plain thread so the UI stays
     * responsive; results go into ShareList, and the only path back to the UI is the handler
     * message.
     */
    private void prepareData() {
        showWaitDlg();
        new Thread() {
            @Override
            public void run() {
                // Indexes 0 to 5 follow the order the items were added in onCreateView, so index 5
                // is App.
                if (mCloneItemList.get(0).check) prepareContactData();
                if (mCloneItemList.get(1).check) prepareSmsData();
                if (mCloneItemList.get(2).check) preparePictureDate();
                if (mCloneItemList.get(3).check) prepareVideoData();
                if (mCloneItemList.get(4).check) prepareMusicData();
                if (mCloneItemList.get(5).check) prepareAppData();
                // Sent whether or not anything was checked, so the dialog is dismissed once the
                // steps above return.
                mMainHandler.sendEmptyMessage(ACTION_PREPARE_DATA_COMPLETE);
            }
        }.start();

    }

    /**
     * Writes every contact read by ContactManager as one toString line in contact.txt, then
     * registers the file with ShareList.
     */
    private void prepareContactData() {
        File baseFile = new File(Constant.CLONE_BASE_PATH);
        if (!baseFile.exists()) {
            // mkdirs also creates any missing parent folders.
            baseFile.mkdirs();
        }
        File contactFile = new File(Constant.CLONE_BASE_PATH + "contact.txt");
        // Removing the old file means the file ends up holding only this run's contacts.
        if (contactFile.exists()) contactFile.delete();
        ContactManager cm = new ContactManager();
        List<ContactBean> cbList = cm.readContacts(MShareApplication.getInstance());
        for (ContactBean cb : cbList) {
            Utils.writeFile(cb.toString() + "\n", contactFile);
        }
        FileInfo fileInfo = new FileInfo();
        fileInfo.filePath = contactFile.getPath();
        fileInfo.fileName = FileUtil.getNameFromFilepath(contactFile.getPath());
        // The size is read after all lines are written, so it covers the full file; with no
        // contacts the file does not exist and length() returns 0.
        fileInfo.fileSize = contactFile.length();
        fileInfo.fileType = Utils.getFileTypeFromExt(Utils.getExtension(contactFile.getPath()));
        ShareList.addShareInfo(fileInfo);
    }

    /**
     * Same flow as the contacts: one SmsBean.toString line per message goes into sms.txt, and the
     * file is then registered.
     */
    private void prepareSmsData() {
        File baseFile = new File(Constant.CLONE_BASE_PATH);
        if (!baseFile.exists()) {
            baseFile.mkdirs();
        }
        File smsFile = new File(Constant.CLONE_BASE_PATH + "sms.txt");
        if (smsFile.exists()) smsFile.delete();
        SmsManager sm = new SmsManager();
        List<SmsBean> sbList = sm.readSms(MShareApplication.getInstance());
        for (SmsBean sb : sbList) {
            Utils.writeFile(sb.toString() + "\n", smsFile);
        }
        FileInfo fileInfo = new FileInfo();
        fileInfo.filePath = smsFile.getPath();
        fileInfo.fileName = FileUtil.getNameFromFilepath(smsFile.getPath());
        fileInfo.fileSize = smsFile.length();
        fileInfo.fileType = Utils.getFileTypeFromExt(Utils.getExtension(smsFile.getPath()));
        ShareList.addShareInfo(fileInfo);
    }

    private void preparePictureDate() {
        FileInfo info;
        // A null cursor means no query result, and nothing is added.
        Cursor imageCursor = fileCategoryHelper.query(FileCategory.Picture, true);
        if (imageCursor == null) return;

        while (imageCursor.moveToNext()) {
            info = new FileInfo();
            // Column indexes are looked up on every row; getColumnIndex returns -1 for an absent
            // column, and that field then keeps its default.
            int _id_Idx = imageCursor.getColumnIndex(MediaStore.Images.Media._ID);
            int _size_Idx = imageCursor.getColumnIndex(MediaStore.Images.Media.SIZE);
            int _data_Idx = imageCursor.getColumnIndex(MediaStore.Images.Media.DATA);
            int _display_name_Idx = imageCursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
            int date_added_Idx = imageCursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
            int _bucket_display_name_Idx = imageCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

            if (_data_Idx != -1) {
                info.filePath = imageCursor.getString(_data_Idx);
            }

            if (_size_Idx != -1) {
                info.fileSize = imageCursor.getInt(_size_Idx);
            }

            if (_display_name_Idx != -1) {
                info.fileName = imageCursor.getString(_display_name_Idx);
            }

            if (date_added_Idx != -1) {
                // MediaStore's DATE_ADDED, in seconds since the epoch, is what goes into
                // ModifiedDate.
                info.ModifiedDate = imageCursor.getLong(date_added_Idx);
            }

            if (_id_Idx != -1) {
                info.dbId = imageCursor.getLong(_id_Idx);
            }
            info.fileType = FileCategory.Picture;
            // One ShareList entry per picture row, in cursor order.
            ShareList.addShareInfo(info);
        }
        imageCursor.close();
    }

    private void prepareVideoData() {

        FileInfo fileInfo = null;
        Cursor videoCursor = fileCategoryHelper.query(FileCategory.Video, true);
        if (videoCursor == null) return;

        while (videoCursor.moveToNext()) {
            // Utils.getFileInfo builds the common fields; rows for which it returns null are
            // skipped.
            fileInfo = Utils.getFileInfo(videoCursor);
            if (fileInfo != null) {
                fileInfo.fileType = FileCategory.Video;
                int duration_Idx = videoCursor.getColumnIndex(MediaStore.Video.Media.DURATION);
                // MediaStore's video DURATION is in milliseconds.
                fileInfo.duration = videoCursor.getLong(duration_Idx);
                ShareList.addShareInfo(fileInfo);
            }
        }
        videoCursor.close();
    }

    private void prepareMusicData() {

        FileInfo fileInfo = null;
        final Cursor musicCursor = fileCategoryHelper.query(FileCategory.Music);
        if (musicCursor == null) return;

        while (musicCursor.moveToNext()) {
            fileInfo = Utils.getFileInfo(musicCursor);
            if (fileInfo != null) {
                try {
                    // new File throws NullPointerException on a null path, and the catch skips
                    // such a row; rows whose file no longer exists on disk are also left out.
                    File file = new File(fileInfo.filePath);
                    if (file.exists()) {
                        fileInfo.fileType = FileCategory.Music;
                        ShareList.addShareInfo(fileInfo);
                    }
                } catch (Exception e) {

                }

            }
        }
        musicCursor.close();
    }

    private void prepareAppData() {
        PackageManager pm = MShareApplication.getInstance().getPackageManager();
        List<PackageInfo> packs = new ArrayList<PackageInfo>();
        try {
            // Flag 0 asks for basic package info only; if the call throws, packs stays the empty
            // list and the loop adds nothing.
            packs = pm.getInstalledPackages(0);
        } catch (Exception e) {
        }
        if (packs == null) return;

        for (PackageInfo pi : packs) {
            // Packages with FLAG_SYSTEM set are skipped, so only packages without the system flag
            // are offered.
            boolean isSystemApp = (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0;
            if (isSystemApp) continue;

            FileInfo fileInfo = new FileInfo();
            CharSequence label;
            try {
                // A package whose label cannot be loaded is skipped entirely.
                label = pi.applicationInfo.loadLabel(pm);
            } catch (Throwable e) {
                continue;
            }
            String name = "";
            if (label != null)
                name = label.toString();
            fileInfo.fileName = name;
            // sourceDir is the installed APK's path; that file's size becomes fileSize, and the
            // package name goes into applicationName.
            fileInfo.filePath = pi.applicationInfo.sourceDir;
            fileInfo.appInfo = pi.applicationInfo;
            fileInfo.fileType = FileCategory.Apk;
            fileInfo.fileSize = new File(pi.applicationInfo.sourceDir).length();
            fileInfo.applicationName = pi.applicationInfo.packageName;
            fileInfo.versionName = pi.versionName;
            ShareList.addShareInfo(fileInfo);

        }
    }

    /**
     * Runs on the main thread via MainHandler: closes the wait dialog and opens the sending
     * screen. A fragment that has left its activity (e.g. the screen turned meanwhile) does nothing.
     */
    private void prepareDataComplete() {
        if (getActivity() == null) return;
        dismissDlg();
        Intent intent = new Intent(getActivity(), WIFISendProgressActivity.class);
        startActivity(intent);
    }

    /**
     * Created once and reused on later taps.
     */
    private Dialog mProgressDialog = null;

    private void showWaitDlg() {
        // Built on first use, with the activity current at that time.
        if (mProgressDialog == null) {
            mProgressDialog = CustomProgressDialog.createLoadingDialog(getActivity(), getResources()
                    .getString(R.string.wait_transfer_text));
        }
        mProgressDialog.show();
    }

    private void dismissDlg() {
        // Does nothing when the dialog was never created or is already hidden.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Static and holding the fragment only weakly, so a pending message does not keep a destroyed
     * fragment in memory; if the fragment has been collected, the message is dropped.
     */
    public static class MainHandler extends Handler {
        private WeakReference<OldPhoneFragment> mFragment;

        public MainHandler(OldPhoneFragment fragment) {
            this.mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mFragment.get() != null) {
                mFragment.get().handleMessage(msg);
            }
        }
    }
}
