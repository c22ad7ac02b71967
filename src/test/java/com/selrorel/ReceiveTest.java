/*
 * Drives the Wi-Fi receive screens under Robolectric, with the test standing in for the system's
 * Wi-Fi: it sets shadow scan results, DHCP and connection info, and broadcasts network-state
 * changes. Either the app's own send screen or a ServerSocket on port 12301 plays the sender on
 * the loopback address. Each activity is started through start, which keeps its controller so
 * tearDown can pause, stop and destroy it, newest first. setUp and tearDown empty the static
 * ShareList, and setUp also closes every receive client, so one test leaves no shared state for
 * the next.
 */
package com.selrorel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selrorel.fragment.adapter.FileCategory;
import com.selrorel.obj.FileInfo;
import com.selrorel.server.FileReceiveClient;
import com.selrorel.server.ShareList;
import com.selrorel.sharing.R;
import com.selrorel.tools.Constant;
import com.selrorel.tools.FileUtil;
import com.selrorel.tools.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The receive screens, with the test playing the Wi-Fi device and a sender on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {
    private WifiManager wifiManager;
    private ShadowWifiManager wifi;
    /**
     * Newest controller first, so controllers.get(0) is always the activity started last; tests
     * use it to pause and resume that screen.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() {
        wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // The shadow lets the test script scan results, DHCP info, connection info and addNetwork
        // failures that the app then reads back through wifiManager.
        wifi = shadowOf(wifiManager);
        ShareList.clearFiles();
        // Both are static calls, so without this, share entries or open clients from an earlier
        // test in the same JVM would reach this one.
        FileReceiveClient.closeAllClient();
        // Robolectric's player knows no media: the radar sound is taken as playable
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : controllers) {
            // Each screen goes through the full pause, stop, destroy order, so receivers and
            // threads it started are let go before the next test.
            controller.pause().stop().destroy();
        }
        ShareList.clearFiles();
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() runs the activity through create, start and resume before it is returned; it is
        // not launched through any started intent.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(0, controller);
        return controller.get();
    }

    private static ScanResult network(String ssid, String bssid) {
        // "[ESS]" lists no security, so the network looks open; -40 dBm is a strong signal and
        // 2412 MHz is channel 1.
        return ShadowScanResult.newInstance(ssid, bssid, "[ESS]", -40, 2412);
    }

    /** What the system does once the joined hotspot gives an address: 127.0.0.1 is the sender. */
    private void connectedTo(String ssid) {
        // DhcpInfo holds an IPv4 address with its first octet in the low byte, so 0x0100007f reads
        // as 127.0.0.1.
        connectedTo(ssid, 0x0100007f);
    }

    /** Joined, with that gateway (0: DHCP has given none yet). */
    private void connectedTo(String ssid, int gateway) {
        // DHCP and connection info are set before the broadcast, so a receiver that reads them
        // while handling it sees the new network.
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = gateway;
        wifi.setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        wifi.setConnectionInfo(info);
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, true));
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Runs the main looper so that receivers registered there handle the broadcast before this
        // method returns.
        ShadowLooper.idleMainLooper();
    }

    /** The next started activity of that class, or with that action; others are passed over. */
    private static Intent started(Class<?> cls, String action, long timeoutMs) throws InterruptedException {
        // Polls by wall-clock time, because the transfer threads are real. Each round advances the
        // main looper 100 ms, drains the queue of started intents, then sleeps 50 ms to let
        // background threads post.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                // && binds tighter than ||, so an intent matches on its component class or on its
                // action; passing null for either turns that half off. An intent that does not
                // match is taken off the queue and lost.
                if (cls != null && intent.getComponent() != null
                        && intent.getComponent().getClassName().equals(cls.getName())
                        || action != null && action.equals(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not started: " + (cls != null ? cls : action));
    }

    private static File write(File file, int size) throws IOException {
        // Creates missing parent folders, such as docs/sub for inner.txt.
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // The content depends on both index and size: for size 20, byte 1 is 31 + 20 = 51.
            // Files of different sizes differ from their first byte on, so a mix-up between them
            // fails the byte comparison.
            bytes[i] = (byte) (i * 31 + size);
        }
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        return file;
    }

    /** A ticked file or folder, built as the chooser builds it. */
    private static FileInfo share(File file, FileCategory type) {
        // The type is set after getFileInfo, so the category the test gives wins over whatever
        // getFileInfo chose; the entry then goes into the static list the send screen serves.
        FileInfo info = FileUtil.getFileInfo(file);
        info.fileType = type;
        ShareList.addShareInfo(info);
        return info;
    }

    private static View row(ListView list, String name) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh (no view to reuse) and is matched on its title text; the
            // first match wins.
            View row = adapter.getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.fileTitleTextView)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * End to end: the app's own send screen serves two files and a folder, and the receive screen
     * joins the only sender network it finds, without a tap, then fetches everything.
     */
    @Test
    public void receivesFromTheOneSenderAndShowsWhatCame() throws Exception {
        File src = new File(Environment.getExternalStorageDirectory(), "src");
        File picture = write(new File(src, "a.jpg"), 3000);
        File apk = write(new File(src, "b.apk"), 2000);
        File note = write(new File(src, "docs/note.txt"), 100);
        File inner = write(new File(src, "docs/sub/inner.txt"), 20);
        share(picture, FileCategory.Picture);
        share(apk, FileCategory.Apk);
        // Only the folder docs is ticked; docs/sub/inner.txt goes with it, which checks that
        // nested folders are sent too.
        share(note.getParentFile(), FileCategory.FileDir);
        start(WIFISendProgressActivity.class, null);

        wifi.setScanResults(Arrays.asList(network("MShare_Bob", "02:00:00:00:00:01")));
        WIFIReceiveActivity receiver = start(WIFIReceiveActivity.class, null);
        ShadowLooper.idleMainLooper();
        connectedTo("MShare_Bob");
        // The header shows the part of the SSID after "MShare_".
        assertEquals("Bob", ((TextView) receiver.findViewById(R.id.first_head_text)).getText().toString());
        controllers.get(0).pause().resume(); // a call comes in; the system tells of the network again
        // A repeated connected broadcast must not stop the run; the test still expects the
        // complete screen below.
        connectedTo("MShare_Bob");

        // Waits up to 40 s of wall-clock time, since the bytes travel over a real loopback socket.
        Intent done = started(ReceiCompleteActivity.class, null, 40000);
        assertTrue(receiver.isFinishing());
        // Each copy lands under Constant.APPFOLDER with the same relative path, folder levels
        // included, and must match byte for byte.
        assertArrayEquals(Files.readAllBytes(picture.toPath()),
                Files.readAllBytes(new File(Constant.APPFOLDER, "a.jpg").toPath()));
        assertArrayEquals(Files.readAllBytes(apk.toPath()),
                Files.readAllBytes(new File(Constant.APPFOLDER, "b.apk").toPath()));
        assertArrayEquals(Files.readAllBytes(note.toPath()),
                Files.readAllBytes(new File(Constant.APPFOLDER, "docs/note.txt").toPath()));
        assertArrayEquals(Files.readAllBytes(inner.toPath()),
                Files.readAllBytes(new File(Constant.APPFOLDER, "docs/sub/inner.txt").toPath()));

        // The list: the two files and the folder (its files only inside it); the count is of the
        // four files, as the sender counts.
        Activity complete = start(ReceiCompleteActivity.class, done);
        assertEquals("4", ((TextView) complete.findViewById(R.id.file_num)).getText().toString());
        // 3000 + 2000 + 100 + 20 = 5120 bytes; caculateStorage gives the number and unit strings
        // the screen shows.
        String[] size = Utils.caculateStorage(5120);
        assertEquals(size[0], ((TextView) complete.findViewById(R.id.file_size)).getText().toString());
        assertEquals(size[1], ((TextView) complete.findViewById(R.id.file_unit)).getText().toString());
        ListView list = (ListView) complete.findViewById(R.id.fileListView);
        assertEquals(3, list.getAdapter().getCount());

        Button view = (Button) row(list, "a.jpg").findViewById(R.id.btnOpen);
        assertEquals("View", view.getText().toString());
        view.performClick();
        // Tapping View fires an ACTION_VIEW intent whose type comes from the .jpg extension and
        // whose data is the received copy.
        Intent viewIntent = started(null, Intent.ACTION_VIEW, 2000);
        assertEquals("image/jpeg", viewIntent.getType());
        assertEquals(new File(Constant.APPFOLDER, "a.jpg").getAbsolutePath(), viewIntent.getData().getPath());
        assertEquals("Install", ((Button) row(list, "b.apk").findViewById(R.id.btnOpen)).getText().toString());

        Button open = (Button) row(list, "docs").findViewById(R.id.btnOpen);
        assertEquals("Open", open.getText().toString());
        assertEquals(View.VISIBLE, open.getVisibility());
        open.performClick();
        Intent browse = started(FileBrowseActivity.class, null, 2000);

        FileBrowseActivity browser = start(FileBrowseActivity.class, browse);
        ListView files = (ListView) browser.findViewById(R.id.fileListView);
        // The folder holds two entries. Position 0 is sub and position 1 is note.txt, so the
        // folder is listed first.
        assertEquals(2, files.getAdapter().getCount());
        files.performItemClick(null, 1, 0);
        Intent noteIntent = started(null, Intent.ACTION_VIEW, 2000);
        assertTrue(noteIntent.getData().getPath().endsWith("docs/note.txt"));
        // Tapping the folder opens it in the same list, so item 0 becomes inner.txt.
        files.performItemClick(null, 0, 0);
        assertEquals("inner.txt", ((FileInfo) files.getAdapter().getItem(0)).fileName);
        // Back goes up one level while inside a subfolder; only at the top level does it finish
        // the screen.
        browser.onBackPressed();
        assertFalse(browser.isFinishing());
        assertEquals("sub", ((FileInfo) files.getAdapter().getItem(0)).fileName);
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
    }

    /**
     * With more than one sender found, the receiver shows a grid and waits for a tap rather than
     * joining one.
     */
    @Test
    public void severalSendersShowInAGridAndATapJoinsThatOne() {
        wifi.setScanResults(Arrays.asList(network("MShare_Ann", "02:00:00:00:00:01"),
                network("MShare_Bob", "02:00:00:00:00:02")));
        WIFIReceiveActivity receiver = start(WIFIReceiveActivity.class, null);
        ShadowLooper.idleMainLooper();

        assertEquals(View.VISIBLE, receiver.findViewById(R.id.multiUserLayout).getVisibility());
        GridView grid = (GridView) receiver.findViewById(R.id.userGridView);
        assertEquals(2, grid.getAdapter().getCount());
        View second = grid.getAdapter().getView(1, null, grid);
        assertEquals("Bob", ((TextView) second.findViewById(R.id.shareUserNameText)).getText().toString());
        // No join yet: the current SSID holds no sender prefix.
        assertFalse(wifiManager.getConnectionInfo().getSSID().contains("MShare"));

        // A scan that finds no sender leaves none in the grid; the next finds both again.
        wifi.setScanResults(Arrays.asList(network("HomeNet", "02:00:00:00:00:09")));
        wifiManager.startScan();
        ShadowLooper.idleMainLooper();
        // grid.getCount() reads the grid's adapter at this moment, which shows whether the adapter
        // was swapped or changed after the scan.
        assertEquals(0, grid.getCount());
        wifi.setScanResults(Arrays.asList(network("MShare_Ann", "02:00:00:00:00:01"),
                network("MShare_Bob", "02:00:00:00:00:02")));
        wifiManager.startScan();
        ShadowLooper.idleMainLooper();
        assertEquals(2, grid.getCount());

        // Position 1 is Bob. WifiManager reports the joined SSID inside double quotes, hence the
        // escaped quotes.
        grid.performItemClick(second, 1, 1);
        assertEquals("\"MShare_Bob\"", wifiManager.getConnectionInfo().getSSID());
    }

    /**
     * With no sender found, the grid stays empty and hidden; a rescan comes after 10 s of looper
     * time.
     */
    @Test
    public void noSenderShowsNothingAndScansAgainAfterTenSeconds() {
        wifi.setScanResults(Arrays.asList(network("HomeNet", "02:00:00:00:00:09")));
        WIFIReceiveActivity receiver = start(WIFIReceiveActivity.class, null);
        ShadowLooper.idleMainLooper();
        assertEquals(0, ((GridView) receiver.findViewById(R.id.userGridView)).getAdapter().getCount());
        assertTrue(receiver.findViewById(R.id.multiUserLayout).getVisibility() != View.VISIBLE);

        wifi.setScanResults(Arrays.asList(network("MShare_Ann", "02:00:00:00:00:01")));
        // 9 s of virtual time is just short of the rescan, so Ann, though now in the scan results,
        // is not joined yet.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertFalse("\"MShare_Ann\"".equals(wifiManager.getConnectionInfo().getSSID()));
        // The tenth second reaches the rescan, which finds Ann alone and joins her, as with a
        // single sender.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("\"MShare_Ann\"", wifiManager.getConnectionInfo().getSSID());
    }

    @Test
    public void aSenderWhoseNetworkCannotBeAddedIsTriedOnce() {
        wifi.setAddNetworkFailure(); // as newer systems answer apps
        wifi.setScanResults(Arrays.asList(network("MShare_Ann", "02:00:00:00:00:01")));
        start(WIFIReceiveActivity.class, null);
        ShadowLooper.idleMainLooper();
        // After the failed add, the device is still not on any sender network.
        assertFalse(wifiManager.getConnectionInfo().getSSID().contains("MShare"));
    }

    @Test
    public void backDuringATransferAsksAndOkClosesTheClientAndRestoresWifi() throws Exception {
        // Wi-Fi starts off, so the test can check that the receiver turns it on and that it is
        // turned off again at the end.
        wifiManager.setWifiEnabled(false);
        wifi.setScanResults(Arrays.asList(network("MShare_Bob", "02:00:00:00:00:01")));
        // The test plays the sender on port 12301; finally closes it so later tests can bind the
        // port.
        ServerSocket sender = new ServerSocket(12301);
        try {
            // accept() gives up after 20 s, so a receiver that never connects fails the test
            // instead of hanging it.
            sender.setSoTimeout(20000);
            WIFIReceiveActivity receiver = start(WIFIReceiveActivity.class, null);
            ShadowLooper.idleMainLooper();
            assertTrue(wifiManager.isWifiEnabled());
            // Gateway 0 means no address has come from DHCP yet, so the receiver must wait; the
            // second call, 300 ms later, gives 127.0.0.1.
            connectedTo("MShare_Bob", 0); // DHCP gives the address a moment after the join
            Thread.sleep(300);
            connectedTo("MShare_Bob");
            Socket client = sender.accept();
            client.setSoTimeout(10000);
            DataInputStream in = new DataInputStream(client.getInputStream());
            // readInt reads a 4-byte big-endian length, then readFully takes that many bytes of
            // the hello.
            in.readFully(new byte[in.readInt()]); // the receiver's hello
            // Home and back, and the system tells of the network again: the link stays.
            controllers.get(0).pause().resume();
            connectedTo("MShare_Bob");
            // A one-second read timeout is the proof that the link is open: any return, whether a
            // byte or -1 for a closed stream, reaches fail.
            client.setSoTimeout(1000);
            try {
                in.read();
                fail("the receiver closed its link to the sender");
            } catch (SocketTimeoutException alive) {
            }

            receiver.onBackPressed();
            // Back must show a confirm dialog and leave the screen open until OK is pressed.
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertNotNull(dialog);
            assertTrue(dialog.isShowing());
            assertFalse(receiver.isFinishing());
            dialog.findViewById(R.id.positiveButton).performClick();

            assertTrue(receiver.isFinishing());
            // -1 means the receiver closed its socket.
            assertEquals(-1, in.read());
            // Wi-Fi is put back to the off state it had before the screen started.
            assertFalse(wifiManager.isWifiEnabled());
        } finally {
            sender.close();
        }
    }

    @Test
    public void reusedRowsShowOnlyTheirOwnIconAndMarks() throws Exception {
        // An APK (version), a folder (no size) and a broken song (error mark) on top, a txt last.
        ArrayList<FileInfo> got = new ArrayList<FileInfo>();
        // 30 rows make the list scroll, so row views are reused for other positions. Index 0 is an
        // APK, 1 a folder of size 0, 2 a song with 50 of 100 bytes, 29 note.txt, and the rest are
        // finished songs.
        for (int i = 0; i < 30; i++) {
            FileInfo info = new FileInfo();
            info.fileName = i == 0 ? "b.apk" : i == 1 ? "docs" : i == 29 ? "note.txt" : i + ".mp3";
            info.filePath = "/sdcard/" + info.fileName;
            info.fileType = i == 1 ? FileCategory.FileDir : Utils.getFileTypeFromExt(Utils.getExtension(info.fileName));
            info.fileSize = i == 1 ? 0 : 100;
            // A progress equal to the size marks a row as fully received; only index 2 falls
            // short.
            info.setFileProgressLength(i == 2 ? 50 : info.fileSize);
            got.add(info);
        }
        // The list goes to the complete screen through its "files" extra.
        Activity complete = start(ReceiCompleteActivity.class, new Intent().putExtra("files", got));
        ListView list = (ListView) complete.findViewById(R.id.fileListView);
        // Scrolls in 40-pixel steps, at most 100 of them, until the last row is on screen, so rows
        // built for the top items are reused further down.
        for (int i = 0; i < 100 && list.getLastVisiblePosition() < got.size() - 1; i++) {
            list.scrollListBy(40);
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // No visible row, reused or not, may keep the error mark, version text or hidden
            // length of the APK, folder or broken-song rows.
            assertEquals(View.GONE, row.findViewById(R.id.transferError).getVisibility());
            assertEquals(View.GONE, row.findViewById(R.id.apkVersion).getVisibility());
            assertEquals(View.VISIBLE, row.findViewById(R.id.transferLength).getVisibility());
        }
        // The broken song, bound into a row that showed a finished file, offers no button.
        assertEquals(View.GONE, list.getAdapter().getView(2, list.getChildAt(0), list)
                .findViewById(R.id.btnOpen).getVisibility());
        // A folder not made yet (a folder's length, nothing received), bound into that row, offers Open.
        ((FileInfo) list.getAdapter().getItem(1)).fileSize = 4096;
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, list.getChildAt(0), list)
                .findViewById(R.id.btnOpen).getVisibility());
        // The last child row holds item 29 and must show the doc icon, not one left over from an
        // earlier row.
        View shown = list.getChildAt(list.getChildCount() - 1);
        assertEquals("note.txt", ((TextView) shown.findViewById(R.id.fileTitleTextView)).getText().toString());
        assertEquals(R.drawable.cshare_file_ic_doc,
                shadowOf(((android.widget.ImageView) shown.findViewById(R.id.fileImageView)).getDrawable()).getCreatedFromResId());

        // An app sent as a plain file and installed already: Open starts it.
        FileInfo app = (FileInfo) list.getAdapter().getItem(3);
        app.fileType = FileCategory.Other;
        app.mime = "application/vnd.android.package-archive";
        // Giving the entry this app's own package name makes it count as installed, so the button
        // reads Open and starts that package's StartActivity.
        app.applicationName = complete.getPackageName();
        Button open = (Button) list.getAdapter().getView(3, null, list).findViewById(R.id.btnOpen);
        assertEquals("Open", open.getText().toString());
        open.performClick();
        started(StartActivity.class, null, 2000);

        // Going into a folder shows its txt in the row the folder (no size) had.
        File folder = write(new File(Environment.getExternalStorageDirectory(), "box/sub/in.txt"), 10).getParentFile();
        FileBrowseActivity browser = start(FileBrowseActivity.class,
                new Intent().putExtra("title", "box").putExtra("path", folder.getParent()));
        ListView files = (ListView) browser.findViewById(R.id.fileListView);
        // Item 0 is sub; tapping it lists in.txt, which is then bound into the row the folder had
        // used.
        files.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        shown = files.getChildAt(0);
        // The reused row must show the file's fields and its doc icon, not the folder's.
        assertEquals(View.VISIBLE, shown.findViewById(R.id.fileNumTextView).getVisibility());
        assertEquals(R.drawable.cshare_file_ic_doc,
                shadowOf(((android.widget.ImageView) shown.findViewById(R.id.fileImageView)).getDrawable()).getCreatedFromResId());
    }
}
