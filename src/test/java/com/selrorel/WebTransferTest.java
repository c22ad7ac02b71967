/*
 * Tests the browser transfer screen. Files and a folder are put on ShareList the way the chooser
 * does it, WebTransferActivity is set up and serves them over HTTP on port 3999, and the test
 * fetches the index page and every link on it. It also checks that unshared files get 404 and that
 * closing the screen frees the port. A separate test checks that IOStreamUtils.readLine returns a
 * last line with no line ending and then null. setUp and tearDown clear the static ShareList so
 * tests don't see each other's files.
 */
package com.selrorel;

import android.widget.TextView;

import com.selrorel.fragment.adapter.FileCategory;
import com.selrorel.micro_server.IOStreamUtils;
import com.selrorel.obj.FileInfo;
import com.selrorel.server.ShareList;
import com.selrorel.sharing.R;
import com.selrorel.tools.FileUtil;
import com.selrorel.tools.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class WebTransferTest {
    /**
     * Every request goes to loopback on the port the screen is checked to serve and free.
     */
    private static final String BASE = "http://127.0.0.1:3999";

    /**
     * Built in setUp but not set up, so a test can add shares first. A test sets it to null once
     * it has destroyed the screen or uses no screen, and then tearDown skips it.
     */
    private ActivityController<WebTransferActivity> controller;
    private File dir;

    @Before
    public void setUp() {
        ShareList.clearFiles();
        // nanoTime gives each run its own directory, so files from earlier runs don't collide.
        dir = new File(System.getProperty("java.io.tmpdir"), "web-" + System.nanoTime());
        dir.mkdirs();
        controller = Robolectric.buildActivity(WebTransferActivity.class);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        ShareList.clearFiles();
    }

    @Test
    public void browserGetsThePageAndEachSharedFileAndTheServerStopsOnClose() throws Exception {
        byte[] notes = "notes & more".getBytes("UTF-8");
        // Random seeded with 7 gives the same 300000 bytes on every run, enough to need many 8 KB
        // reads and to test Content-Length on a large file.
        byte[] photo = new byte[300000];
        new Random(7).nextBytes(photo);
        share(file("my notes & ideas.txt", notes), FileCategory.Doc);
        share(file("photo.jpg", photo), FileCategory.Picture);
        // Written but never shared; the 404 checks below use it.
        file("secret.txt", notes);
        new File(dir, "album/in").mkdirs();
        byte[] deep = "deep in a ticked folder".getBytes("UTF-8");
        file("album/in/deep.bin", deep);
        // Sharing the folder must expose the file nested two levels inside it.
        share(new File(dir, "album"), FileCategory.FileDir);
        controller.setup();

        String address = "http://" + Utils.getLocalIpAddressV4() + ":3999";
        // The tip must give the device's IPv4 address with the port.
        assertTrue(((TextView) controller.get().findViewById(R.id.tv_tip_2)).getText().toString().contains(address));

        HttpURLConnection page = get("/");
        assertEquals(200, page.getResponseCode());
        String html = new String(read(page.getInputStream()), "UTF-8");
        // The & in the file name must be HTML-escaped on the page, and the nested file is listed
        // by its path from the shared folder down.
        assertTrue(html.contains("my notes &amp; ideas.txt") && html.contains("photo.jpg") && html.contains("album/in/deep.bin"));
        List<String> links = new ArrayList<String>();
        Matcher matcher = Pattern.compile("href=\"([^\"]*)\"").matcher(html);
        while (matcher.find()) links.add(matcher.group(1));
        // Exactly three links, one for each file whose bytes are checked below; the folder itself
        // gets none.
        assertEquals(3, links.size());
        for (String link : links) {
            HttpURLConnection download = get(link);
            // Picks the expected bytes from the link text: a photo link, then a deep link,
            // otherwise the notes file.
            byte[] expected = link.contains("photo") ? photo : link.contains("deep") ? deep : notes;
            assertEquals(200, download.getResponseCode());
            assertEquals(expected.length, download.getContentLength());
            assertArrayEquals(expected, read(download.getInputStream()));
        }

        // Both a download path and a bare path for the unshared file must answer 404 with an empty
        // body.
        for (String path : new String[] { "/download/secret.txt", "/secret.txt" }) {
            HttpURLConnection missing = get(path);
            assertEquals(404, missing.getResponseCode());
            assertEquals(0, missing.getContentLength());
        }

        // Closing the screen must stop the server; the null keeps tearDown from closing it a
        // second time.
        controller.pause().stop().destroy();
        controller = null;
        try {
            new Socket("127.0.0.1", 3999).close();
            fail("the port is still open");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void aLineCutByTheEndOfTheStreamIsReadAsItIsThenNull() throws Exception {
        controller = null; // no screen
        // The last line has no CRLF: readLine keeps the terminator on a full line, returns the cut
        // line as it is, and gives null at the end of the stream.
        InputStream in = new ByteArrayInputStream("GET / HTTP/1.0\r\nHost: phone".getBytes("UTF-8"));
        assertEquals("GET / HTTP/1.0\r\n", IOStreamUtils.readLine(in));
        assertEquals("Host: phone", IOStreamUtils.readLine(in));
        assertNull(IOStreamUtils.readLine(in));
    }

    /**
     * The name may hold a subpath, whose folders must already exist.
     */
    private File file(String name, byte[] content) throws IOException {
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
        return file;
    }

    /** A ticked file or folder, built as the chooser builds it. */
    private static void share(File file, FileCategory category) {
        // The category is set by hand after FileUtil builds the info, replacing whatever value it
        // gave.
        FileInfo info = FileUtil.getFileInfo(file);
        info.fileType = category;
        ShareList.addShareInfo(info);
    }

    /**
     * Only builds the connection; the request is sent on the first call such as getResponseCode.
     * The 5 second timeouts keep a stalled server from hanging the test.
     */
    private static HttpURLConnection get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        return connection;
    }

    /**
     * Reads to the end of the stream in 8 KB chunks, then closes it.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
        in.close();
        return out.toByteArray();
    }
}
