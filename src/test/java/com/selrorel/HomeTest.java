/*
 * Tests the home screen and two app services under Robolectric. home() builds WIFIMainActivity,
 * click() taps a view and returns the intent that tap started, and share() adds one entry to the
 * static ShareList. The tests cover which screen each button opens, the store links, the timing of
 * the double back press, the upload service against a local FormServer used as an HTTP proxy, and
 * the crash log file. tearDown stops any server, clears the proxy system properties and empties
 * ShareList, because all three outlive a test.
 */
package com.selrorel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.selrorel.clone.CloneActivity;
import com.selrorel.db.ShareFileUploadObj;
import com.selrorel.fragment.adapter.FileCategory;
import com.selrorel.obj.FileInfo;
import com.selrorel.server.ShareList;
import com.selrorel.service.UploadIntentService;
import com.selrorel.sharing.R;
import com.selrorel.tools.CrashHandler;
import com.selrorel.tools.Storage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import example.server.FormServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Held in a field so tearDown can stop it even when an assertion fails partway through a test.
     */
    private FormServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        // The proxy properties are JVM-wide, so they are cleared to keep later tests from routing
        // HTTP through a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        ShareList.clearFiles();
    }

    private static WIFIMainActivity home() {
        return Robolectric.buildActivity(WIFIMainActivity.class).setup().get();
    }

    private static Intent click(WIFIMainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Returns null when the tap started nothing, so a following getComponent call fails the
        // test.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void delete(File file) {
        // Children are removed first because File.delete cannot remove a directory that is not
        // empty; listFiles gives null for a plain file.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    private static void share() {
        FileInfo info = new FileInfo();
        // Only the list entry matters here; no file needs to exist at this path.
        info.filePath = "/sdcard/a.txt";
        info.fileType = FileCategory.Other;
        ShareList.addShareInfo(info);
    }

    @Test
    public void eachHomeButtonOpensItsScreen() {
        WIFIMainActivity activity = home();
        assertNotNull(((ImageView) activity.findViewById(R.id.face_logo)).getDrawable());

        share();
        Intent send = click(activity, R.id.btnSend);
        assertEquals(WIFISendActivity.class.getName(), send.getComponent().getClassName());
        // A default of true means a missing extra fails the check, so the intent must carry false.
        assertFalse(send.getBooleanExtra("isWeb", true));
        // Starting the send screen takes the queued entry off ShareList, which is why the test
        // shares again before the web button.
        assertEquals(0, ShareList.getShareCount());

        share();
        Intent web = click(activity, R.id.wf_ll);
        assertEquals(WIFISendActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getBooleanExtra("isWeb", false));
        assertEquals(0, ShareList.getShareCount());

        Intent receive = click(activity, R.id.btnReceive);
        assertEquals(WIFIReceiveActivity.class.getName(), receive.getComponent().getClassName());
        // with one sender in range the receive screen plays the radar sound, a packed asset
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("MShare_Bob", "02:00:00:00:00:01", "[ESS]", -40, 2412)));
        // Records each data source the media player asks about, so the count shows how many times
        // the sound was loaded.
        List<DataSource> played = new ArrayList<DataSource>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo();
        });
        // Runs the whole lifecycle, so the scan and the sound happen and are then torn down, all
        // within this call.
        Robolectric.buildActivity(WIFIReceiveActivity.class, receive).setup().pause().stop().destroy();
        assertEquals(1, played.size());
        assertEquals(CloneActivity.class.getName(), click(activity, R.id.clone_ll).getComponent().getClassName());
        assertEquals(HistoryActivity.class.getName(), click(activity, R.id.history_btn).getComponent().getClassName());

        activity.findViewById(R.id.more).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(R.id.setting_text).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Choosing the settings entry both starts SettingActivity and dismisses the menu.
        assertFalse(menu.isShowing());
    }

    @Test
    public void inviteAndRateUsOpenTheStorePage() {
        WIFIMainActivity activity = home();
        activity.findViewById(R.id.more).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        for (int id : new int[]{R.id.invite_text, R.id.rate_us_text}) {
            menu.getContentView().findViewById(id).performClick();
            Intent store = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            // Both entries open the store page for this app's own package.
            assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()), store.getData());
        }
    }

    @Test
    public void secondBackWithinThreeSecondsLeaves() {
        WIFIMainActivity activity = home();
        String tip = activity.getString(R.string.cshare_press_back_exit_tip);
        activity.onBackPressed();
        assertEquals(tip, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // After 3001 ms the three-second window has passed, so the next back press counts as a
        // first press again and only shows the tip.
        ShadowLooper.idleMainLooper(3001, TimeUnit.MILLISECONDS);
        ShadowToast.reset();
        activity.onBackPressed();
        assertEquals(tip, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // 2900 ms after that press is still inside the window, so this press finishes the
        // activity.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void uploadServicePostsSavedRecordsAndDeletesThemOnceSent() throws Exception {
        ShareFileUploadObj record = new ShareFileUploadObj();
        record.setName("a.mp3");
        record.setPath("/sdcard/a.mp3");
        record.setSize(1234);
        record.setTime(5678);
        MShareApplication.db.save(record);

        server = new FormServer();
        // The server is made the proxy and then stopped, so the upload fails to connect and the
        // record must stay in the table.
        server.proxyHere();
        server.stop();
        Robolectric.buildIntentService(UploadIntentService.class, new Intent()).create().handleIntent();
        assertEquals(1, MShareApplication.db.findAll(ShareFileUploadObj.class).size());

        server = new FormServer();
        server.proxyHere();
        Robolectric.buildIntentService(UploadIntentService.class, new Intent()).create().handleIntent();
        // With the server running, exactly one form post arrives. Its fields carry the record's
        // values as text, and the record is deleted once it has been sent.
        assertEquals(1, server.getPosts().size());
        assertEquals("/android/resourceRecord.htm", server.getPosts().get(0).path);
        Map<String, String> fields = server.getPosts().get(0).fields;
        assertEquals("a.mp3", fields.get("name"));
        assertEquals("1234", fields.get("size"));
        assertEquals("5678", fields.get("time"));
        assertTrue(MShareApplication.db.findAll(ShareFileUploadObj.class).isEmpty());
    }

    @Test
    public void crashHandlerWritesCrashLogIntoCrashFolder() throws Exception {
        delete(new File(Storage.CSHARE_DIRECTORY)); // a user who has only sent files has no MShare folder
        File crashDir = new File(Storage.CSHARE_DIRECTORY, "crash");
        Exception crash = new IllegalStateException("boom in test");
        // The exception is created in this test method, so its stack trace must name this method
        // in the log.
        CrashHandler.getInstance().outputCrashLog(RuntimeEnvironment.getApplication(), crash);

        File[] logs = crashDir.listFiles();
        assertNotNull(logs);
        String log = null;
        // The log file name is not known in advance, so any crash_*.txt file in the folder is
        // accepted.
        for (File file : logs) {
            if (file.getName().startsWith("crash_") && file.getName().endsWith(".txt")) {
                log = new String(Files.readAllBytes(file.toPath()), "UTF-8");
            }
        }
        assertNotNull(log);
        assertTrue(log.contains("boom in test"));
        assertTrue(log.contains("at " + HomeTest.class.getName() + ".crashHandlerWritesCrashLogIntoCrashFolder"));
    }
}
