/*
 * Tests the phone clone flow. The old phone reads contacts, SMS and pictures from content
 * providers, writes them to files under CLONE_BASE_PATH and puts them on ShareList before it opens
 * the send screen. The new phone imports received files back into the providers and joins a
 * hotspot it finds by scan. setUp registers a TableProvider for each authority, so the app's reads
 * and writes land in in-memory row lists that the test fills and inspects. Other tests cover the
 * category grid, a recreate while contacts are still being read, a failed network add and a
 * gateway that arrives late.
 */
package com.selrorel.clone;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.selrorel.ReceiCompleteActivity;
import com.selrorel.WIFISendProgressActivity;
import com.selrorel.obj.FileInfo;
import com.selrorel.server.ShareList;
import com.selrorel.sharing.R;
import com.selrorel.tools.Constant;
import com.selrorel.tools.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowScanResult;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CloneTest {

    /** Stands in for the system's contacts, SMS and media providers: rows kept per URI path. */
    public static class TableProvider extends ContentProvider {
        /**
         * Keyed by URI path alone, so a query and an insert on the same path share one list, while
         * different paths are separate tables.
         */
        final Map<String, List<ContentValues>> tables = new HashMap<String, List<ContentValues>>();

        /**
         * Returns the live list for the path and creates an empty one on first use, so a query
         * before any insert gives no rows rather than null.
         */
        List<ContentValues> rows(Uri uri) {
            if (!tables.containsKey(uri.getPath())) tables.put(uri.getPath(), new ArrayList<ContentValues>());
            return tables.get(uri.getPath());
        }

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            List<ContentValues> rows = rows(uri);
            // With no projection the columns come from the first row's keys, and with no rows the
            // cursor has no columns. A column missing from a row comes out as null.
            String[] columns = projection != null ? projection
                    : rows.isEmpty() ? new String[0] : rows.get(0).keySet().toArray(new String[0]);
            MatrixCursor cursor = new MatrixCursor(columns);
            for (ContentValues row : rows) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows(uri).add(values);
            // The id returned is the row count after the add, so the first insert on a path gets
            // id 1.
            return ContentUris.withAppendedId(uri, rows(uri).size());
        }

        /**
         * These calls change nothing; the tests check only rows that were queried or inserted.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Contacts that are read only once the test lets them through; it keeps the reading thread. */
    public static class SlowContacts extends TableProvider {
        /**
         * Static, so the test can reach the state of the provider Robolectric creates. One
         * countDown releases every waiting query, and after that later queries no longer wait.
         */
        static final CountDownLatch gate = new CountDownLatch(1);
        /**
         * volatile so the test thread sees the value written by the app's reading thread.
         */
        static volatile Thread reader;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            reader = Thread.currentThread();
            try {
                // Waits at most 10 seconds; a timeout or an interrupt simply goes on to the real
                // query.
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            return super.query(uri, projection, selection, args, order);
        }
    }

    private TableProvider contacts;
    private TableProvider sms;
    private TableProvider media;

    @Before
    public void setUp() {
        ShareList.clearFiles();
        // One provider per authority the app uses; each is kept so the test can add rows and read
        // them back.
        contacts = Robolectric.setupContentProvider(TableProvider.class, "com.android.contacts");
        sms = Robolectric.setupContentProvider(TableProvider.class, "sms");
        media = Robolectric.setupContentProvider(TableProvider.class, "media");
        // Robolectric's player knows no media: the radar sound is taken as playable
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @Test
    public void oldPhoneWritesContactsAndSmsAndSharesThemWithThePictures() throws Exception {
        // Data rows are inserted mixed across contacts and kinds. The export must group them by
        // contact id and keep contact 1's two numbers in insertion order.
        contactRow(1, "Ann", Phone.CONTENT_ITEM_TYPE, "111");
        contactRow(2, "Bob", StructuredName.CONTENT_ITEM_TYPE, "Bob");
        contactRow(1, "Ann", Email.CONTENT_ITEM_TYPE, "ann@example.org");
        contactRow(2, "Bob", Phone.CONTENT_ITEM_TYPE, "333");
        contactRow(1, "Ann", Phone.CONTENT_ITEM_TYPE, "222");
        // One body holds a tilde and a newline, and another is null, to test how the ~ field
        // separator is kept out of bodies.
        smsRow("555", "hi~there\nyou", 1000L, 1);
        smsRow("555", "fine", 2000L, 2);
        smsRow("666", null, 3000L, 1);
        ContentValues picture = new ContentValues();
        picture.put(MediaStore.Images.Media.DATA, "/sdcard/DCIM/a.jpg");
        picture.put(MediaStore.Images.Media.DISPLAY_NAME, "a.jpg");
        picture.put(MediaStore.Images.Media.SIZE, 5);
        // One picture row; its DATA path is what must appear on ShareList.
        media.insert(MediaStore.Images.Media.getContentUri("external"), picture);

        Activity activity = openOldPhone();
        RecyclerView items = (RecyclerView) activity.findViewById(R.id.content_rv);
        // Ticks the first three grid entries; the checks below expect these to yield the contacts,
        // the SMS and the picture.
        for (int position : new int[] { 0, 1, 2 }) {
            items.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.main_ll).performClick();
        }
        activity.findViewById(R.id.next_btn).performClick();

        // The export runs on another thread, so waitForStart polls until the send screen is
        // started.
        assertEquals(WIFISendProgressActivity.class.getName(), waitForStart(activity).getComponent().getClassName());
        // Each contact line holds the name, then the email (null when absent) followed by a space,
        // then each number. Contacts come in id order.
        assertEquals(Arrays.asList("name=Ann,email=ann@example.org ,number=111,number=222",
                "name=Bob,email=null ,number=333"), lines(Constant.CLONE_BASE_PATH + "contact.txt"));
        // SMS lines are address~body~date~type. The ~ is dropped from a body, a newline becomes a
        // space, and a null body becomes empty.
        assertEquals(Arrays.asList("555~hithere you~1000~1", "555~fine~2000~2", "666~~3000~1"),
                lines(Constant.CLONE_BASE_PATH + "sms.txt"));
        // Compared as a set, so the order of ShareList does not matter.
        Set<String> shared = new HashSet<String>();
        for (FileInfo info : ShareList.getShareInfos()) shared.add(info.filePath);
        assertEquals(new HashSet<String>(Arrays.asList(Constant.CLONE_BASE_PATH + "contact.txt",
                Constant.CLONE_BASE_PATH + "sms.txt", "/sdcard/DCIM/a.jpg")), shared);
    }

    @Test
    public void nextWithNothingTickedOpensTheSendScreenWithAnEmptyList() throws Exception {
        // Next is pressed with nothing ticked: the send screen must still open, with an empty
        // list.
        Activity activity = openOldPhone();
        activity.findViewById(R.id.next_btn).performClick();

        assertEquals(WIFISendProgressActivity.class.getName(), waitForStart(activity).getComponent().getClassName());
        assertEquals(0, ShareList.getShareInfos().size());
    }

    @Test
    public void newPhoneImportsTheReceivedContactsAndSms() throws Exception {
        // The received files are written from the beans' string forms, one per line.
        ContactBean ann = new ContactBean();
        ann.name = "Ann";
        ann.email = "ann@example.org";
        ann.numbers.addAll(Arrays.asList("111", "222"));
        ContactBean bob = new ContactBean();
        bob.name = "Bob";
        bob.numbers.add("333");
        SmsBean first = sms("555", "hi there", 1000L, 1);
        SmsBean second = sms("555", "fine", 2000L, 2);
        SmsBean third = sms("666", "", 3000L, 1);
        // received writes into APPFOLDER, so the folder must exist first.
        new File(Constant.APPFOLDER).mkdirs();
        File contactFile = received("contact.txt", ann + "\n" + bob + "\n");
        File smsFile = received("sms.txt", first + "\n" + second + "\n" + third + "\n");

        NewPhoneActivity activity = Robolectric.buildActivity(NewPhoneActivity.class).setup().get();
        List<FileInfo> files = new ArrayList<FileInfo>();
        for (File file : new File[] { contactFile, smsFile }) {
            FileInfo info = new FileInfo();
            // The path is the sender's, while the file itself is under APPFOLDER. Progress equal
            // to size marks each file as fully received.
            info.filePath = "/old/phone/clone/" + file.getName();
            info.fileName = file.getName();
            info.fileSize = file.length();
            info.fileProgressLength = file.length();
            files.add(info);
        }
        // What the receiving client reports once the sender's file list has arrived and both
        // files are fully received.
        activity.newPhoneFragment.onReceiveFiles(files);

        assertEquals(ReceiCompleteActivity.class.getName(), waitForStart(activity).getComponent().getClassName());
        List<String> names = new ArrayList<String>();
        List<String> numbers = new ArrayList<String>();
        List<String> emails = new ArrayList<String>();
        // Imported data rows are sorted by mime type into names, numbers and emails, each list in
        // insertion order.
        for (ContentValues row : contacts.rows(Data.CONTENT_URI)) {
            String mimeType = row.getAsString(Data.MIMETYPE);
            if (mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)) names.add(row.getAsString(StructuredName.DISPLAY_NAME));
            if (mimeType.equals(Phone.CONTENT_ITEM_TYPE)) numbers.add(row.getAsString(Phone.NUMBER));
            if (mimeType.equals(Email.CONTENT_ITEM_TYPE)) emails.add(row.getAsString(Email.ADDRESS));
        }
        assertEquals(Arrays.asList("Ann", "Bob"), names);
        assertEquals(Arrays.asList("111", "222", "333"), numbers);
        assertEquals(Arrays.asList("ann@example.org"), emails);
        // One raw contact row for each imported contact.
        assertEquals(2, contacts.rows(Uri.parse("content://com.android.contacts/raw_contacts")).size());
        List<String> messages = new ArrayList<String>();
        for (ContentValues row : sms.rows(Uri.parse("content://sms"))) {
            messages.add(row.getAsString("address") + "|" + row.getAsString("body") + "|"
                    + row.getAsLong("date") + "|" + row.getAsInteger("type"));
        }
        // An empty body is stored as an empty string, so it prints as nothing rather than null.
        assertEquals(Arrays.asList("555|hi there|1000|1", "555|fine|2000|2", "666||3000|1"), messages);
    }

    @Test
    public void aTickedCategoryKeepsItsMarkWhenReboundAndARecreatedGridListsEachCategoryOnce() {
        FragmentActivity activity = (FragmentActivity) openOldPhone();
        RecyclerView items = (RecyclerView) activity.findViewById(R.id.content_rv);
        // After a tick and a full rebind the first entry's icon must still show the ok drawable,
        // so the mark is kept outside the view. The 100 ms idle lets the list lay out again.
        items.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.main_ll).performClick();
        items.getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        ImageView icon = (ImageView) items.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.icon_iv);
        assertEquals(R.drawable.ok, shadowOf(icon.getBackground()).getCreatedFromResId());

        Fragment categories = activity.getSupportFragmentManager().findFragmentById(R.id.content_fl);
        // Detaching and attaching rebuilds the fragment's view. The new grid must hold 6 entries,
        // not the categories added a second time.
        activity.getSupportFragmentManager().beginTransaction().detach(categories).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(categories).commitNow();
        assertEquals(6, ((RecyclerView) activity.findViewById(R.id.content_rv)).getAdapter().getItemCount());
    }

    @Test
    public void turningTheOldPhoneWhileItsDataIsPreparedDoesNotCrash() throws Exception {
        // Replaces the contacts provider with one whose queries block until the gate opens.
        Robolectric.setupContentProvider(SlowContacts.class, "com.android.contacts");
        final List<Throwable> crashes = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions on any thread are collected instead of being lost; the previous
        // handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            ActivityController<CloneActivity> controller = Robolectric.buildActivity(CloneActivity.class).setup();
            controller.get().findViewById(R.id.old_phone_btn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView items = (RecyclerView) controller.get().findViewById(R.id.content_rv);
            // Ticks entries 0, 1 and 5; pressing next then starts reading contacts on another
            // thread.
            for (int position : new int[] { 0, 1, 5 }) {
                items.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.main_ll).performClick();
            }
            controller.get().findViewById(R.id.next_btn).performClick();
            // Waits up to 5 seconds for that thread to enter the blocked query.
            for (int i = 0; i < 100 && SlowContacts.reader == null; i++) Thread.sleep(50);
            // The activity is recreated while the read is blocked, and only then is the read
            // released. Its finishing work must not throw against the replaced activity.
            controller.recreate();
            SlowContacts.gate.countDown();
            // Waits for the reader to finish, so any crash is recorded before the check.
            SlowContacts.reader.join(10000);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(new ArrayList<Throwable>(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void newPhoneSurvivesAHotspotItCannotAdd() {
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // addNetwork fails, so joining the scanned hotspot can't succeed; no network may be
        // enabled and nothing may crash.
        shadowOf(wifiManager).setAddNetworkFailure();
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("MShare_Ann", "02:00:00:00:00:01", "[ESS]", -40, 2412)));
        Robolectric.buildActivity(NewPhoneActivity.class).setup();
        // Ten seconds of looper time cover the scan and the join attempts.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        assertNull(shadowOf(wifiManager).getLastEnabledNetwork());
    }

    @Test
    public void newPhoneJoinsTheFoundHotspotAndWaitsForItsGateway() throws Exception {
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("MShare_Ann", "02:00:00:00:00:01", "[ESS]", -40, 2412)));
        // Listens where the new phone must connect once it has a gateway. The 20 second accept
        // timeout fails the test if that never happens.
        ServerSocket sender = new ServerSocket(12301);
        try {
            sender.setSoTimeout(20000);
            NewPhoneActivity activity = Robolectric.buildActivity(NewPhoneActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
            // The SSID comes back wrapped in quotes, as WifiManager reports it.
            assertEquals("\"MShare_Ann\"", wifiManager.getConnectionInfo().getSSID());
            // Joined, but the hotspot (127.0.0.1 here) gives its address a moment later.
            shadowOf(wifiManager).setDhcpInfo(new DhcpInfo());
            // Reports the connection while DHCP still has no gateway; the fragment must keep
            // waiting instead of giving up.
            activity.newPhoneFragment.onNetworkStateChanged(true);
            shadowOf(Looper.getMainLooper()).idle();
            // The gateway appears only after a real delay.
            Thread.sleep(300);
            DhcpInfo dhcp = new DhcpInfo();
            // accept returns only once the new phone connects to this gateway on port 12301.
            dhcp.gateway = 0x0100007f;
            shadowOf(wifiManager).setDhcpInfo(dhcp);
            sender.accept().close();
        } finally {
            sender.close();
        }
    }

    /**
     * Opens the clone screen, picks old phone and runs the looper, so the category grid is laid
     * out and its view holders exist.
     */
    private Activity openOldPhone() {
        Activity activity = Robolectric.buildActivity(CloneActivity.class).setup().get();
        activity.findViewById(R.id.old_phone_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Polls up to 100 rounds, each moving the looper clock on 100 ms and sleeping 50 ms of real
     * time (about 5 seconds in all). It returns the first started intent, or fails.
     */
    private static Intent waitForStart(Activity activity) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) return intent;
            Thread.sleep(50);
        }
        fail("no activity started");
        return null;
    }

    /**
     * Each call adds one data row with its value in DATA1, the column shared by phone, email and
     * name data.
     */
    private void contactRow(long contactId, String name, String mimeType, String value) {
        ContentValues row = new ContentValues();
        row.put(Data.CONTACT_ID, contactId);
        row.put(Data.DISPLAY_NAME, name);
        row.put(Data.MIMETYPE, mimeType);
        row.put(Data.DATA1, value);
        contacts.insert(Data.CONTENT_URI, row);
    }

    private void smsRow(String address, String body, long date, int type) {
        ContentValues row = new ContentValues();
        row.put("address", address);
        row.put("body", body);
        row.put("date", date);
        row.put("type", type);
        sms.insert(Uri.parse("content://sms"), row);
    }

    /**
     * Bean field names differ from the columns: the body goes in data and the date in dateTime.
     */
    private static SmsBean sms(String address, String body, long date, int type) {
        SmsBean bean = new SmsBean();
        bean.address = address;
        bean.data = body;
        bean.dateTime = date;
        bean.type = type;
        return bean;
    }

    /**
     * Deletes the file first, so content from an earlier run is replaced.
     */
    private static File received(String name, String content) {
        File file = new File(Constant.APPFOLDER, name);
        file.delete();
        Utils.writeFile(content, file);
        return file;
    }

    private static List<String> lines(String path) {
        // split drops trailing empty strings, so a final newline adds no empty line. The bytes are
        // decoded with the platform default charset.
        return Arrays.asList(new String(Utils.readBytesFromLocal(path)).split("\n"));
    }
}
