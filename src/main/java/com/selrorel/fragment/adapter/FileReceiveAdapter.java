/*
 * Shows received files as rows with a name, an icon, transfer progress and an action button.
 * getView rebuilds each row from its FileInfo. Finished pictures, APKs and documents have their
 * path rewritten to the app folder and a thumbnail task queued, while other rows get a fixed icon.
 * The button text and click listener depend on the type and, for APKs, on the installed-package
 * map that changeInstallApk and addInstalled supply and checkApplicationVersionIsNeedUpdate
 * compares. Unfinished rows show a scaled progress bar with a done/total size, and the three click
 * listeners read the row's FileInfo from the button tag.
 */
package com.selrorel.fragment.adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrorel.FileBrowseActivity;
import com.selrorel.obj.FileInfo;
import com.selrorel.sharing.R;
import com.selrorel.tools.Constant;
import com.selrorel.tools.IntentBuilder;
import com.selrorel.tools.MimeUtils;
import com.selrorel.tools.Utils;
import com.selrorel.tools.yNetDownLoad;
import com.selrorel.tools.yTask;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class FileReceiveAdapter extends ArrayAdapter<FileInfo> implements Serializable {

    private static final long serialVersionUID = 1L;
    private LayoutInflater mInflater;
    private Activity mContext;
    /**
     * Maps a name to its installed versionCode. getView looks it up by FileInfo.applicationName
     * and checkApplicationVersionIsNeedUpdate by the archive's package name. It stays null until
     * changeInstallApk is called, which must happen before a finished APK row is drawn or
     * addInstalled is called.
     */
    private Map<String, Integer> installedPackage = null;
    private PackageManager mPackageManager;// 包管理
    /**
     * Opens the received copy in Constant.APPFOLDER by file name alone, so any directory part of
     * filePath is dropped; both exception types are only logged.
     */
    View.OnClickListener btnCompeteClick = new View.OnClickListener() {
        public void onClick(View v) {
            FileInfo info = (FileInfo) v.getTag();
            try {
                File file = new File(info.filePath);
                IntentBuilder.viewFile(mContext, Constant.APPFOLDER + file.getName());
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    /**
     * Launches the installed app named by the item's applicationName; failures are only logged.
     */
    View.OnClickListener btnOpenAppClick = new View.OnClickListener() {
        public void onClick(View v) {
            FileInfo info = (FileInfo) v.getTag();
            try {
                IntentBuilder.openApp(mContext, info.applicationName);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * 打开文件目录
     */
    View.OnClickListener btnFileDirClick = new View.OnClickListener() {

        // Passes the received folder's path and a localized title to FileBrowseActivity as the
        // "path" and "title" extras.
        public void onClick(View v) {
            // 启动FileBrower
            FileInfo info = (FileInfo) v.getTag();
            Intent intent = new Intent(mContext, FileBrowseActivity.class);
            // 加入title
            String title = mContext.getString(R.string.cshare_receive_dir_title);
            intent.putExtra("title", title);
            // 加入Path
            intent.putExtra("path", info.filePath);
            mContext.startActivity(intent);
        }
    };

    /**
     * Row view cache, stored as the row's plain tag.
     */
    public static class ViewHolder {

        TextView textView;
        TextView transferSpeed;
        TextView fileSize;
        ProgressBar progressView;
        Button btnOpen;
        TextView apkVersion;
        ImageView imageView; // 文件类型
        ImageView imageViewFrame; // 边框
        TextView transferLengthText; // 文件传输进度显示
        ImageView transferError; // 传输出错
    }

    public FileReceiveAdapter(Activity context, int textViewResourceId, Handler updateHandler,
            List<FileInfo> objects) {
        super(context, textViewResourceId, objects);
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mPackageManager = mContext.getPackageManager();
    }

    /**
     * Replaces the installed-package map by reference, so later addInstalled calls write into the
     * caller's map.
     */
    public void changeInstallApk(Map<String, Integer> installapk) {
        installedPackage = installapk;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder viewHolder;
        if (convertView != null) {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        } else {
            view = mInflater.inflate(R.layout.cshare_file_transfer_item, parent, false);

            ProgressBar progressView = (ProgressBar) view.findViewById(R.id.fileProgress);
            TextView textView = (TextView) view.findViewById(R.id.fileTitleTextView);
            TextView transferLengthText = (TextView) view.findViewById(R.id.transferLength);
            ImageView imageView = (ImageView) view.findViewById(R.id.fileImageView);
            ImageView imageViewFrame = (ImageView) view.findViewById(R.id.fileImageViewFrame);
            ImageView transferError = (ImageView) view.findViewById(R.id.transferError);
            Button btnOpen = (Button) view.findViewById(R.id.btnOpen);
            TextView apkVersion = (TextView) view.findViewById(R.id.apkVersion);
            viewHolder = new ViewHolder();
            viewHolder.progressView = progressView;
            viewHolder.textView = textView;
            viewHolder.transferLengthText = transferLengthText;
            viewHolder.imageView = imageView;
            viewHolder.imageViewFrame = imageViewFrame;
            viewHolder.transferError = transferError;
            viewHolder.btnOpen = btnOpen;
            viewHolder.apkVersion = apkVersion;
            view.setTag(viewHolder);
        }
        FileInfo fileInfo = getItem(position);
        // The button carries the item so the shared listeners know which file was clicked.
        viewHolder.btnOpen.setTag(fileInfo);
        // A recycled row may still show another row's error mark, APK version, hidden size or
        // hidden button.
        viewHolder.transferError.setVisibility(View.GONE);
        viewHolder.btnOpen.setVisibility(View.VISIBLE);
        viewHolder.apkVersion.setVisibility(View.GONE);
        viewHolder.transferLengthText.setVisibility(View.VISIBLE);
        // 获取真实路劲。显示图片
        switch (fileInfo.fileType)
        {
            case Picture:
                // A picture counts as finished only when every byte has arrived and the size is
                // positive; an empty file keeps the default icon.
                if ((fileInfo.getFileProgressLength() == fileInfo.fileSize)
                        && fileInfo.fileSize > 0) {
                    File file = new File(fileInfo.filePath);
                    // Rewrites the stored path in place to the app-folder copy; later calls give
                    // the same path because only the file name is reused.
                    fileInfo.filePath = Constant.APPFOLDER + file.getName();
                    yTask task = new yTask();
                    task.imgIcon = viewHolder.imageView;
                    task.info = fileInfo;
                    // The task carries the row's image view and the item, and the picture drawable
                    // goes with it as the default icon.
                    yNetDownLoad.INSTANCE.addTask(task, R.drawable.cshare_icon_pic);
                } else {
                    viewHolder.imageView.setImageResource(R.drawable.cshare_icon_pic);
                }
                break;
            case Music:
                viewHolder.imageView.setImageResource(R.drawable.cshare_music_icon);
                break;
            case Video:
                viewHolder.imageView.setImageResource(R.drawable.cshare_icon_video_0);
                break;
            case Apk:
                if ((fileInfo.getFileProgressLength() == fileInfo.fileSize) && fileInfo.fileSize > 0) {
                    File file = new File(fileInfo.filePath);
                    fileInfo.filePath = Constant.APPFOLDER + file.getName();
                    yTask task = new yTask();
                    task.imgIcon = viewHolder.imageView;
                    task.info = fileInfo;
                    task.needLayout = false;
                    yNetDownLoad.INSTANCE.addTask(task, R.drawable.cshare_icon_apk);
                } else {
                    viewHolder.imageView.setImageResource(R.drawable.cshare_icon_apk);
                }
                break;
            case FileDir:
                viewHolder.imageView.setImageResource(R.drawable.cshare_file_ic_file);
                viewHolder.transferLengthText.setVisibility(View.GONE); // 隐藏文件文件大小
                break;
            case Doc:
            case Other:
                String filemime = fileInfo.mime;
                if (TextUtils.isEmpty(fileInfo.mime)) { // 根据扩展名推断mime
                    String extension = Utils.getExtension(fileInfo.fileName);
                    filemime = MimeUtils.guessMimeTypeFromExtension(extension);
                }
                if ((fileInfo.getFileProgressLength() == fileInfo.fileSize) && fileInfo.fileSize > 0) {
                    File file = new File(fileInfo.filePath);
                    fileInfo.filePath = Constant.APPFOLDER + file.getName();
                    yTask task = new yTask();
                    task.imgIcon = viewHolder.imageView;
                    task.info = fileInfo;
                    // Writing the inferred MIME type into the item lets the button logic below see
                    // it for a finished Other row, even when the item had none.
                    task.info.mime = filemime;
                    yNetDownLoad.INSTANCE.addTask(task,
                            Utils.getDefaultImageResourceByMIME(filemime));
                } else {
                    viewHolder.imageView.setImageResource(Utils.getDefaultImageResourceByMIME(filemime));
                }
                break;
            // Albums and PicBack are never received.
            default:
                break;
        }
        viewHolder.btnOpen.setBackgroundResource(R.drawable.cshare_button_share_selector);
        // 完成的文件操作按钮
        if (fileInfo.fileSize == fileInfo.getFileProgressLength()) {
            // A finished item opens the received file unless its type sets another listener below.
            viewHolder.btnOpen.setOnClickListener(btnCompeteClick);
            if (fileInfo.fileType == FileCategory.Apk) { // 获取Apk版本。 判断是否显示 更新操作
                // Needs installedPackage to be set; the key tested is the item's applicationName.
                if (installedPackage.containsKey(fileInfo.applicationName) == true) {
                    // 获取apk版本号,已安装，判断是否可以升级
                    boolean isUpdate = checkApplicationVersionIsNeedUpdate(fileInfo.filePath);
                    if (isUpdate) {
                        viewHolder.btnOpen.setText(R.string.cshare_update); // 显示更新
                        viewHolder.btnOpen.setOnClickListener(btnCompeteClick);
                    } else {
                        viewHolder.btnOpen.setText(R.string.cshare_open); // 显示打开
                        viewHolder.btnOpen.setOnClickListener(btnOpenAppClick);
                    }
                } else {
                    viewHolder.btnOpen.setText(R.string.cshare_install);
                    viewHolder.btnOpen.setOnClickListener(btnCompeteClick);
                }
                // An unreadable archive gives an empty version, so the row shows just "  V".
                String versionName = this.getApkVersion(fileInfo.filePath);
                viewHolder.apkVersion.setText("  V" + versionName);
                viewHolder.apkVersion.setVisibility(View.VISIBLE);
            } else if (fileInfo.fileType == FileCategory.Music
                    || fileInfo.fileType == FileCategory.Video) {
                // 显示播放
                viewHolder.btnOpen.setText(R.string.cshare_play);
            } else if (fileInfo.fileType == FileCategory.Picture) {
                viewHolder.btnOpen.setText(R.string.cshare_view); // 显示查看
            } else if (fileInfo.fileType == FileCategory.Other) {
                // The checks run in order: first the APK MIME type, then any type containing
                // "audio" or "video" (for example, "video/mp4" gives Play), then "image" (View),
                // and anything else gets Open.
                if (TextUtils.isEmpty(fileInfo.mime) == false) {
                    // Other items with the APK MIME type get the same install, update or open
                    // choice as Apk items.
                    if (fileInfo.mime.equals("application/vnd.android.package-archive")) {
                        if (installedPackage.containsKey(fileInfo.applicationName) == true) {
                            boolean isUpdate = checkApplicationVersionIsNeedUpdate(fileInfo.filePath);
                            if (!isUpdate) {
                                viewHolder.btnOpen.setText(R.string.cshare_open); // 显示打开
                                viewHolder.btnOpen.setOnClickListener(btnOpenAppClick);
                            } else {
                                viewHolder.btnOpen.setText(R.string.cshare_update); // 显示更新
                                viewHolder.btnOpen.setOnClickListener(btnCompeteClick);
                            }
                        } else {
                            viewHolder.btnOpen.setText(R.string.cshare_install);
                            viewHolder.btnOpen.setOnClickListener(btnCompeteClick);
                        }
                    } else if (fileInfo.mime.contains("audio") || fileInfo.mime.contains("video")) {
                        // 显示播放
                        viewHolder.btnOpen.setText(R.string.cshare_play); // 播放
                    } else {
                        if (fileInfo.mime.contains("image")) {
                            viewHolder.btnOpen.setText(R.string.cshare_view); // 查看
                        } else {
                            viewHolder.btnOpen.setText(R.string.cshare_open); // 打开
                        }
                    }
                }
            } else if (fileInfo.fileType == FileCategory.FileDir) {
                viewHolder.btnOpen.setText(R.string.cshare_open); // 收到的文件 打开文件目录操作

                // A finished folder opens in the file browser, not in the file opener set above.
                viewHolder.btnOpen.setOnClickListener(btnFileDirClick);
            } else {
                viewHolder.btnOpen.setText(R.string.cshare_open); // 其他操作
            }
        } else {
            // 未完成的文件操作按钮
            if (fileInfo.fileType == FileCategory.FileDir) {

                // Folders get the browse action even when unfinished; any other unfinished item
                // hides the button and shows the error mark.
                viewHolder.btnOpen.setText(R.string.cshare_open); // 收到的文件 打开文件目录操作

                viewHolder.btnOpen.setOnClickListener(btnFileDirClick);
            } else {
                viewHolder.transferError.setVisibility(View.VISIBLE); // 传输出错
                viewHolder.btnOpen.setVisibility(View.GONE);
            }
        }
        viewHolder.textView.setText(fileInfo.fileName);
        // The bar's max and progress are byte counts cast to int, divided by unit so that files
        // over 2 GB still fit. For example, 512 of 2048 bytes fills a quarter of the bar.
        if (fileInfo.getFileProgressLength() == fileInfo.fileSize) {
            // A finished item hides the bar and shows only its total size.
            viewHolder.progressView.setVisibility(View.GONE);
            viewHolder.transferLengthText.setText(Utils.convertStorage(fileInfo.fileSize));
        } else {
            viewHolder.progressView.setVisibility(View.VISIBLE);
            // For 5,000,000,000 bytes, unit is 5,000,000,000 / 2,147,483,647 = 2, plus 1 = 3, so
            // the max is 1,666,666,666. Any size below Integer.MAX_VALUE gets a unit of 1.
            long unit = fileInfo.fileSize / Integer.MAX_VALUE + 1;
            viewHolder.progressView.setMax((int) (fileInfo.fileSize / unit));
            viewHolder.progressView.setProgress((int) (fileInfo.getFileProgressLength() / unit));
            viewHolder.transferLengthText.setText(Utils.convertStorage(fileInfo.getFileProgressLength())
                    + "/" + Utils.convertStorage(fileInfo.fileSize));
        }
        return view;
    }

    /**
     * 判断是否要更新 当前需要安装的应用程序版本号,大于已经安装的。进行更新
     * 
     * @param apkPath
     * @return
     */
    public boolean checkApplicationVersionIsNeedUpdate(String apkPath) {

        // Reads the archive's manifest, and a missing or unreadable file gives null and so false.
        // For example, an installed versionCode of 5 and an archive at 7 give true, while equal
        // codes or a package absent from the map give false.
        PackageInfo packageInfo = mPackageManager.getPackageArchiveInfo(apkPath,
                PackageManager.GET_ACTIVITIES);
        boolean isUpdate = false;

        if (packageInfo != null) {
            if (installedPackage.get(packageInfo.packageName) != null) {
                if (installedPackage.get(packageInfo.packageName).intValue() < packageInfo.versionCode) {
                    isUpdate = true;
                }
            }
        }
        return isUpdate;
    }

    // 添加已安装的应用信息
    public void addInstalled(String appName, int versionCode) {
        // Requires the map from changeInstallApk; the entry goes into that caller's map and
        // replaces any earlier version stored for the name.
        installedPackage.put(appName, versionCode);
    }

    /**
     * 获取应用程序的版本号
     * 
     * @param apkPath
     * @return
     */

    public String getApkVersion(String apkPath) {
        // Same archive read as the update check; returns "" when the archive can't be parsed or
        // has no versionName.
        PackageInfo packageInfo = mPackageManager.getPackageArchiveInfo(apkPath,
                PackageManager.GET_ACTIVITIES);
        String version = "";
        if (packageInfo != null) {
            if (packageInfo.versionName != null) {
                version = packageInfo.versionName;
            }
        }
        return version;
    }
}
