/*
 * Robolectric tests drive WIFISendActivity, the file-choosing screen, through its tabs. setUp
 * clears ShareList, routes MediaStore to FakeMediaStore, writes small files under external storage
 * and installs two packages; start then launches the activity. The helpers find a tab's grid among
 * the fragments, wait for a named cell by polling between sleeps and main-looper runs, and tap
 * cells or their check boxes. Assertions read each cell's FileInfo tag, ShareList, the share
 * button and the drawable an image shows.
 */
package com.selrorel;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrorel.fragment.AppFragment;
import com.selrorel.fragment.FileFragment;
import com.selrorel.fragment.MusicFragment;
import com.selrorel.fragment.PictureFragment;
import com.selrorel.fragment.VideoFragment;
import com.selrorel.fragment.adapter.FileCategory;
import com.selrorel.fragment.adapter.GridViewAdapter;
import com.selrorel.obj.FileInfo;
import com.selrorel.server.ShareList;
import com.selrorel.sharing.R;
import com.selrorel.tools.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A tall screen, so the grids can lay out every test item at once; names and cell read only
 * laid-out children.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class ChooseFilesTest {

    /** The media store's part: the rows of each table ("images", "audio", "video"). */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Every row built in media gives one value per column, in this order.
         */
        static final String[] COLUMNS = {"_id", "_data", "_size", "date_modified", "bucket_id",
                "bucket_display_name", "duration"};
        /**
         * Static, so it outlives each test; setUp clears it before adding rows.
         */
        static final Map<String, List<Object[]>> TABLES = new HashMap<String, List<Object[]>>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(COLUMNS);
            List<Object[]> rows = TABLES.get(uri.getPathSegments().get(1));
            if (rows != null) {
                for (Object[] row : rows) {
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes change nothing: insert returns null, and delete and update report 0 rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private ActivityController<WIFISendActivity> controller;
    private WIFISendActivity activity;
    private File root;

    @Before
    public void setUp() throws Exception {
        // ShareList is static, so clearing it keeps items checked in an earlier test out of this
        // one's counts.
        ShareList.clearFiles();
        // Registered under MediaStore.AUTHORITY, the fake answers the activity's media queries.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        FakeMediaStore.TABLES.clear();
        root = Environment.getExternalStorageDirectory();
        // Two pictures share the Camera bucket and one is in Shots, so the picture tab should list
        // two albums.
        media("images", "DCIM/Camera/p1.jpg", "Camera", 0);
        media("images", "DCIM/Camera/p2.jpg", "Camera", 0);
        media("images", "Pictures/Shots/s1.png", "Shots", 0);
        media("audio", "Music/song.mp3", null, 0);
        media("audio", "Music/tune.mp3", null, 0);
        // 205000 ms is 205 s, or 3 min 25 s, which the video tab shows as 03:25.
        media("video", "Movies/clip.mp4", null, 205000);
        // notes.txt has no media store row, so it is reached only through the files tab's Docs
        // folder.
        write(new File(root, "Docs/notes.txt"));
        install("org.example.notes", "Notes", "2.1", 0);
        install("org.example.system", "System", "1.0", ApplicationInfo.FLAG_SYSTEM);
    }

    @After
    public void tearDown() {
        // Null in a test that never calls start, as JUnit makes a new instance for each test.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void eachTabListsItsItems() throws Exception {
        start(false);
        // cell waits until the app tab has loaded Notes; its version shows with a V prefix.
        View notes = cell(AppFragment.class, "Notes");
        assertEquals("V2.1", text(notes, R.id.versionTextView));
        assertFalse(names(AppFragment.class).contains("System"));
        assertEquals(Arrays.asList("song.mp3", "tune.mp3"), names(MusicFragment.class));
        // Waits for Shots first, as names reads the grid without waiting.
        cell(PictureFragment.class, "Shots");
        assertEquals(Arrays.asList("Camera", "Shots"), names(PictureFragment.class));
        assertEquals("03:25", text(cell(VideoFragment.class, "clip.mp4"), R.id.videoLengthText));
        cell(FileFragment.class, "Docs");
        List<String> files = names(FileFragment.class);
        // containsAll, as external storage may hold more folders than the ones written in setUp.
        assertTrue(files.toString(), files.containsAll(Arrays.asList("DCIM", "Docs", "Movies", "Music", "Pictures")));
    }

    @Test
    public void checkedItemsAreCountedOnTheShareButton() throws Exception {
        start(false);
        View shareBtn = activity.findViewById(R.id.shareBtnLayout);
        assertEquals(View.GONE, shareBtn.getVisibility());
        tab(2);
        // Opening the Camera album puts a PicBack entry first, with its back text shown.
        click(PictureFragment.class, cell(PictureFragment.class, "Camera"));
        View back = grid(PictureFragment.class).getChildAt(0);
        assertEquals(FileCategory.PicBack, ((FileInfo) back.getTag(R.id.tag_info)).fileType);
        assertEquals(View.VISIBLE, back.findViewById(R.id.backText).getVisibility());
        check(PictureFragment.class, "p1.jpg");
        check(PictureFragment.class, "p2.jpg");
        tab(1);
        check(MusicFragment.class, "song.mp3");
        assertEquals(View.VISIBLE, shareBtn.getVisibility());
        // Two pictures and one song give a count of 3, in this exact spaced form; the count covers
        // every tab.
        assertEquals("   ( 3 ) ", text(activity.getWindow().getDecorView(), R.id.shareNum));

        tab(2);
        // Checking p2.jpg again unchecks it: the count drops to 2 and only p1.jpg stays checked.
        check(PictureFragment.class, "p2.jpg");
        assertEquals("   ( 2 ) ", text(activity.getWindow().getDecorView(), R.id.shareNum));
        assertFalse(box(cell(PictureFragment.class, "p2.jpg")).isChecked());
        assertTrue(box(cell(PictureFragment.class, "p1.jpg")).isChecked());
    }

    @Test
    public void selectAllOnTheAppTabTogglesEveryListedApp() throws Exception {
        start(false);
        cell(AppFragment.class, "Notes");
        View selectAll = activity.findViewById(R.id.rightTextView);
        selectAll.performClick();
        idle();
        List<String> listed = names(AppFragment.class);
        List<String> shared = new ArrayList<String>();
        for (FileInfo info : ShareList.getShareInfos(FileCategory.Apk)) {
            shared.add(info.fileName);
        }
        assertEquals(new HashSet<String>(listed), new HashSet<String>(shared));
        // Sizes are compared too, as the set comparison alone would miss an app shared twice.
        assertEquals(listed.size(), shared.size());
        assertTrue(box(cell(AppFragment.class, "Notes")).isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shareBtnLayout).getVisibility());

        // A second tap unchecks them all, which empties the Apk share list and hides the button.
        selectAll.performClick();
        idle();
        assertTrue(ShareList.getShareInfos(FileCategory.Apk).isEmpty());
        assertFalse(box(cell(AppFragment.class, "Notes")).isChecked());
        assertEquals(View.GONE, activity.findViewById(R.id.shareBtnLayout).getVisibility());
    }

    @Test
    public void backLeavesAnAlbumAndACheckedAlbumSharesItsPictures() throws Exception {
        start(false);
        tab(2);
        click(PictureFragment.class, cell(PictureFragment.class, "Shots"));
        cell(PictureFragment.class, "s1.png");
        // Back inside an album returns to the album list and keeps the activity open.
        activity.onBackPressed();
        idle();
        assertEquals(Arrays.asList("Camera", "Shots"), names(PictureFragment.class));
        assertFalse(activity.isFinishing());

        check(PictureFragment.class, "Camera");
        assertEquals(2, ShareList.getShareInfos(FileCategory.Picture).size());
        click(PictureFragment.class, cell(PictureFragment.class, "Camera"));
        // Inside a checked album its pictures show as checked.
        assertTrue(box(cell(PictureFragment.class, "p2.jpg")).isChecked());
        check(PictureFragment.class, "p2.jpg");
        activity.onBackPressed();
        idle();
        // With p2.jpg unchecked, the album no longer counts as checked.
        assertFalse(box(cell(PictureFragment.class, "Camera")).isChecked());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void filesTabOpensFoldersGoesUpAndSharesACheckedFolder() throws Exception {
        start(false);
        tab(4);
        click(FileFragment.class, cell(FileFragment.class, "Docs"));
        cell(FileFragment.class, "notes.txt");
        assertEquals(Arrays.asList("notes.txt"), names(FileFragment.class));
        activity.onBackPressed();
        idle();
        assertFalse(activity.isFinishing());
        check(FileFragment.class, "Docs");
        // A checked folder goes into the FileDir share list with its absolute path and IsDir set.
        FileInfo folder = ShareList.getShareInfos(FileCategory.FileDir).iterator().next();
        assertEquals(new File(root, "Docs").getAbsolutePath(), folder.filePath);
        assertTrue(folder.IsDir);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shareBtnLayout).getVisibility());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareButtonOpensTheSendScreenOrTheWebTransfer() throws Exception {
        start(false);
        tab(1);
        check(MusicFragment.class, "song.mp3");
        activity.findViewById(R.id.shareBtnLayout).performClick();
        assertEquals(new ComponentName(activity, WIFISendProgressActivity.class),
                shadowOf(activity).getNextStartedActivity().getComponent());
        // Outside web mode, the share button opens the send progress screen and finishes this one.
        assertTrue(activity.isFinishing());
        // The first activity is torn down here; tearDown handles the second one, started in web
        // mode.
        controller.pause().stop().destroy();

        start(true);
        activity.findViewById(R.id.shareBtnLayout).performClick();
        assertEquals(new ComponentName(activity, WebTransferActivity.class),
                shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void thumbnailsReplaceTheDefaultOnlyWhenTheFileGivesOne() throws Exception {
        start(false);
        ImageView album = image(cell(PictureFragment.class, "Shots"));
        ImageView app = image(cell(AppFragment.class, "Notes"));
        // Polls up to 100 times, 20 ms apart, until the album and the app both show a loaded
        // bitmap, which resource reports as -1; the asserts below fail if that took longer.
        for (int i = 0; i < 100 && (resource(album) != -1 || resource(app) != -1); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(-1, resource(album));
        assertEquals(-1, resource(app));
        // 100 zero bytes give no video frame.
        assertEquals(R.drawable.cshare_default_video, resource(image(cell(VideoFragment.class, "clip.mp4"))));
    }

    @Test
    public void aCellFirstShowingAPictureShowsAVideosLengthWhenReused() throws Exception {
        FileInfo picture = FileUtil.getFileInfo(new File(root, "DCIM/Camera/p1.jpg"));
        picture.fileType = FileCategory.Picture;
        FileInfo video = FileUtil.getFileInfo(new File(root, "Movies/clip.mp4"));
        video.fileType = FileCategory.Video;
        video.duration = 205000;
        // No activity is needed: the adapter is built directly over one picture and one video.
        GridViewAdapter adapter = new GridViewAdapter(Arrays.asList(picture, video),
                R.layout.cshare_video_browser_item, RuntimeEnvironment.getApplication(), null, null);
        // The cell made for the picture at position 0 is passed back as convertView for the video
        // at position 1, the way a grid reuses cells.
        View cell = adapter.getView(1, adapter.getView(0, null, null), null);
        assertEquals("03:25", text(cell, R.id.videoLengthText));
    }

    /**
     * Writes the file and appends its row to the named table, creating the table's list on first
     * use.
     */
    private void media(String table, String path, String bucket, long duration) throws Exception {
        File file = new File(root, path);
        write(file);
        List<Object[]> rows = FakeMediaStore.TABLES.get(table);
        if (rows == null) {
            rows = new ArrayList<Object[]>();
            FakeMediaStore.TABLES.put(table, rows);
        }
        // _id counts from 1 within each table. bucket_id is the bucket name's hashCode as text, so
        // pictures in one bucket share it, and a null bucket leaves both bucket columns null.
        rows.add(new Object[]{rows.size() + 1, file.getAbsolutePath(), file.length(), 0,
                bucket == null ? null : String.valueOf(bucket.hashCode()), bucket, duration});
    }

    private static void write(File file) throws Exception {
        // mkdirs makes the parent folders; each file holds 100 zero bytes.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[100]);
        out.close();
    }

    private static void install(String pkg, String label, String version, int flags) throws Exception {
        // Each package gets a placeholder APK in the app's files dir as its sourceDir, and its
        // label is set as nonLocalizedLabel, so no string resource is needed.
        File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), pkg + ".apk");
        write(apk);
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private void start(boolean isWeb) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WIFISendActivity.class);
        intent.putExtra("isWeb", isWeb);
        // setup takes the activity through create, start and resume, and makes it visible.
        controller = Robolectric.buildActivity(WIFISendActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        // Advances the main looper's clock by 50 ms and runs every task due by then, such as
        // results posted by background loads.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    /** Taps the tab's title in the strip. */
    private void tab(int index) {
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(index).performClick();
        idle();
    }

    private GridView grid(Class<?> tab) {
        // The fragment's root view is the grid itself; a tab whose fragment isn't attached fails
        // the test.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) {
                return (GridView) fragment.getView();
            }
        }
        throw new AssertionError("no tab " + tab);
    }

    private List<String> names(Class<?> tab) {
        List<String> names = new ArrayList<String>();
        GridView grid = grid(tab);
        // Reads only laid-out children and doesn't wait, so it is called after cell has seen the
        // items load.
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((FileInfo) grid.getChildAt(i).getTag(R.id.tag_info)).fileName);
        }
        return names;
    }

    /** The cell of the named item, once the tab shows it (loading runs on another thread). */
    private View cell(Class<?> tab, String name) throws InterruptedException {
        // Up to 200 tries, the first at once and the rest 20 ms apart, about 4 s in all: the sleep
        // gives the loader thread time, and idle delivers its result to the grid.
        for (int i = 0; i < 200; i++) {
            Thread.sleep(i == 0 ? 0 : 20);
            idle();
            GridView grid = grid(tab);
            for (int j = 0; j < grid.getChildCount(); j++) {
                View child = grid.getChildAt(j);
                if (name.equals(((FileInfo) child.getTag(R.id.tag_info)).fileName)) {
                    return child;
                }
            }
        }
        throw new AssertionError(name + " not in " + names(tab));
    }

    private void click(Class<?> tab, View cell) {
        GridView grid = grid(tab);
        // Goes through the grid's item click listener, as a tap on the cell would.
        grid.performItemClick(cell, grid.getPositionForView(cell), 0);
        idle();
    }

    private void check(Class<?> tab, String name) throws InterruptedException {
        // Taps the check box, not the cell, as a click on an album or folder cell opens it.
        box(cell(tab, name)).performClick();
        idle();
    }

    private static CheckBox box(View cell) {
        return (CheckBox) cell.findViewById(R.id.fileCheckBoxView);
    }

    private static ImageView image(View cell) {
        return (ImageView) cell.findViewById(R.id.fileImageView);
    }

    /** The drawable resource the image shows, or -1 for a loaded bitmap. */
    private static int resource(ImageView image) {
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
