/*
 * Drives the history screen end to end under Robolectric. setUp empties the history table, resets
 * the media module singleton and wires a real PlayerService binder into bindService. It then saves
 * six history records over files in a temporary folder and builds the activity. Tests act as a
 * user would, tapping views in rows on screen and confirming dialogs. They then compare what the
 * adapter lists (rows), what the database holds (dbNames), whether files still exist, and the
 * state of the MediaPlayer and the picture viewer. idle() runs after each action so work posted to
 * the main looper ends before any assertion.
 */
package com.selrorel;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selrorel.db.ShareFileHistroyObj;
import com.selrorel.fragment.HistoryFragment;
import com.selrorel.fragment.adapter.FileCategory;
import com.selrorel.module.MediaModule;
import com.selrorel.obj.FileInfo;
import com.selrorel.obj.HistoryChildItem;
import com.selrorel.obj.HistoryParent;
import com.selrorel.service.PlayerService;
import com.selrorel.sharing.R;
import com.selrorel.tools.DBUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * row() only finds rows the ListView has laid out as children, so the tall screen lets every row
 * of a tab be laid out at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp", shadows = HistoryTest.WallpaperService.class)
public class HistoryTest {

    /**
     * The system's wallpaper service. Robolectric's own shadow names an SDK 36 class and fails to
     * load on SDK 35, so this one takes its place and keeps what is set.
     */
    @Implements(WallpaperManager.class)
    public static class WallpaperService {
        /**
         * The last bitmap passed to setBitmap; it is static, so a test clears it before the action
         * it checks.
         */
        static Bitmap wallpaper;

        @Implementation
        protected int setBitmap(Bitmap fullImage, Rect visibleCropHint, boolean allowBackup, int which) {
            wallpaper = fullImage;
            // A nonzero result is what WallpaperManager returns for a successful set; zero means
            // failure.
            return 1;
        }
    }

    /**
     * A fresh folder for each test, removed afterwards; the saved history records point at files
     * inside it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The instance whose binder the activity receives; player() reads its MediaPlayer by
     * reflection.
     */
    private PlayerService playerService;
    private ActivityController<HistoryActivity> controller;
    private HistoryActivity activity;
    /**
     * Kept in fields because tests check whether these files still exist after a delete.
     */
    private File oldPic, song, apk;

    @Before
    public void setUp() throws Exception {
        // db is static on the application class, so rows left by an earlier test would otherwise
        // show up in every tab.
        for (ShareFileHistroyObj row : MShareApplication.db.findAll(ShareFileHistroyObj.class)) {
            MShareApplication.db.delete(row);
        }
        // The module is a singleton that would keep an earlier test's activity.
        Field module = MediaModule.class.getDeclaredField("mMediaModule");
        module.setAccessible(true);
        module.set(null, null);
        // The system's part: binding PlayerService hands over its binder.
        playerService = Robolectric.buildService(PlayerService.class).create().get();
        // Registered before the activity is built, so a bind made while the activity is set up
        // gets this binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PlayerService.class),
                playerService.onBind(new Intent()));

        oldPic = picture("old.png");
        apk = file("game.apk");
        File newPic = picture("new.png");
        song = file("song.mp3");
        File folder = tmp.newFolder("photos");
        File sharedPic = picture("shared.png");
        // Three years back from now groups these records under "# 3 years ago"; they are saved
        // first, so they come first in the database but last on screen.
        Calendar old = Calendar.getInstance();
        old.add(Calendar.YEAR, -3);
        save(oldPic, FileCategory.Picture, old.getTimeInMillis(), 0);
        save(apk, FileCategory.Apk, old.getTimeInMillis(), 0);
        long now = System.currentTimeMillis();
        save(newPic, FileCategory.Picture, now, 0);
        save(song, FileCategory.Music, now, 0);
        save(folder, FileCategory.FileDir, now, 0);
        // Type 1 puts shared.png on tab 1 only; the other five records use type 0 and land on tab
        // 0.
        save(sharedPic, FileCategory.Picture, now, 1);

        controller = Robolectric.buildActivity(HistoryActivity.class).setup();
        activity = controller.get();
        // Lets the loading that the fragments post finish before any test reads the lists.
        idle();
    }

    @Test
    public void afterAScreenTurnEachTabKeepsItsRowsAndDeletesWork() {
        // recreate runs a configuration change, so the fragments and their adapters are rebuilt
        // from saved state.
        controller.recreate();
        activity = controller.get();
        idle();
        assertEquals(Arrays.asList("# Just now", "shared.png"), rows(1));
        deleteRow("song.mp3", false);
        assertEquals(Arrays.asList("# Just now", "new.png", "photos", "# 3 years ago", "old.png", "game.apk"), rows(0));
        // The menu item with id 1 is delete-all; it only asks, and the dialog's positive button
        // carries out the delete.
        shadowOf(activity).clickMenuItem(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        idle();
        assertEquals(new ArrayList<String>(), dbNames(0));
    }

    @Test
    public void eachTabListsItsOwnRowsNewestGroupFirst() {
        // Groups come newest first; inside a group, rows keep the order they were saved in (new,
        // song, photos; then old, game).
        assertEquals(Arrays.asList("# Just now", "new.png", "song.mp3", "photos", "# 3 years ago", "old.png", "game.apk"),
                rows(0));
        assertEquals(Arrays.asList("# Just now", "shared.png"), rows(1));
    }

    @Test
    public void deletingARowRemovesTheFileOnlyWhenTicked() {
        // The summary text is read before the deletes so the test can check that it changes.
        String sumBefore = sumText(0);
        deleteRow("song.mp3", true);
        assertFalse(song.exists());
        deleteRow("game.apk", false);
        assertTrue(apk.exists());

        assertEquals(Arrays.asList("# Just now", "new.png", "photos", "# 3 years ago", "old.png"), rows(0));
        // dbNames keeps insertion order, so old.png, saved first, leads even though its group is
        // shown last.
        assertEquals(Arrays.asList("old.png", "new.png", "photos"), dbNames(0));
        assertFalse(sumBefore.equals(sumText(0)));
        // The last row of a time line takes its header with it.
        deleteRow("old.png", false);
        assertEquals(Arrays.asList("# Just now", "new.png", "photos"), rows(0));
    }

    @Test
    public void deleteAllEmptiesTheTabAndThenSaysThereIsNothingToDelete() {
        shadowOf(activity).clickMenuItem(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        idle();

        assertEquals(new ArrayList<String>(), rows(0));
        assertEquals(new ArrayList<String>(), dbNames(0));
        // Delete-all clears only the tab it acts on; the tab-1 record survives.
        assertEquals(Arrays.asList("shared.png"), dbNames(1));
        assertEquals(View.VISIBLE, fragment(0).getView().findViewById(R.id.blankView).getVisibility());

        // Held so the test can show that the second delete-all opens no new dialog and only
        // toasts.
        Dialog confirm = ShadowDialog.getLatestDialog();
        shadowOf(activity).clickMenuItem(1);
        assertEquals(activity.getString(R.string.cshare_history_delete_all_noitem), ShadowToast.getTextOfLatestToast());
        assertTrue(confirm == ShadowDialog.getLatestDialog());
    }

    @Test
    public void deleteAllAndASongTapBeforeThePlayerServiceConnectsDoNotCrash() throws Exception {
        // setUp's activity has already created the module, so it is reset again before the new
        // activity is built.
        Field module = MediaModule.class.getDeclaredField("mMediaModule");
        module.setAccessible(true);
        module.set(null, null);
        // With the service unbindable, the connection never arrives, and the tap and the
        // delete-all below must cope with no player.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), PlayerService.class));
        activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        idle();
        row(0, "song.mp3").findViewById(R.id.historyPicD).performClick();
        shadowOf(activity).clickMenuItem(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        idle();
        assertEquals(new ArrayList<String>(), rows(0));
    }

    @Test
    public void tappingTheSongPlaysItAndASecondTapPauses() throws Exception {
        // The song reports a 60000 ms length and a 10 ms prepare delay, so the 20 ms idle below is
        // enough for playback to start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 10));
        View row = row(0, "song.mp3");
        row.findViewById(R.id.historyPicD).performClick();
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        MediaPlayer player = player();
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(song.getPath()), shadowOf(player).getDataSource());
        ImageView playAction = (ImageView) row.findViewById(R.id.play_action_img);
        // While the song plays, the row shows the play image; once paused, it shows the pause
        // image.
        assertEquals(R.drawable.cshare_history_ringtones_play, shadowOf(playAction.getDrawable()).getCreatedFromResId());

        row.findViewById(R.id.historyPicD).performClick();
        idle();
        assertFalse(player.isPlaying());
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        assertEquals(R.drawable.cshare_history_ringtones_pause, shadowOf(playAction.getDrawable()).getCreatedFromResId());

        // Played to the end, the row is back to its first state.
        row.findViewById(R.id.historyPicD).performClick();
        // Advancing 61000 ms passes the 60000 ms length, so playback completes and the mark is
        // hidden.
        ShadowLooper.idleMainLooper(61000, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, playAction.getVisibility());
    }

    @Test
    public void pictureViewerShowsDeletesAndSetsTheWallpaper() throws Exception {
        row(0, "old.png").findViewById(R.id.historyPicD).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PictureDetailActivity.class.getName(), intent.getComponent().getClassName());
        PictureDetailActivity viewer = Robolectric.buildActivity(PictureDetailActivity.class, intent).setup().get();
        idle();
        TextView title = (TextView) viewer.findViewById(R.id.pager_title_tv);
        // Tab 0 holds two pictures, new.png and then old.png, so the tapped old.png is page 2 of
        // 2.
        assertEquals("2/2", title.getText().toString());

        // The page shows its picture once loaded; a tap shows the bars.
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
        View page = currentPage(pager);
        // Polls for up to 100 × 20 ms = 2 s. It sleeps in real time so work off the main thread
        // can finish, and it idles so results posted to the main thread are applied.
        for (int i = 0; i < 100 && page.findViewById(R.id.picture_detail_loading).getVisibility() != View.GONE; i++) {
            Thread.sleep(20);
            idle();
        }
        assertNotNull(((ImageView) page.findViewById(R.id.picture_detail_iv)).getDrawable());
        assertEquals(View.GONE, viewer.findViewById(R.id.pic_bottom_layout).getVisibility());
        page.findViewById(R.id.picture_detail_iv).performClick();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.pic_bottom_layout).getVisibility());

        viewer.findViewById(R.id.file_setwall_relativeLayout).performClick();
        // Cleared after the click, so only a bitmap set while the loop below runs can pass the
        // assertion.
        WallpaperService.wallpaper = null;
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(viewer.getString(R.string.Set_success), ShadowToast.getTextOfLatestToast());
        assertNotNull(WallpaperService.wallpaper);

        viewer.findViewById(R.id.pic_detail_delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        idle();
        // Deleting old.png leaves only new.png in the pager, so the title becomes 1/1.
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("1/1", title.getText().toString());
        assertFalse(oldPic.exists());
        assertEquals(Arrays.asList("# Just now", "new.png", "song.mp3", "photos", "# 3 years ago", "game.apk"), rows(0));
        // The database loses old.png, so game.apk now comes first in insertion order.
        assertEquals(Arrays.asList("game.apk", "new.png", "song.mp3", "photos"), dbNames(0));
    }

    @Test
    public void aSongStoppedByADeletePlaysAgainOnTheNextTap() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 10));
        row(0, "song.mp3").findViewById(R.id.historyPicD).performClick();
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        // Deleting another row resets the playing mark on the song's row as well.
        deleteRow("game.apk", false);
        assertEquals(View.INVISIBLE, row(0, "song.mp3").findViewById(R.id.play_action_img).getVisibility());

        row(0, "song.mp3").findViewById(R.id.historyPicD).performClick();
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        assertTrue(player().isPlaying());
    }

    @Test
    public void aPlayingSongsMarkStaysOnItsRowWhenRowsMoveUp() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 10));
        row(0, "song.mp3").findViewById(R.id.historyPicD).performClick();
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        // The viewer's delete takes new.png out of the list, so the rows below it take other views.
        row(0, "new.png").findViewById(R.id.historyPicD).performClick();
        Robolectric.buildActivity(PictureDetailActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get()
                .findViewById(R.id.pic_detail_delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        idle();
        assertEquals(View.VISIBLE, row(0, "song.mp3").findViewById(R.id.play_action_img).getVisibility());
        assertEquals(View.INVISIBLE, row(0, "photos").findViewById(R.id.play_action_img).getVisibility());
        // The moved-up photos row must not carry the playing song's mark or its icon animation.
        assertTrue(row(0, "photos").findViewById(R.id.fileImageView).getAnimation() == null);
    }

    @Test
    public void theViewerOpensTheTappedPictureWhenAnEarlierOneIsGone() throws Exception {
        // later.png is saved after the setUp records, so it comes last in the "Just now" group.
        save(picture("later.png"), FileCategory.Picture, System.currentTimeMillis(), 0);
        activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        idle();
        // The record for new.png stays, but its file is gone, so the viewer has only later.png and
        // old.png; later.png is page 0, shown as 1/2.
        assertTrue(new File(tmp.getRoot(), "new.png").delete());
        row(0, "later.png").findViewById(R.id.historyPicD).performClick();
        PictureDetailActivity viewer = Robolectric.buildActivity(PictureDetailActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(0, ((ViewPager) viewer.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("1/2", ((TextView) viewer.findViewById(R.id.pager_title_tv)).getText().toString());
    }

    @Test
    public void aTextRowShowsTheDocumentIconAndATapOpensIt() throws Exception {
        File note = file("note.txt");
        // Saved as a Doc record, so the row uses the document icon, and a tap sends an ACTION_VIEW
        // intent for the file.
        save(note, FileCategory.Doc, System.currentTimeMillis(), 0);
        activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        idle();
        ImageView icon = (ImageView) row(0, "note.txt").findViewById(R.id.fileImageView);
        assertEquals(R.drawable.cshare_file_ic_doc, shadowOf(icon.getDrawable()).getCreatedFromResId());
        row(0, "note.txt").findViewById(R.id.historyPicD).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(note.getPath(), view.getData().getPath());
    }

    /**
     * Uses the row's own delete image. The checkbox chooses whether the file on disk is removed
     * too, and it must be visible for that choice to exist.
     */
    private void deleteRow(String name, boolean deleteFile) {
        row(0, name).findViewById(R.id.historyDeleteItemImage).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        CheckBox box = (CheckBox) dialog.findViewById(R.id.deletefileBoxView);
        assertEquals(View.VISIBLE, box.getVisibility());
        box.setChecked(deleteFile);
        dialog.findViewById(R.id.positiveButton).performClick();
        idle();
    }

    /**
     * Tabs are told apart by the fragment's type field; an AssertionError means no fragment has
     * that type.
     */
    private HistoryFragment fragment(int type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof HistoryFragment && ((HistoryFragment) f).type == type) {
                return (HistoryFragment) f;
            }
        }
        throw new AssertionError("no tab " + type);
    }

    private ListView list(int type) {
        return (ListView) fragment(type).getView().findViewById(R.id.historyList);
    }

    private String sumText(int type) {
        return ((TextView) fragment(type).getView().findViewById(R.id.saveSumText)).getText().toString();
    }

    /**
     * Reads the adapter, not the screen, so rows that are scrolled away still count. A
     * HistoryParent header becomes "# " plus its time line; any other item becomes its file name.
     */
    private List<String> rows(int type) {
        List<String> rows = new ArrayList<String>();
        ListView list = list(type);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            rows.add(item instanceof HistoryParent ? "# " + ((HistoryParent) item).timeLine
                    : ((HistoryChildItem) item).item.getName());
        }
        return rows;
    }

    /** The row on screen that shows the file. */
    private View row(int type, String name) {
        ListView list = list(type);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.fileTitleTextView);
            // Header rows have no title view, so a null title is skipped rather than compared.
            if (title != null && name.equals(title.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not shown");
    }

    private View currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // The current page is the child whose left edge sits exactly at the pager's scroll
            // offset.
            if (child.getLeft() - pager.getScrollX() == 0) {
                return child;
            }
        }
        throw new AssertionError("no current page");
    }

    /**
     * Records come back in the order findAll gives them, filtered by the type that picks the tab.
     */
    private List<String> dbNames(int type) {
        List<String> names = new ArrayList<String>();
        for (ShareFileHistroyObj row : MShareApplication.db.findAll(ShareFileHistroyObj.class)) {
            if (row.getType() == type) {
                names.add(row.getName());
            }
        }
        return names;
    }

    private MediaPlayer player() throws Exception {
        Field field = PlayerService.class.getDeclaredField("mPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(playerService);
    }

    /**
     * batchTime decides which time group the row falls in, and type decides which tab shows it.
     */
    private void save(File file, FileCategory category, long batchTime, int type) {
        FileInfo info = new FileInfo();
        info.filePath = file.getPath();
        info.fileName = file.getName();
        info.fileSize = file.length();
        info.fileType = category;
        info.batchTime = batchTime;
        DBUtils.saveFileHistoryInfo(DBUtils.buildShareFileHistroyObj(info, type));
    }

    private File picture(String name) throws Exception {
        File file = tmp.newFile(name);
        // A real PNG from the app's resources is copied so decoding yields an actual bitmap; the
        // path is relative to the working directory the tests run in.
        Files.copy(new File("src/main/res/drawable/cshare_icon_pic.png").toPath(), file.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    private File file(String name) throws Exception {
        File file = tmp.newFile(name);
        FileOutputStream out = new FileOutputStream(file);
        // 2048 zero bytes give each file a nonzero size for the history record.
        out.write(new byte[2048]);
        out.close();
        return file;
    }

    private static void idle() {
        // The clock moves 50 ms so short delayed posts come due, and then everything already
        // queued runs.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
