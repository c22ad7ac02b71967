package com.selrorel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selrorel.db.ShareFileHistroyObj;
import com.selrorel.fragment.adapter.FileCategory;
import com.selrorel.netty.CUserClient;
import com.selrorel.netty.ServerChannelGroup;
import com.selrorel.obj.FileInfo;
import com.selrorel.obj.MsgUserInfo;
import com.selrorel.server.FileReceiveClient;
import com.selrorel.server.ShareList;
import com.selrorel.sharing.R;
import com.selrorel.tools.Constant;
import com.selrorel.tools.Utils;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SendTest {
    /**
     * Stays null in a test that builds no screen; tearDown checks before closing.
     */
    private ActivityController<? extends Activity> controller;
    private CUserClient client;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // The bus outlives each test's main looper: a main-thread event left queued by an earlier
        // test would hold back every later one, so each test starts with a new bus.
        java.lang.reflect.Field bus = EventBus.class.getDeclaredField("defaultInstance");
        // Setting the static default instance to null makes the next EventBus.getDefault() build a
        // new bus.
        bus.setAccessible(true);
        bus.set(null, null);
        ShareList.clearFiles();
        // Closes any server group an earlier test left open, so port 12301 can be bound again.
        ServerChannelGroup.close();
        // nanoTime gives every test its own folder, so files from earlier runs are never reused.
        dir = new File(System.getProperty("java.io.tmpdir"), "send-" + System.nanoTime());
        dir.mkdirs();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        if (client != null) client.close();
        FileReceiveClient.closeAllClient();
        ShareList.clearFiles();
    }

    /**
     * Full run from the ShareList: two files and a folder are sent, the complete screen is
     * checked, and the history, the more-list and the final confirm are exercised.
     */
    @Test
    public void progressScreenSendsShareListAndCompletes() throws Exception {
        byte[] big = bytes(150000);
        byte[] small = "small".getBytes("UTF-8");
        byte[] inner = bytes(4000);
        ShareList.addShareInfo(info(file(dir, "sd-big.bin", big), FileCategory.Other));
        ShareList.addShareInfo(info(file(dir, "sd-small.txt", small), FileCategory.Doc));
        File folder = new File(dir, "sd-folder");
        folder.mkdirs();
        file(folder, "inner.bin", inner);
        FileInfo folderInfo = info(folder, FileCategory.FileDir);
        // The folder gets both the FileDir type and the IsDir flag.
        folderInfo.IsDir = true;
        ShareList.addShareInfo(folderInfo);
        // Earlier copies are deleted so that waitForFile cannot pass on a stale file.
        deleteReceived("sd-big.bin", "sd-small.txt", "sd-folder/inner.bin");

        ActivityController<WIFISendProgressActivity> c = Robolectric.buildActivity(WIFISendProgressActivity.class).setup();
        controller = c;
        WIFISendProgressActivity activity = c.get();
        activity.onBackPressed(); // and Cancel: the send goes on with the whole list
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
        receive("Bob");

        Intent complete = waitForStart(activity);
        assertEquals(SendCompleteActivity.class.getName(), complete.getComponent().getClassName());
        // The count is 3 files: big, small and the folder's inner.bin; the folder itself is not
        // counted.
        assertEquals("3", complete.getStringExtra("send_file"));
        // 150000 + 5 + 4000 = 154005 bytes, split by caculateStorage into number and unit.
        String[] size = Utils.caculateStorage(big.length + small.length + inner.length);
        assertEquals(size[0], complete.getStringExtra("send_size"));
        assertEquals(size[1], complete.getStringExtra("send_unit"));
        TextView name = (TextView) activity.findViewById(R.id.more_head_layout).findViewById(R.id.head_text);
        assertEquals("Bob", name.getText().toString());

        waitForFile("sd-big.bin", big);
        waitForFile("sd-small.txt", small);
        waitForFile("sd-folder/inner.bin", inner);

        Activity done = Robolectric.buildActivity(SendCompleteActivity.class, complete).setup().get();
        assertEquals("3", ((TextView) done.findViewById(R.id.file_num)).getText().toString());
        assertEquals(size[0], ((TextView) done.findViewById(R.id.file_size)).getText().toString());
        done.onBackPressed();

        // Closing the receiver lets the history rows be written and the receiver's head leave the
        // screen.
        client.close();
        long end = System.currentTimeMillis() + 10000;
        while (sharedRows() < 3 && System.currentTimeMillis() < end) Thread.sleep(50);
        assertEquals(3, sharedRows()); // the two files and the folder
        // Uses the same deadline and waits until no receiver head is left.
        idleUntil(end, activity, 0);

        View more = activity.findViewById(R.id.rightTextView);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        TextView title = (TextView) activity.findViewById(R.id.titleTextView);
        assertEquals(activity.getString(R.string.more_text), title.getText().toString());
        assertEquals(3, ((ListView) activity.findViewById(R.id.fileListView)).getAdapter().getCount());
        activity.onBackPressed();
        // Back from the more-list brings back the send title and the send view.
        assertEquals(activity.getString(R.string.cshare_Send), title.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sendViewLayout).getVisibility());

        activity.onBackPressed();
        // The first back only asks; the list stays at 3 until OK is pressed, which empties it and
        // finishes the screen.
        assertEquals(3, ShareList.getShareCount());
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        assertTrue(ShareList.getShareInfos().isEmpty());
        assertTrue(activity.isFinishing());
        // Binding the port again throws if the send screen has not released it.
        new ServerSocket(12301).close();
    }

    @Test
    public void shareIntentServesBothUris() throws Exception {
        byte[] one = bytes(20000);
        byte[] two = "two".getBytes("UTF-8");
        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(Uri.fromFile(file(dir, "si-one.bin", one)));
        uris.add(Uri.fromFile(file(dir, "si-two.txt", two)));
        deleteReceived("si-one.bin", "si-two.txt");
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        ActivityController<WIFISendIntentActivity> c = Robolectric.buildActivity(WIFISendIntentActivity.class, intent).setup();
        controller = c;
        // Both URIs become share entries when the screen starts.
        assertEquals(2, ShareList.getShareCount());
        receive("Ann");

        assertEquals("2", waitForStart(c.get()).getStringExtra("send_file"));
        waitForFile("si-one.bin", one);
        waitForFile("si-two.txt", two);
    }

    @Test
    public void shareIntentOfAMissingFileFinishes() {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("*/*")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(dir, "missing.txt")));
        ActivityController<WIFISendIntentActivity> c = Robolectric.buildActivity(WIFISendIntentActivity.class, intent).setup();
        controller = c;
        // A share of a file that does not exist ends the screen at once.
        assertTrue(c.get().isFinishing());
    }

    private void receive(String name) {
        MsgUserInfo user = new MsgUserInfo();
        user.userName = name;
        // Connects over loopback to the port the send screen serves; the name is what the sender
        // shows in its head.
        client = new CUserClient(user, "127.0.0.1");
        client.connect(12301);
    }

    private static Intent waitForStart(Activity activity) throws Exception {
        // Up to 15 s: each round runs the main looper, checks this activity's started intents,
        // then sleeps 50 ms for the transfer threads.
        long end = System.currentTimeMillis() + 15000;
        Intent next = null;
        while (next == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
            Thread.sleep(50);
        }
        assertNotNull("no send-complete screen", next);
        return next;
    }

    /** Runs the main looper until the screen shows the given number of receivers. */
    private static void idleUntil(long end, Activity activity, int receivers) throws Exception {
        // Receivers are counted as the children of the head layout; 0 means every receiver has
        // left.
        android.view.ViewGroup heads = (android.view.ViewGroup) activity.findViewById(R.id.more_head_layout);
        while (heads.getChildCount() != receivers && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(receivers, heads.getChildCount());
    }

    private static void waitForFile(String path, byte[] expected) throws Exception {
        File file = new File(Constant.APPFOLDER, path);
        long end = System.currentTimeMillis() + 10000;
        while (file.length() < expected.length && System.currentTimeMillis() < end) Thread.sleep(50);
        RandomAccessFile in = new RandomAccessFile(file, "r");
        byte[] data = new byte[(int) in.length()];
        in.readFully(data);
        in.close();
        assertArrayEquals(path, expected, data);
    }

    private static int sharedRows() {
        int count = 0;
        for (ShareFileHistroyObj row : MShareApplication.db.findAll(ShareFileHistroyObj.class)) {
            // Counts only rows of type 1 named with "sd-", the prefix used in
            // progressScreenSendsShareListAndCompletes, so rows left by the share-intent test are
            // not counted.
            if (row.getType() == 1 && row.getName().startsWith("sd-")) count++;
        }
        return count;
    }

    private static void deleteReceived(String... paths) {
        for (String path : paths) new File(Constant.APPFOLDER, path).delete();
    }

    private static byte[] bytes(int length) {
        byte[] data = new byte[length];
        // Seeding with the length gives the same bytes on every run for a given size.
        new Random(length).nextBytes(data);
        return data;
    }

    private static FileInfo info(File file, FileCategory type) {
        FileInfo info = new FileInfo();
        info.filePath = file.getAbsolutePath();
        info.fileName = file.getName();
        // For a folder this is the length java.io.File reports for the folder entry itself, not
        // the sum of its contents.
        info.fileSize = file.length();
        info.fileType = type;
        return info;
    }

    private static File file(File dir, String name, byte[] data) throws Exception {
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }
}
