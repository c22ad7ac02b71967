/*
 * Builds FileInfo snapshots from File objects or path strings, classifies files by extension text,
 * and makes PNG thumbnails for APK, image, MP3 and MP4 files. autoCreateScreenShot drives the
 * thumbnail path. It picks a kind from the path, gets a target name from getScreenShotFilePath,
 * and gets a bitmap from getScreenshotBitmap. That method uses getApkThumbnail with
 * drawableToBitmap, decodes the file, or falls back to a bundled icon. The bitmap is then sized to
 * 96 by 96 and written as PNG into the directory from getScreenShotDirPath. That directory depends
 * on whether external storage is mounted, so the name checks and the file writes all follow it.
 */
package com.selrorel.tools;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.selrorel.fragment.adapter.FileCategory;
import com.selrorel.obj.FileInfo;
import com.selrorel.sharing.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Comparator;

public class FileUtil {
    /**
     * 获取文件的文件信息：
     * 
     * @param file
     * @return
     */
    public static FileInfo getFileInfo(File file) {
        // Every field is read live from the file system. For a path that does not exist, File
        // reports false and zero values instead of failing. The result is then a mostly zeroed
        // snapshot, whereas the String overload returns null.
        FileInfo fileInfo = new FileInfo();
        fileInfo.canRead = file.canRead();
        fileInfo.canWrite = file.canWrite();
        fileInfo.isHidden = file.isHidden();
        fileInfo.fileName = file.getName();
        fileInfo.ModifiedDate = file.lastModified();
        fileInfo.filePath = file.getAbsolutePath();
        fileInfo.fileSize = file.length();
        fileInfo.IsDir = file.isDirectory();

        return fileInfo;
    }

    public static String getNameFromFilepath(String filepath) {
        // Returns only the part after the last slash. A path with no slash, such as "a.txt", gives
        // "" rather than the whole name, and "dir/" also gives "".
        int pos = filepath.lastIndexOf('/');
        if (pos != -1) {
            return filepath.substring(pos + 1);
        }
        return "";
    }

    public static FileInfo getFileInfo(String filePath) {
        File file = new File(filePath);
        // A missing path is signalled by null, not by an empty FileInfo.
        if (!file.exists()) {
            return null;
        }

        FileInfo fileInfo = new FileInfo();
        fileInfo.canRead = file.canRead();
        fileInfo.canWrite = file.canWrite();
        fileInfo.isHidden = file.isHidden();
        // The name is cut from the given string and filePath keeps that string as passed, so a
        // relative path stays relative. The File overload stores the absolute path instead.
        fileInfo.fileName = getNameFromFilepath(filePath);
        fileInfo.ModifiedDate = file.lastModified();
        fileInfo.filePath = filePath;
        fileInfo.fileSize = file.length();
        fileInfo.IsDir = file.isDirectory();

        return fileInfo;
    }

    /** Folders first, then by name, ignoring case. */
    public static final Comparator<FileInfo> FOLDERS_FIRST_BY_NAME = new Comparator<FileInfo>() {
        @Override
        public int compare(FileInfo lhs, FileInfo rhs) {
            if (lhs.IsDir != rhs.IsDir) {
                return lhs.IsDir ? -1 : 1;
            }
            // Both names must be non-null, or compareToIgnoreCase throws NullPointerException.
            return lhs.fileName.compareToIgnoreCase(rhs.fileName);
        }
    };

    /***
     * 判断隐藏文件
     * 
     * @param file
     * @return
     */
    public static boolean isFileHidden(File file) {
        // A dot-prefixed name counts as hidden even where File.isHidden says otherwise.
        return file.isHidden() || file.getName().startsWith(".");
    }

    /**
     * 截图文件路径
     * 
     * @return
     */
    public static String getScreenShotDirPath() {
        // Constant.SCREENSHOT_PATH is used unless external storage is mounted read-write. The
        // external path ends in a slash so callers can append file names directly.
        String path = Constant.SCREENSHOT_PATH;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory() + "/MShare/screenshot/";
        }
        return path;
    }

    /**
     * 是否Apk文件
     * 
     * @return
     */
    public static boolean isApkFile(String filePath) {
        if (filePath != null && !filePath.equals("")) {
            // ".apk" matches anywhere after the first character, not only at the end. "a.apk.bak"
            // gives true, while ".apk" alone gives false because its index is 0.
            int index = filePath.lastIndexOf(".apk");
            if (index > 0)
                return true;
        }
        return false;
    }

    /**
     * 获取文件名
     * 
     * @param filePath
     * @return
     */
    public static String getFileName(String filePath) {
        String fileName = "";
        if (filePath != null && !filePath.equals("")) {
            // With no slash, lastIndexOf gives -1, so substring(0) keeps the whole string. "a.txt"
            // gives "a.txt", unlike getNameFromFilepath.
            fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
        }
        return fileName;
    }

    /**
     * 截图文件路径是否存在
     * 
     * @return
     */
    public static boolean isExistScreenShot(String fileName) {
        // The joined path relies on getScreenShotDirPath ending in a slash.
        File file = new File(getScreenShotDirPath() + fileName);
        return file.exists();
    }

    public static boolean isMp3File(String filePath) {
        if (filePath != null && !filePath.equals("")) {
            int index = filePath.lastIndexOf(".mp3");
            if (index > 0)
                return true;
        }
        return false;
    }

    /***
     * 获取截图文件路径(根据各种文件获取相应的截图路径)
     * 
     * @param fileName
     * @return
     */
    public static String getScreenShotFilePath(String fileName) {
        File dirFile = new File(getScreenShotDirPath());
        // Creates the directory, with any parents, before a caller opens a file inside it.
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        // All MP3 files share the single thumbnail name mp3.png.
        if (isMp3File(fileName)) {
            return getScreenShotDirPath() + "mp3.png";
        }
        // Every dot becomes an underscore, so the extension stays part of the name. "song.v2.jpg"
        // maps to "song_v2_jpg.png", which keeps "a.jpg" and "a.png" apart.
        return getScreenShotDirPath() + fileName.replace(".", "_") + ".png";
    }

    /**
     * Drable转换成Bitmap
     * 
     * @param drawable
     * @return
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        if (drawable == null) {
            return null;
        }

        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Non-opaque drawables get ARGB_8888 to keep alpha; opaque ones use RGB_565, which takes
        // half the bytes per pixel. A drawable with no intrinsic size reports -1, and createBitmap
        // rejects a width or height that is not positive.
        bitmap = Bitmap.createBitmap(width, height,
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // The bounds must match the bitmap, or draw would use whatever bounds the drawable held
        // before.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public static Drawable getApkThumbnail(Context context, String apk_path) {
        if (null == context)
            return null;
        PackageManager pmg = context.getPackageManager();
        // getPackageArchiveInfo parses the archive file without installing it and returns null
        // when it cannot.
        PackageInfo info = pmg.getPackageArchiveInfo(apk_path, PackageManager.GET_ACTIVITIES);
        Drawable d = null;
        ApplicationInfo appInfo = info != null ? info.applicationInfo : null;
        if (appInfo != null) {
            // 指向APK文件以便加载其图标
            appInfo.sourceDir = apk_path;
            appInfo.publicSourceDir = apk_path;
            // Returns null when the context is null or the archive cannot be parsed;
            // getScreenshotBitmap then uses its own icon.
            d = appInfo.loadIcon(pmg);
        }
        return d;
    }

    public static boolean isJpgFile(String filePath) {
        if (filePath != null && !filePath.equals("")) {
            int index = filePath.lastIndexOf(".jpg");
            // Either extension counts, so PNG files take this path too. The same
            // anywhere-but-index-0 rule as isApkFile applies.
            int index1 = filePath.lastIndexOf(".png");
            if (index > 0 || index1 > 0)
                return true;
        }
        return false;
    }

    public static boolean isMp4File(String filePath) {
        if (filePath != null && !filePath.equals("")) {
            int index = filePath.lastIndexOf(".mp4");
            if (index > 0)
                return true;
        }
        return false;
    }

    /**
     * 获取Bitmap
     * 
     * @param filePath
     * @return
     */
    public static Bitmap getScreenshotBitmap(Context context, String filePath, FileCategory type) {
        Bitmap bitmap = null;
        // The APK icon keeps its own size here; autoCreateScreenShot scales it afterwards.
        if (FileCategory.Apk == type) {
            Drawable drawable = getApkThumbnail(context, filePath);
            if (drawable != null) {
                bitmap = drawableToBitmap(drawable);
            } else {
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_apk);
            }
        } else if (FileCategory.Picture == type) {
            try {
                // The whole image is decoded at full size before any scaling.
                FileInputStream in = new FileInputStream(new File(filePath));
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (IOException e) {
                // A missing file is a FileNotFoundException, which is an IOException. Both that
                // and an undecodable image fall back to icon_jpg.
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_jpg);
            }
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_jpg);
            }
            // Each non-APK branch passes its bitmap through ScreenshotUtils.extractThumbnail with
            // 100 by 100.
            bitmap = ScreenshotUtils.extractThumbnail(bitmap, 100, 100);
        } else if (FileCategory.Music == type) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_mp3);
            bitmap = ScreenshotUtils.extractThumbnail(bitmap, 100, 100);
        } else if (FileCategory.Video == type) {
            try {
                bitmap = ScreenshotUtils.createVideoThumbnail(filePath);
            } catch (Exception e) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_mp4);
            }
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_mp4);
            }
            bitmap = ScreenshotUtils.extractThumbnail(bitmap, 100, 100);
        }
        // Any other category, including null, returns null.
        return bitmap;
    }

    /**
     * 保存截图文件
     * 
     * @param filePath
     */
    public static synchronized void autoCreateScreenShot(Context context, String filePath) throws IOException {
        // The method is synchronized on the class, so only one thread at a time creates and writes
        // a thumbnail. The kind tests run in the order APK, picture, MP3, MP4 and the first match
        // wins, so "x.mp4.jpg" is handled as a picture.
        String fileName = getFileName(filePath);
        Bitmap screenBitmap = null;
        FileOutputStream fileOS = null;
        if (isApkFile(filePath)) {
            // An existing thumbnail is kept; this branch writes only when isExistScreenShot
            // returns false.
            if (!isExistScreenShot(fileName)) {
                File tempFile = new File(getScreenShotFilePath(fileName));
                if (!tempFile.exists()) {
                    tempFile.createNewFile();
                }
                fileOS = new FileOutputStream(tempFile);
                // The bitmap from getScreenshotBitmap is brought to 96 by 96 here. For PNG, the
                // quality value 100 is ignored.
                screenBitmap = ScreenshotUtils.extractThumbnail(getScreenshotBitmap(context, filePath, FileCategory.Apk),
                        96, 96);
                screenBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOS);
            }
        } else if (isJpgFile(filePath)) {
            if (!isExistScreenShot(fileName)) {
                File tempFile = new File(getScreenShotFilePath(fileName));
                if (!tempFile.exists()) {
                    tempFile.createNewFile();
                }
                fileOS = new FileOutputStream(tempFile);
                screenBitmap = ScreenshotUtils.extractThumbnail(
                        getScreenshotBitmap(context, filePath, FileCategory.Picture), 96, 96);
                screenBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOS);
            }
        } else if (isMp3File(filePath)) {
            // This branch has no existence check, so mp3.png is rewritten on every MP3 call.
            File tempFile = new File(getScreenShotFilePath(fileName));
            if (!tempFile.exists()) {
                tempFile.createNewFile();
            }
            fileOS = new FileOutputStream(tempFile);
            screenBitmap = ScreenshotUtils.extractThumbnail(
                    getScreenshotBitmap(context, filePath, FileCategory.Music), 96, 96);
            screenBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOS);
        } else if (isMp4File(filePath)) {
            if (!isExistScreenShot(fileName)) {
                File tempFile = new File(getScreenShotFilePath(fileName));
                if (!tempFile.exists()) {
                    tempFile.createNewFile();
                }
                fileOS = new FileOutputStream(tempFile);
                screenBitmap = ScreenshotUtils.extractThumbnail(
                        getScreenshotBitmap(context, filePath, FileCategory.Video), 96, 96);
                screenBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOS);
            }
        }
        // Recycling frees the pixel memory right after encoding; the bitmap is not used again.
        if (screenBitmap != null) {
            screenBitmap.recycle();
        }
        // At most one stream is opened per call, and none when no branch wrote.
        if (fileOS != null) {
            fileOS.close();
        }
    }
}
