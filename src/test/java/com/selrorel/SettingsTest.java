/*
 * Robolectric tests for the settings screens: where each settings row leads, saving the user name,
 * sending feedback over HTTP, the About screen, and the invite flows that hand out the app's own
 * package over a local port or Bluetooth. Screens open through start, which also runs the main
 * looper so work posted during creation is done before any view is checked. Feedback tests start a
 * FormServer, call proxyHere and then read the posts it recorded. tearDown stops that server and
 * clears the proxy properties. Some results arrive from other threads, so waitForToast polls for
 * them.
 */
package com.selrorel;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selrorel.sharing.R;
import com.selrorel.tools.Constant;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import example.server.FormServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Set only by the feedback tests and null in all others, which is why tearDown checks it
     * before stopping.
     */
    private FormServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        // These are JVM-wide system properties, so clearing them keeps a proxy set in one test
        // from applying to HTTP calls in later tests.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * setup creates, starts and resumes the activity, then idling the main looper runs anything it
     * posted, so views are in their settled state on return.
     */
    private static <T extends Activity> T start(Class<T> clazz) {
        T activity = Robolectric.buildActivity(clazz).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Pops the next intent the activity started and returns its target class; with no started
     * activity or no component this throws NullPointerException.
     */
    private static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Assumes the view with this id is a TextView (EditText included); any other view type throws
     * ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Polls up to 500 times at 20 ms, about 10 seconds, idling the main looper each round so
     * toasts posted from worker threads get shown. It returns quietly on timeout and leaves the
     * next assertion to fail. Callers reset ShadowToast first, or an older toast would end the
     * wait at once.
     */
    private static void waitForToast() throws InterruptedException {
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void eachSettingsRowOpensItsScreen() {
        SettingActivity activity = start(SettingActivity.class);
        // rows and screens are parallel arrays: a click on rows[i] must start screens[i], and each
        // click is checked right away so the popped intent belongs to that row.
        int[] rows = {R.id.textView1, R.id.textView2, R.id.textView4, R.id.textView6};
        Class<?>[] screens = {UserInfoActivity.class, InviteActivity.class, FeedBackActivity.class,
                AboutUsActivity.class};
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), next(activity));
        }
    }

    @Test
    public void savedNameShowsAtHomeAndSurvivesRestartButEmptyNameIsNotSaved() {
        UserInfoActivity activity = start(UserInfoActivity.class);
        // The edit field must open with the name already held in MShareApplication.info.
        String oldName = MShareApplication.info.userName;
        EditText name = (EditText) activity.findViewById(R.id.editName);
        assertEquals(oldName, name.getText().toString());

        name.setText("");
        // performClick runs the listener even on a disabled view, so the click that follows checks
        // that the handler itself refuses an empty name: the screen stays open and the stored name
        // is unchanged.
        assertFalse(activity.findViewById(R.id.titleRightBtn).isEnabled());
        activity.findViewById(R.id.titleRightBtn).performClick();
        assertFalse(activity.isFinishing());
        assertEquals(oldName, MShareApplication.info.userName);

        name.setText("Ann");
        activity.findViewById(R.id.titleRightBtn).performClick();
        assertTrue(activity.isFinishing());
        // A newly started home screen must read the saved name.
        assertEquals("Ann", text(start(WIFIMainActivity.class), R.id.user_name));

        // Clearing the static info and running the application's onCreate again rebuilds it as on
        // a restart; the name still reads back, so it was stored and not only kept in the static
        // field.
        MShareApplication.info = null;
        ((MShareApplication) RuntimeEnvironment.getApplication()).onCreate();
        assertEquals("Ann", text(start(WIFIMainActivity.class), R.id.user_name));
    }

    @Test
    public void feedbackIsPostedWithItsTypeOrNoneAndThanked() throws Exception {
        // The server is set up before the screen opens, so the screen's feedback request reaches
        // it.
        server = new FormServer();
        server.proxyHere();
        FeedBackActivity activity = start(FeedBackActivity.class);

        activity.findViewById(R.id.feed_back_type_text).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // -1 is RadioGroup's value for no checked button, so no type is preselected.
        assertEquals(-1, ((RadioGroup) dialog.findViewById(R.id.radio_group)).getCheckedRadioButtonId());
        dialog.findViewById(R.id.feed_back_type1).performClick();
        // Picking a type closes the dialog and puts that type's label into the type field.
        assertFalse(dialog.isShowing());
        assertEquals(activity.getString(R.string.cshare_feed_back_type_1), text(activity, R.id.feed_back_type_text));

        ((EditText) activity.findViewById(R.id.suggest_content)).setText("Sending stops halfway");
        ((EditText) activity.findViewById(R.id.email)).setText("ann@example.com");
        // Reset so the wait below catches the toast from this submit and not an older one.
        ShadowToast.reset();
        activity.findViewById(R.id.titleRightBtn).performClick();
        // The screen finishes as soon as send is pressed; the thanks toast arrives later, so the
        // test waits for it.
        assertTrue(activity.isFinishing());
        waitForToast();
        assertEquals(activity.getString(R.string.cshare_thanks_for_feedback), ShadowToast.getTextOfLatestToast());

        assertEquals(1, server.getPosts().size());
        assertEquals("/android/userFeedback.htm", server.getPosts().get(0).path);
        Map<String, String> fields = server.getPosts().get(0).fields;
        assertEquals("Sending stops halfway", fields.get("Feedback_content"));
        assertEquals("ann@example.com", fields.get("mail"));
        // The first type option is posted as Feedback_type 1, next to the content and mail fields.
        assertEquals("1", fields.get("Feedback_type"));

        // A second screen on which no type is picked: its post must leave out the Feedback_type
        // field entirely.
        activity = start(FeedBackActivity.class);
        ((EditText) activity.findViewById(R.id.suggest_content)).setText("No type");
        ((EditText) activity.findViewById(R.id.email)).setText("ann@example.com");
        ShadowToast.reset();
        activity.findViewById(R.id.titleRightBtn).performClick();
        waitForToast();
        assertEquals(2, server.getPosts().size());
        assertFalse(server.getPosts().get(1).fields.containsKey("Feedback_type"));
    }

    @Test
    public void invalidEmailPostsNothingAndServerDownSaysFailed() throws Exception {
        server = new FormServer();
        server.proxyHere();
        FeedBackActivity activity = start(FeedBackActivity.class);
        ((EditText) activity.findViewById(R.id.suggest_content)).setText("Hello");
        EditText email = (EditText) activity.findViewById(R.id.email);

        // An address with no dot in its domain is refused on the spot with the format toast, and
        // the screen stays open.
        email.setText("ann@example");
        activity.findViewById(R.id.titleRightBtn).performClick();
        assertEquals(activity.getString(R.string.cshare_email_format_is_incorrect), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // With the server stopped, a valid submit cannot get through and must show the error
        // toast. The post list stays empty because neither attempt reached the server.
        server.stop();
        email.setText("ann@example.com");
        ShadowToast.reset();
        activity.findViewById(R.id.titleRightBtn).performClick();
        waitForToast();
        assertEquals(activity.getString(R.string.cshare_feedback_error), ShadowToast.getTextOfLatestToast());
        assertTrue(server.getPosts().isEmpty());
    }

    @Test
    public void aboutShowsVersionNameAndOkCloses() {
        AboutUsActivity activity = start(AboutUsActivity.class);
        // Only checks that the version text contains 1.0, not the exact string.
        assertTrue(text(activity, R.id.aboutus_version_tv).contains("1.0"));
        activity.findViewById(R.id.aboutus_ok).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Downloads the whole body in 8 KB reads until read returns -1. The status is never checked,
     * so an error response throws from getInputStream.
     */
    private static byte[] get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void inviteServesOwnPackageWhileHotspotIsUpAndStopsOnPause() throws Exception {
        // The controller is kept so the same activity instance can be paused and resumed.
        ActivityController<InviteActivity> controller = Robolectric.buildActivity(InviteActivity.class).setup();
        InviteActivity activity = controller.get();
        // The app's own package file, which the invite server must serve byte for byte.
        byte[] apk = Files.readAllBytes(new File(activity.getPackageCodePath()).toPath());
        // a second visit must serve and stop as well
        for (int visit = 0; visit < 2; visit++) {
            // Sends the hotspot state broadcast with the state extra this test gives the activity;
            // idling the looper delivers it.
            activity.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13));
            shadowOf(Looper.getMainLooper()).idle();
            // The hotspot name shown is built from the prefix and the current user name, and the
            // address shown uses port 1234.
            assertTrue(text(activity, R.id.softAPName).contains("MShare_" + MShareApplication.info.userName));
            assertTrue(text(activity, R.id.textView5).contains(":1234"));
            assertNotNull(((ImageView) activity.findViewById(R.id.zxImage)).getDrawable());
            // The root of port 1234 must return exactly the package bytes.
            assertArrayEquals(apk, get("http://127.0.0.1:1234/"));

            // After pause the port must refuse connections. Only ConnectException counts as
            // stopped; any other IO error fails the test.
            controller.pause();
            try {
                new Socket("127.0.0.1", 1234).close();
                fail("still serving after pause " + visit);
            } catch (ConnectException expected) {
            }
            // Only the first visit resumes, so the loop runs serve, stop, serve again, stop.
            if (visit == 0) {
                controller.resume();
            }
        }
        activity.findViewById(R.id.invite_otherway_layout).performClick();
        assertEquals(OtherInviteActivity.class.getName(), next(activity));
    }

    @Test
    public void inviteWaitDialogOfAPausedVisitIsGoneOnceTheHotspotIsUp() {
        ActivityController<InviteActivity> controller = Robolectric.buildActivity(InviteActivity.class).setup();
        // Keeps the dialog shown during the first setup so it can be checked after the screen has
        // been paused and resumed.
        Dialog first = ShadowDialog.getLatestDialog();
        // The resume starts a second visit that may show its own dialog. After the hotspot comes
        // up, both the first dialog and the latest one must be closed.
        controller.pause().resume();
        controller.get().sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Pausing at the end stops serving, as the other invite test shows for each visit, so the
        // port is not left open.
        controller.pause();
    }

    @Test
    public void otherWaysOfferSmsAndBluetoothWhichSendsOwnPackage() throws Exception {
        OtherInviteActivity other = start(OtherInviteActivity.class);
        other.findViewById(R.id.invite_sms_layout).performClick();
        // The SMS invite is ACTION_SENDTO to smsto: with no recipient, and the invitation text
        // goes in sms_body.
        Intent sms = shadowOf(other).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(Uri.parse("smsto:"), sms.getData());
        assertEquals(other.getString(R.string.cshare_invitation_sms_tip), sms.getStringExtra("sms_body"));
        other.findViewById(R.id.invite_blue_layout).performClick();
        assertEquals(BluetoothShareActivity.class.getName(), next(other));

        BluetoothShareActivity bluetooth = start(BluetoothShareActivity.class);
        // The copy the Bluetooth screen writes into the app folder; deleting it first shows that
        // the send makes it afresh.
        File copy = new File(Constant.APPFOLDER + "MShare.apk");
        copy.delete();
        // Sending first asks the system to make the device discoverable.
        bluetooth.findViewById(R.id.bluetoothSend).performClick();
        Intent discoverable = shadowOf(bluetooth).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());

        // A cancelled request must start nothing and leave no copy behind.
        shadowOf(bluetooth).receiveResult(discoverable, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(bluetooth).getNextStartedActivity());
        assertFalse(copy.exists());

        // A result code other than RESULT_CANCELED leads to ACTION_SEND with a file URI of the
        // copy, whose bytes must equal the app's package.
        shadowOf(bluetooth).receiveResult(discoverable, 300, null);
        Intent send = shadowOf(bluetooth).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(copy), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(Files.readAllBytes(new File(bluetooth.getPackageCodePath()).toPath()),
                Files.readAllBytes(copy.toPath()));
    }
}
