/*
 * End-to-end transfer tests run a real CUserServer and CUserClient over localhost port 12301,
 * using real folders and the app database. connect() starts a client and waits for the server's
 * EventBus message carrying the accepted Channel. The test then sends a MsgFileHead on that
 * channel and polls the history table until the expected rows appear. ShareList,
 * ServerChannelGroup and the EventBus are static, so setUp clears them and tearDown closes every
 * client and server, which frees the fixed port for the next test.
 */
package com.selrorel.netty;

import android.os.Message;

import com.selrorel.MShareApplication;
import com.selrorel.db.ShareFileHistroyObj;
import com.selrorel.db.ShareFileUploadObj;
import com.selrorel.fragment.adapter.FileCategory;
import com.selrorel.obj.FileInfo;
import com.selrorel.obj.MsgFileHead;
import com.selrorel.obj.MsgUserInfo;
import com.selrorel.server.FileReceiveClient;
import com.selrorel.server.ShareList;
import com.selrorel.tools.Constant;

import org.jboss.netty.channel.Channel;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    /** Takes the server's EventBus messages on the netty thread. */
    public static class Hellos {
        /**
         * A blocking queue, because onEvent runs on a netty thread while the test thread waits in
         * poll.
         */
        final LinkedBlockingQueue<Message> hellos = new LinkedBlockingQueue<Message>();

        public void onEvent(Message msg) {
            // Only messages with what 11 are kept; connect() reads each one as a hello whose obj
            // is the server's channel.
            if (msg.what == 11) hellos.add(msg);
        }
    }

    private final Hellos events = new Hellos();
    /**
     * Every server and client started is kept here so that tearDown can close it, whether or not
     * the test passed.
     */
    private final List<CUserServer> servers = new ArrayList<CUserServer>();
    private final List<CUserClient> clients = new ArrayList<CUserClient>();
    private File dir;

    @Before
    public void setUp() {
        ShareList.clearFiles();
        ServerChannelGroup.close();
        dir = new File(System.getProperty("java.io.tmpdir"), "transfer-" + System.nanoTime());
        dir.mkdirs();
        // Registered before any server starts, so no hello is posted before the queue listens.
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(events);
        for (CUserClient client : clients) client.close();
        for (CUserServer server : servers) server.close();
        FileReceiveClient.closeAllClient();
        ShareList.clearFiles();
    }

    @Test
    public void headFilesArriveAndBothSidesKeepHistory() throws Exception {
        byte[] big = new byte[200000];
        // A fixed seed keeps the 200000 bytes the same on every run; "héllo" is six bytes in
        // UTF-8.
        new Random(3).nextBytes(big);
        byte[] small = "héllo".getBytes("UTF-8");
        FileInfo a = share(file("tr-big.bin", big));
        FileInfo b = share(file("tr-small.txt", small));

        Channel channel = connect(startServer(), "Tester");
        assertEquals("Tester", ((ClientAttacheObject) channel.getAttachment()).userInfo.userName);
        ServerChannelGroup.addChannel(channel);
        CUserServer.sendMessage(channel, head(a, b));

        File gotBig = new File(Constant.APPFOLDER, "tr-big.bin");
        File gotSmall = new File(Constant.APPFOLDER, "tr-small.txt");
        // Waits until two history rows of type 0 exist for these names, then compares the received
        // bytes with the sent ones.
        waitFor(rowsNamed(0, "tr-big.bin", "tr-small.txt"), 2);
        assertArrayEquals(big, read(gotBig));
        assertArrayEquals(small, read(gotSmall));
        // No type 1 rows exist yet; the next lines expect them only after the client is closed.
        assertEquals(0, (int) rowsNamed(1, "tr-big.bin", "tr-small.txt").call());

        clients.get(0).close();
        waitFor(rowsNamed(1, "tr-big.bin", "tr-small.txt"), 2);
        // each file sent is recorded for UploadIntentService
        assertEquals(2, MShareApplication.db.findAll(ShareFileUploadObj.class).size());
    }

    @Test
    public void fileNotInShareListIsRefused() throws Exception {
        FileInfo shared = share(file("tr-shared.txt", "shared".getBytes("UTF-8")));
        // Built like share() but never added to ShareList, so the server must not send it.
        FileInfo secret = info(file("tr-secret.txt", "secret".getBytes("UTF-8")));

        Channel channel = connect(startServer(), "Tester");
        ServerChannelGroup.addChannel(channel);
        CUserServer.sendMessage(channel, head(shared, secret));

        waitFor(rowsNamed(0, "tr-shared.txt", "tr-secret.txt"), 2);
        assertEquals(6, new File(Constant.APPFOLDER, "tr-shared.txt").length());
        // Both files still get a type 0 row. File.length() is 0 both for an empty file and for one
        // never written, so either outcome passes.
        assertEquals(0, new File(Constant.APPFOLDER, "tr-secret.txt").length());
    }

    @Test
    public void secondServerBindsAfterTheFirstIsClosed() throws Exception {
        CUserServer first = startServer();
        connect(first, "First");
        // Closing must release port 12301, because the second server binds the same fixed port.
        first.close();

        Channel channel = connect(startServer(), "Second");
        assertEquals("Second", ((ClientAttacheObject) channel.getAttachment()).userInfo.userName);
    }

    private CUserServer startServer() {
        CUserServer server = new CUserServer(12301);
        servers.add(server);
        server.run();
        return server;
    }

    private Channel connect(CUserServer server, String name) throws Exception {
        MsgUserInfo user = new MsgUserInfo();
        user.userName = name;
        user.headImage = "htc";
        CUserClient client = new CUserClient(user, "127.0.0.1");
        clients.add(client);
        client.connect(12301);
        // Waits up to ten seconds; a null poll fails with the client's name in the message.
        Message hello = events.hellos.poll(10, TimeUnit.SECONDS);
        assertNotNull("no hello from " + name, hello);
        return (Channel) hello.obj;
    }

    private MsgFileHead head(FileInfo... infos) {
        MsgFileHead head = new MsgFileHead();
        head.fileInfo = Arrays.asList(infos);
        return head;
    }

    private FileInfo share(File file) {
        FileInfo info = info(file);
        ShareList.addShareInfo(info);
        return info;
    }

    private FileInfo info(File file) {
        FileInfo info = new FileInfo();
        info.filePath = file.getAbsolutePath();
        info.fileName = file.getName();
        info.fileSize = file.length();
        info.fileType = FileCategory.Other;
        // Deletes any copy left in APPFOLDER by an earlier run, so the length and content checks
        // see only this transfer.
        new File(Constant.APPFOLDER, file.getName()).delete();
        return info;
    }

    private File file(String name, byte[] data) throws Exception {
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }

    private static byte[] read(File file) throws Exception {
        RandomAccessFile in = new RandomAccessFile(file, "r");
        byte[] data = new byte[(int) in.length()];
        in.readFully(data);
        in.close();
        return data;
    }

    /**
     * The returned Callable reads the table afresh on each call, so waitFor can poll it. It counts
     * rows of the given type whose name is one of names, and each duplicate row counts again.
     */
    private static java.util.concurrent.Callable<Integer> rowsNamed(final int type, final String... names) {
        return new java.util.concurrent.Callable<Integer>() {
            @Override
            public Integer call() {
                int count = 0;
                for (ShareFileHistroyObj row : MShareApplication.db.findAll(ShareFileHistroyObj.class)) {
                    if (row.getType() == type && Arrays.asList(names).contains(row.getName())) count++;
                }
                return count;
            }
        };
    }

    private static void waitFor(java.util.concurrent.Callable<Integer> count, int expected) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // Polls every 50 ms for up to 15000 ms. The loop stops once the count reaches the expected
        // value and then asserts equality, so too many rows fail too, for example 3 against 2.
        while (count.call() < expected && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(expected, (int) count.call());
    }
}
