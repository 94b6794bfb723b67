/*
 * Settings (push and the mobile-data warning) and push notices: SettingView reached from
 * MainActivity's bottom menu, the push service stand-in handing messages to the app's service.
 */
package kr.co.dralevia.app;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static kr.co.dralevia.app.MediaContentTest.list;
import static kr.co.dralevia.app.MediaContentTest.open;
import static kr.co.dralevia.app.MediaContentTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs under Robolectric with a StubServers rule, so each test gets a web backend started from a
 * fresh temporary copy of stubs/data and a room server, both stopped when the test ends.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingPushTest {

    @Rule
    public StubServers stubs = new StubServers();

    private final Application app = RuntimeEnvironment.getApplication();
    private final GlobalApplication global = (GlobalApplication) app;
    /**
     * String.valueOf turns a null ANDROID_ID into the text "null", so the key for looking this
     * device up in the backend is never null.
     */
    private final String udid = String.valueOf(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID));

    /**
     * A settings choice has to land in three places (the "pref" file, GlobalApplication and the
     * backend's record for this device), come back after a restart and change what a later video
     * tap does.
     */
    @Test
    public void settingsAreKeptReadBackAndObeyed() throws Exception {
        SettingView settings = openSettings();
        settings.findViewById(R.id.setting_push).performClick(); // both start on: turn them off
        settings.findViewById(R.id.setting_lte).performClick();
        // Both choices are stored as the strings "true"/"false", not as booleans, so they are read
        // back with getString.
        SharedPreferences pref = app.getSharedPreferences("pref", 0);
        assertEquals("false", pref.getString("isPush", null));
        assertEquals("false", pref.getString("isLte", null));
        assertFalse(global.getIsPush());
        assertFalse(global.getIsLte());
        // The push choice also reached the backend, filed under this device's ANDROID_ID.
        assertEquals("false", stubs.web.devicePush(udid));

        // Flipping both values to true in memory first means the false values asserted below can
        // only have come from storage.
        global.setIsPush(true); // a restart: a new MainActivity reads the choices back
        global.setIsLte(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(global.getIsPush());
        assertFalse(global.getIsLte());

        // on mobile data (Robolectric's default) with the warning off, a video plays at once
        main.findViewById(R.id.base_menu3).performClick();
        // MenuActivity is built from the intent that the menu click really started, so the test
        // follows the app's own navigation.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, started(MenuActivity.class)).setup().get();
        menu.findViewById(R.id.main_menu2).performClick();
        ContentVideoView video = open(list(MediaListView.class).get(), 0, ContentVideoView.class);
        // If the play button had raised the mobile-data warning, a newer dialog would be the
        // latest; the same object before and after means none appeared, and two nulls also pass.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        video.findViewById(R.id.media_button1).performClick();
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        started(ContentVideoViewPlayer.class);
    }

    /**
     * A notification body or a data-only "content" value reaches GcmMessage as "msg", with the app
     * name as "title"; once push is off, the same message starts nothing.
     */
    @Test
    public void pushShowsTheMessageUntilTurnedOff() throws Exception {
        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(Collections.<String, String>emptyMap(), "body"));
        Intent intent = started(GcmMessage.class);
        assertEquals(app.getString(R.string.app_name), intent.getStringExtra("title"));
        assertEquals("body", intent.getStringExtra("msg"));
        // Building GcmMessage from the captured intent is what shows the dialog checked next.
        Robolectric.buildActivity(GcmMessage.class, intent).setup();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.app_name), shadowOf(shown).getTitle().toString());
        assertEquals("body", shadowOf(shown).getMessage().toString());
        // A null body gives a message with no notification section, so the text can only come from
        // the "content" data pair.
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("content", "data only"), null));
        assertEquals("data only", started(GcmMessage.class).getStringExtra("msg"));

        Files.write(new File(stubs.data, "push.txt").toPath(), new byte[0]); // no start-up notice
        // Push starts on here, so one click on the switch turns it off.
        openSettings().findViewById(R.id.setting_push).performClick();
        // Clears the GcmMessage launches queued by the earlier messages, so the null check below
        // sees only what the last message starts.
        shadowOf(app).clearNextStartedActivities();
        service.onMessageReceived(new RemoteMessage(Collections.<String, String>emptyMap(), "body"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void tokenRefreshRegistersTheDevice() {
        Robolectric.buildService(FirebaseInstanceIDService.class).create().get().onTokenRefresh();
        // The stub instance id makes its token once and keeps it, so this getToken returns the
        // same token the service sent to the backend.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), stubs.web.deviceToken(udid));
    }

    /** MainActivity's settings button, and the screen it opens. */
    private SettingView openSettings() throws Exception {
        // A new MainActivity each time; a click on bottom_menu2 starts SettingView, which is then
        // built from that very intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bottom_menu2).performClick();
        return Robolectric.buildActivity(SettingView.class, started(SettingView.class)).setup().get();
    }
}
