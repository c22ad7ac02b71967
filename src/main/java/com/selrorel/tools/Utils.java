/*
 * Static helpers used across the app: size formatting, extension and MIME lookups through
 * MimeUtils, head images by brand, user and counter preferences, file copying, network and IP
 * queries, QR code drawing, and setup of file list rows. Most methods stand alone. The shared
 * state is the looping asset player sPlayer, guarded by the class lock, and the SharedPreferences
 * file named by Constant.PREFS_NAME that the get and set pairs read and write. setupFileItem ties
 * each list row to ShareList for its check state and to the hub for selection changes.
 */
package com.selrorel.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.TouchDelegate;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.selrorel.fragment.adapter.FileCategory;
import com.selrorel.fragment.adapter.FileViewHub;
import com.selrorel.fragment.adapter.ViewHolder;
import com.selrorel.obj.FileInfo;
import com.selrorel.obj.MsgUserInfo;
import com.selrorel.server.ShareList;
import com.selrorel.sharing.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class Utils {
    /**
     * Preference keys inside the file that prefs opens.
     */
    private static final String FIRST_START = "first_start";
    private static final String FILES_NUMBER = "files_number";
    private static final String ALL_TOTAL_NUMBER = "all_total_number";

    /** The brands that have a head image, longest first where one name holds another. */
    public static final String[] headNames = {"acer", "htc", "huawei", "karbonn", "lg", "micromax",
            "samsung", "sonyericsson", "sony"};
    /**
     * Kept in the same order as headNames, so the drawable at index i belongs to the brand at
     * index i and the two arrays must change together.
     */
    private static final int[] HEAD_IMAGES = {R.drawable.logo_acer, R.drawable.logo_htc,
            R.drawable.logo_huawei, R.drawable.logo_karbonn, R.drawable.logo_lg, R.drawable.logo_micromax,
            R.drawable.logo_samsung, R.drawable.logo_sonyericsson, R.drawable.logo_sony};

    /**
     * The MIME types that count as documents, for both getFileTypeFromExt and
     * getDefaultImageResourceByMIME.
     */
    public static final HashSet<String> sDocMimeTypesSet = new HashSet<String>(Arrays.asList(
            "text/plain", "text/html", "application/pdf", "application/msword", "application/vnd.ms-excel",
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation"));

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    /**
     * Holds at most one looping asset player; playAudio releases it before doing anything else.
     */
    private static MediaPlayer sPlayer;

    /**
     * Plays the asset over and over; play false stops what plays. A missing asset plays nothing.
     */
    public static synchronized void playAudio(Context context, String asset, boolean play) {
        // Any current sound stops first, so a new call replaces it and a call with play false
        // simply stops it.
        if (sPlayer != null) {
            sPlayer.release();
            sPlayer = null;
        }
        if (!play || context == null) {
            return;
        }
        try {
            AssetFileDescriptor fd = context.getAssets().openFd(asset);
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // The player has taken the descriptor by this point, so it can be closed.
            fd.close();
            player.setLooping(true);
            // prepare is synchronous, so the caller waits until the player is ready; the player is
            // stored only after it starts, so a failed asset leaves sPlayer null.
            player.prepare();
            player.start();
            sPlayer = player;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** A size with its unit, e.g. 1572864 gives "1.50 MB". */
    public static String convertStorage(long size) {
        String[] value = caculateStorage(size);
        return value[0] + " " + value[1];
    }

    /** A size as {value, unit}, e.g. 1572864 gives {"1.50", "MB"}. */
    public static String[] caculateStorage(long size) {
        long kb = 1024;
        long mb = kb * 1024;
        long gb = mb * 1024;
        // Thresholds step by 1024, and the value is divided as a float and printed with two
        // decimals in Locale.US so the decimal mark is always a dot: 1536 gives {"1.50", "KB"},
        // and 500 gives {"500", "B"}.
        if (size >= gb) {
            return new String[]{String.format(Locale.US, "%.2f", (float) size / gb), "GB"};
        } else if (size >= mb) {
            return new String[]{String.format(Locale.US, "%.2f", (float) size / mb), "MB"};
        } else if (size >= kb) {
            return new String[]{String.format(Locale.US, "%.2f", (float) size / kb), "KB"};
        }
        return new String[]{String.valueOf(size), "B"};
    }

    /** The head image of a user name, a brand or a sender's SSID. */
    public static int getHeadImage(String name) {
        if (name != null) {
            String lowerName = name.toLowerCase(Locale.US);
            for (int i = 0; i < headNames.length; i++) {
                // The first match wins, which is why longer names come first: "SonyEricsson X10"
                // lowercased contains both sonyericsson and sony, and sonyericsson is found first.
                if (lowerName.contains(headNames[i])) {
                    return HEAD_IMAGES[i];
                }
            }
        }
        // A null name, or one with no known brand in it, gives the default logo.
        return R.drawable.logo_default;
    }

    /** The user name in a sender's SSID: "\"MShare_Ann\"" gives "Ann". */
    public static String getSenderName(String ssid) {
        // Quotes are stripped first; a name without Constant.C_SHARE in it is returned whole.
        String name = ssid == null ? "" : ssid.replace("\"", "");
        int index = name.indexOf(Constant.C_SHARE);
        return index == -1 ? name : name.substring(index + Constant.C_SHARE.length());
    }

    /** The text after the last dot of the name, or "" without one. */
    public static String getExtension(String fileName) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        // The result is lowercased: "a.tar.GZ" gives "gz", while "README", null and a trailing dot
        // give "".
        return dot == -1 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.US);
    }

    /**
     * Checks go image, audio, video, apk, and then the document set; an unknown extension, or a
     * type in none of these, gives Other.
     */
    public static FileCategory getFileTypeFromExt(String ext) {
        String mime = MimeUtils.guessMimeTypeFromExtension(ext);
        if (mime == null) {
            return FileCategory.Other;
        } else if (mime.startsWith("image/")) {
            return FileCategory.Picture;
        } else if (mime.startsWith("audio/")) {
            return FileCategory.Music;
        } else if (mime.startsWith("video/")) {
            return FileCategory.Video;
        } else if (mime.equals("application/vnd.android.package-archive")) {
            return FileCategory.Apk;
        } else if (sDocMimeTypesSet.contains(mime)) {
            return FileCategory.Doc;
        }
        return FileCategory.Other;
    }

    /**
     * Uses the same order of checks as getFileTypeFromExt but gives an icon resource instead of a
     * category; null gives the unknown-file icon.
     */
    public static int getDefaultImageResourceByMIME(String mime) {
        if (mime == null) {
            return R.drawable.cshare_file_ic_unknown;
        } else if (mime.startsWith("image/")) {
            return R.drawable.cshare_icon_pic;
        } else if (mime.startsWith("audio/")) {
            return R.drawable.cshare_music_icon;
        } else if (mime.startsWith("video/")) {
            return R.drawable.cshare_icon_video_0;
        } else if (mime.equals("application/vnd.android.package-archive")) {
            return R.drawable.cshare_icon_apk;
        } else if (sDocMimeTypesSet.contains(mime)) {
            return R.drawable.cshare_file_ic_doc;
        }
        return R.drawable.cshare_file_ic_unknown;
    }

    /** The installed packages' version codes, by package name. */
    public static Map<String, Integer> getInstalledVersions(Context context) {
        Map<String, Integer> installed = new HashMap<String, Integer>();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            installed.put(info.packageName, info.versionCode);
        }
        return installed;
    }

    public static int dip2px(Context context, float dip) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 3 dip at density 1.5 is 4.5,
        // which becomes 5.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(WindowManager windowManager) {
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /** The first IPv4 address of this device that is not a loopback one, or null. */
    public static String getLocalIpAddressV4() {
        try {
            // Walks interfaces and their addresses in the order the platform lists them, so on a
            // device with several networks that order decides which address is returned; any
            // exception while listing also gives null.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Bitmap createQRCode(String text, int size) throws WriterException {
        // Asks for a square of the given size and passes UTF-8 so non-ASCII text can be encoded;
        // the loop below uses the matrix's own width and height.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixels are stored row by row, so (x, y) sits at y * width + x; set modules take
                // Constant.QRCOLOR and the rest take opaque white.
                pixels[y * width + x] = matrix.get(x, y) ? Constant.QRCOLOR : 0xffffffff;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    public static boolean checkEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one that is not connected yet, gives false.
        return info != null && info.isConnected();
    }

    /**
     * Every preference helper below reads and writes this one private file.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(Constant.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The saved user; on the first run the device's model and brand. */
    public static MsgUserInfo getUserInfo(Context context) {
        MsgUserInfo info = new MsgUserInfo();
        // The defaults apply only while nothing is saved, so a first run shows the device model as
        // the name and the brand as the head, which getHeadImage can turn into a logo.
        info.userName = prefs(context).getString(Constant.UNAME, Build.MODEL);
        info.headImage = prefs(context).getString(Constant.UHEAD, Build.BRAND);
        return info;
    }

    public static void saveUserInfo(Context context, MsgUserInfo info) {
        // apply writes to disk in the background; reads through the same preferences see the new
        // values at once.
        prefs(context).edit().putString(Constant.UNAME, info.userName)
                .putString(Constant.UHEAD, info.headImage).apply();
    }

    public static boolean isFirstStart(Context context) {
        // True until setFirstStart saves false.
        return prefs(context).getBoolean(FIRST_START, true);
    }

    public static void setFirstStart(Context context, boolean firstStart) {
        prefs(context).edit().putBoolean(FIRST_START, firstStart).apply();
    }

    public static int getFilesNumber(Context context) {
        return prefs(context).getInt(FILES_NUMBER, 0);
    }

    public static void setFilesNumber(Context context, int number) {
        prefs(context).edit().putInt(FILES_NUMBER, number).apply();
    }

    public static long getAllTotalNumber(Context context) {
        return prefs(context).getLong(ALL_TOTAL_NUMBER, 0);
    }

    public static void setAllTotalNumber(Context context, long size) {
        prefs(context).edit().putLong(ALL_TOTAL_NUMBER, size).apply();
    }

    /** Appends the text to the file. */
    public static void writeFile(String content, File file) {
        try {
            // Opens in append mode, so each call adds to the end of the file; text is written in
            // the platform's default charset.
            FileWriter writer = new FileWriter(file, true);
            writer.write(content);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The file's bytes, or null when it can't be read. */
    public static byte[] readBytesFromLocal(String path) {
        try {
            InputStream in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // copy closes both streams, and any read failure gives null rather than a partial
            // array.
            copy(in, out);
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean copyFile(String srcPath, String destDir, String destName) {
        try {
            // mkdirs creates any missing folders, and its result is ignored; a folder that cannot
            // be made shows up as the FileOutputStream's IOException.
            new File(destDir).mkdirs();
            copy(new FileInputStream(srcPath), new FileOutputStream(new File(destDir, destName)));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies in 8 KB chunks until the end of the stream and closes both streams even when a read
     * or write throws.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    public static void excuteCommand(String command) {
        try {
            Runtime.getRuntime().exec(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Tells the media store that the file was added, changed or deleted. */
    public static void notifyFileSystemChanged(Context context, String path) {
        // The scan runs asynchronously with no callback, so the media store may not be updated yet
        // when this returns.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /** The file path of a file: or content: URI, or null. */
    public static String getRealPathFromURI(Context context, Uri uri) {
        // A file: URI carries its path directly; any other URI asks the content resolver for the
        // DATA column, and a null cursor or an empty result gives null.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            // The cursor is closed on every path once it has been opened.
            cursor.close();
        }
    }

    /** The file of a MediaStore row, or null for a row without a path. */
    public static FileInfo getFileInfo(Cursor cursor) {
        // getColumnIndex gives -1 for a column the query did not select. DATA is required, while
        // size, date and id are filled only when present and otherwise keep FileInfo's defaults.
        int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
        String path = dataIndex == -1 ? null : cursor.getString(dataIndex);
        if (path == null) {
            return null;
        }
        FileInfo info = new FileInfo();
        info.filePath = path;
        info.fileName = FileUtil.getNameFromFilepath(path);
        int index = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
        if (index != -1) {
            info.fileSize = cursor.getLong(index);
        }
        index = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
        if (index != -1) {
            info.ModifiedDate = cursor.getLong(index);
        }
        index = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
        if (index != -1) {
            info.dbId = cursor.getLong(index);
        }
        return info;
    }

    /** Lets taps up to amount px around the view reach it. */
    public static void increaseHitRectBy(final int amount, final View delegate) {
        // The delegate must already have a parent. Its hit rect is read in a task posted to the
        // parent, after the parent's current work. A parent holds only one TouchDelegate, so
        // enlarging a second child of the same parent replaces the first.
        final View parent = (View) delegate.getParent();
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect r = new Rect();
                delegate.getHitRect(r);
                // A negative inset grows the rect by amount on every side: a 40 px wide view with
                // amount 10 becomes 60 px wide.
                r.inset(-amount, -amount);
                parent.setTouchDelegate(new TouchDelegate(r, delegate));
            }
        });
    }

    /** A holder of the item's views; the ones a layout lacks stay null. */
    public static ViewHolder installViewHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.imageView = (ImageView) view.findViewById(R.id.fileImageView);
        holder.imageViewFrame = (ImageView) view.findViewById(R.id.fileImageViewFrame);
        holder.titleTextView = (TextView) view.findViewById(R.id.fileTitleTextView);
        holder.numTextView = (TextView) view.findViewById(R.id.fileNumTextView);
        holder.checkBoxView = (CheckBox) view.findViewById(R.id.fileCheckBoxView);
        return holder;
    }

    /**
     * Shows the item's title, size and icon (a thumbnail where the file has one) and checks it
     * when it is in ShareList. A check change by the user goes to the hub.
     */
    public static void setupFileItem(final FileInfo info, ViewHolder holder, final FileViewHub hub) {
        if (holder.titleTextView != null) {
            holder.titleTextView.setText(info.fileName);
        }
        if (holder.numTextView != null) {
            // Folders show no size.
            if (info.IsDir) {
                holder.numTextView.setVisibility(View.GONE);
            } else {
                holder.numTextView.setVisibility(View.VISIBLE);
                holder.numTextView.setText(convertStorage(info.fileSize));
            }
        }
        // Picture, album, video and apk rows go to yNetDownLoad.INSTANCE with the resource given
        // for their kind. Music and folder rows get a fixed icon at once, and PicBack leaves the
        // image as it is.
        yTask task = new yTask();
        task.imgIcon = holder.imageView;
        task.info = info;
        switch (info.fileType) {
            case Picture:
            case Albums:
                yNetDownLoad.INSTANCE.addTask(task, R.drawable.cshare_default_pic);
                break;
            case Video:
                yNetDownLoad.INSTANCE.addTask(task, R.drawable.cshare_default_video);
                break;
            case Apk:
                // needLayout is cleared for apk rows, and in the default branch whenever the MIME
                // icon is the apk one.
                task.needLayout = false;
                yNetDownLoad.INSTANCE.addTask(task, R.drawable.cshare_icon_apk);
                break;
            case Music:
                holder.imageView.setImageResource(R.drawable.cshare_music_icon);
                break;
            case FileDir:
                holder.imageView.setImageResource(R.drawable.cshare_file_ic_file);
                break;
            case PicBack:
                break;
            default:
                // Other kinds pick by MIME: images, videos and apks go through
                // yNetDownLoad.INSTANCE, and everything else gets its icon directly.
                int resid = getDefaultImageResourceByMIME(info.mime);
                if (info.mime != null && (info.mime.startsWith("image/") || info.mime.startsWith("video/")
                        || resid == R.drawable.cshare_icon_apk)) {
                    task.needLayout = resid != R.drawable.cshare_icon_apk;
                    yNetDownLoad.INSTANCE.addTask(task, resid);
                } else {
                    holder.imageView.setImageResource(resid);
                }
                break;
        }
        // The listener is set after the check state, so showing the state tells the hub nothing.
        holder.checkBoxView.setOnCheckedChangeListener(null);
        // The check state comes from ShareList, so a recycled row shows the selection of the file
        // it now holds.
        holder.checkBoxView.setChecked(ShareList.checkShareInfo(info));
        holder.checkBoxView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each user toggle adds this row's FileInfo to the hub or removes it.
                if (isChecked) {
                    hub.addSelected(info);
                } else {
                    hub.removeSelected(info);
                }
            }
        });
    }
}
