/*
 * Independent Robolectric tests of helpers: CustomDialog's builder and buttons, DBUtils' history
 * saving into MShareApplication.db, the fastjson round trip of a MsgFileHead, DateUtil's relative
 * time near midnight, and FileUtil's thumbnail files. Tests that touch shared state reset it
 * themselves: the default time zone afterwards, the screenshot folder beforehand.
 */
package com.selrorel.tools;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.selrorel.MShareApplication;
import com.selrorel.db.ShareFileHistroyObj;
import com.selrorel.fragment.adapter.FileCategory;
import com.selrorel.obj.FileInfo;
import com.selrorel.obj.MsgFileHead;
import com.selrorel.sharing.R;
import com.selrorel.view.CustomDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    @Test
    public void customDialogShowsTextsAndCallsItsButtons() {
        // setup() runs the activity through create, start and resume, so it can host a shown
        // dialog.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> clicked = new ArrayList<Integer>();
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clicked.add(which);
            }
        };
        CustomDialog dialog = new CustomDialog.Builder(activity).setTitle("MShare")
                .setMessage(R.string.cshare_share_exit_share_data)
                .setPositiveButton(R.string.cshare_Ok, listener)
                .setNegativeButton(R.string.cshare_Cancel, listener).create();
        // Shown first so that the dialog's content view exists for findViewById.
        dialog.show();

        assertEquals("MShare", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals(activity.getString(R.string.cshare_share_exit_share_data),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.positiveButton).performClick();
        dialog.findViewById(R.id.negativeButton).performClick();
        // Each click passes its button's DialogInterface constant as which, recorded in click
        // order.
        assertEquals(Arrays.asList(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE), clicked);
    }

    @Test
    public void historySaveSkipsASecondRowOfTheSameBatchAndPath() {
        // The apostrophe checks that a quote in the path is stored and read back unchanged.
        FileInfo info = fileInfo("/sdcard/it's.mp3", 1234, FileCategory.Music);
        info.batchTime = 42;
        DBUtils.saveFileHistoryInfo(DBUtils.buildShareFileHistroyObj(info, 1));
        // Same batch time and path as the line before, so no second row is expected.
        DBUtils.saveFileHistoryInfo(DBUtils.buildShareFileHistroyObj(info, 1));
        info.batchTime = 43;
        // A new batch time for the same path does add a row, giving two rows of type 1 in all.
        DBUtils.saveFileHistoryInfo(DBUtils.buildShareFileHistroyObj(info, 1));

        List<ShareFileHistroyObj> rows = MShareApplication.db.findAllByWhere(ShareFileHistroyObj.class, "type=1");
        assertEquals(2, rows.size());
        // Taken to be the first saved row, since its batch time of 42 is asserted below.
        ShareFileHistroyObj row = rows.get(0);
        assertEquals("/sdcard/it's.mp3", row.getPath());
        assertEquals(1234, row.getSize());
        assertEquals(42, row.getBatchTime());
        // The category is stored by its enum name.
        assertEquals("Music", row.getFileType());
        assertTrue(row.get_id() > 0);
    }

    @Test
    public void fileHeadGoesToJsonAndBack() {
        MsgFileHead head = new MsgFileHead();
        FileInfo folder = fileInfo("/sdcard/Pics", 0, FileCategory.FileDir);
        folder.IsDir = true;
        folder.relativePath = "Pics";
        FileInfo app = fileInfo("/data/app/base.apk", 5000, FileCategory.Apk);
        app.applicationName = "com.example.game";
        app.versionName = "2.1";
        app.appInfo = new android.content.pm.ApplicationInfo();
        head.fileInfo = Arrays.asList(folder, app);

        String json = JSON.toJSONString(head);
        MsgFileHead back = JSON.parseObject(json, MsgFileHead.class);

        assertEquals(2, JSON.parseObject(json).getIntValue("type"));
        // ApplicationInfo is left out of the JSON entirely.
        assertFalse(json.contains("appInfo"));
        assertEquals(2, back.fileInfo.size());
        FileInfo dir = back.fileInfo.get(0);
        assertTrue(dir.IsDir);
        assertEquals("Pics", dir.relativePath);
        assertEquals(FileCategory.FileDir, dir.fileType);
        FileInfo apk = back.fileInfo.get(1);
        assertEquals(app, apk);
        assertEquals("base.apk", apk.fileName);
        assertEquals(5000, apk.fileSize);
        assertEquals(FileCategory.Apk, apk.fileType);
        assertEquals("com.example.game", apk.applicationName);
        assertEquals("2.1", apk.versionName);
    }

    @Test
    public void sevenMinutesAgoAcrossMidnightReadsAsMinutes() {
        TimeZone zone = TimeZone.getDefault();
        long now = System.currentTimeMillis();
        // a zone where it is now 00:01, so seven minutes ago was 23:54 of the day before
        TimeZone.setDefault(new SimpleTimeZone((int) (60000 - now % 86400000), "test"));
        try {
            assertEquals(MShareApplication.mContext.getString(R.string.date_minutes, 5),
                    DateUtil.getTimeString(now - 7 * 60000));
        } finally {
            // Restored even if the assertion fails, because every later test in the JVM shares the
            // default zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void thumbnailsAreWrittenForTheFirstSongAndForUnreadableFiles() throws Exception {
        File dir = new File(FileUtil.getScreenShotDirPath());
        File[] old = dir.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        // The files go first because File.delete() removes a folder only when it is empty.
        dir.delete();
        FileUtil.autoCreateScreenShot(RuntimeEnvironment.getApplication(), "/sdcard/Music/song.mp3");
        // The thumbnail is expected under the extension's name, mp3.png, not the song's name.
        assertTrue(new File(dir, "mp3.png").length() > 0);
        // partly downloaded files that cannot be read
        for (String name : new String[] {"game.apk", "clip.mp4"}) {
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
            // Only four bytes, so the file is too short to be a whole apk or video.
            Files.write(file.toPath(), new byte[] {'P', 'K', 3, 4});
            FileUtil.autoCreateScreenShot(RuntimeEnvironment.getApplication(), file.getPath());
            // The name doubles as the assertion message, showing which of the two files got no
            // thumbnail.
            assertTrue(name, new File(FileUtil.getScreenShotFilePath(name)).length() > 0);
        }
    }

    private static FileInfo fileInfo(String path, long size, FileCategory type) {
        FileInfo info = new FileInfo();
        info.filePath = path;
        // Takes the text after the last slash, so "/data/app/base.apk" gives "base.apk". With no
        // slash, lastIndexOf gives -1 and the whole path is kept.
        info.fileName = path.substring(path.lastIndexOf('/') + 1);
        info.fileSize = size;
        info.fileType = type;
        return info;
    }
}
