/*
 * Lists the user-installed apps as shareable items, each pointing at its APK file. onCreateView
 * builds a four-column grid and calls the base class's loadFiles, which runs queryFiles on the
 * worker executor and hands the list back to showFiles on the main thread. Checking and select-all
 * are left to BaseFragment.
 */
package com.selrorel.fragment;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selrorel.fragment.adapter.FileCategory;
import com.selrorel.obj.FileInfo;
import com.selrorel.sharing.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The App tab: the apps the user installed (no system ones), each sent as its APK.
 */
public class AppFragment extends BaseFragment {

    public static AppFragment newInstance() {
        return new AppFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createGridView(inflater, container, R.layout.cshare_fragment_gridview, R.id.gridView,
                R.layout.cshare_app_browser_item, 4);
        loadFiles();
        return view;
    }

    @Override
    protected List<FileInfo> queryFiles(Context context) {
        List<FileInfo> apps = new ArrayList<FileInfo>();
        PackageManager pm = context.getPackageManager();
        for (PackageInfo pi : pm.getInstalledPackages(0)) {
            // Packages with no ApplicationInfo are skipped, as are those with the FLAG_SYSTEM bit
            // set, so preinstalled system apps never reach the list.
            if (pi.applicationInfo == null || (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            FileInfo info = new FileInfo();
            CharSequence label = pi.applicationInfo.loadLabel(pm);
            info.fileName = label != null ? label.toString() : pi.packageName;
            // The APK under sourceDir is what gets shared; its size comes from File.length, which
            // is 0 if that path can't be read.
            info.filePath = pi.applicationInfo.sourceDir;
            info.appInfo = pi.applicationInfo;
            info.fileType = FileCategory.Apk;
            info.fileSize = new File(pi.applicationInfo.sourceDir).length();
            info.applicationName = pi.packageName;
            info.versionName = pi.versionName;
            apps.add(info);
        }
        return apps;
    }
}
