/*
 * MainActivity (main screen, permission answer and guest login, banner button, drawer, search,
 * bottom menus, back) and NetworkChangeReceiver, against the stub servers.
 */
package kr.co.dralevia.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.dralevia.app.socket.SocketClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static kr.co.dralevia.app.StubServers.exitStatus;
import static kr.co.dralevia.app.StubServers.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs under Robolectric; each test starts MainActivity itself and reads the intents that the app
 * records instead of launching them.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A new instance per test gives each test its own stub servers; tests edit files under
     * stubs.data before start(), and the app shows what those edited files hold.
     */
    @Rule
    public StubServers stubs = new StubServers();

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Expected page links are built from the same server address resource that the app uses.
     */
    private final String server = app.getString(R.string.server_address);
    private static final String STORE = "https://play.google.com/store/apps/details?id=";

    // ---- jobs ----

    @Test
    public void mainScreenFillsFromBackend() throws Exception {
        MainActivity main = start();
        // The flowing text is filled from the backend's data once start() has waited for the
        // drawer.
        assertEquals("드라레비아 앱에 오신 것을 환영합니다. 매주 화요일 저녁 8시 실시간 강의가 있습니다.", text(main, R.id.text_flow));
        // The default data has the same version and the notice off, so no alert appears beyond the
        // loading dialog that alert() ignores.
        assertNull("same version, notice off: no dialog", alert());

        // Fully qualified because the app has its own class named ViewPager, which is the page
        // fragment cast later in this file.
        android.support.v4.view.ViewPager pager = main.findViewById(R.id.viewpager);
        assertEquals(5, pager.getAdapter().getCount());
        // Five pages; the fifth page's link is empty, so tapping it starts nothing.
        String[] pages = {"notice", "menu1", "company1", "location", null};
        for (int i = 0; i < 5; i++) {
            pager.setCurrentItem(i, false);
            // This is the tag FragmentPagerAdapter gives the fragment at each position; the wait
            // lasts until the page's image has a drawable.
            String tag = "android:switcher:" + R.id.viewpager + ":" + i;
            assertTrue(until(() -> {
                Fragment page = main.getSupportFragmentManager().findFragmentByTag(tag);
                return page != null && page.getView() != null && ((ImageView) page.getView()).getDrawable() != null;
            }));
            main.getSupportFragmentManager().findFragmentByTag(tag).getView().performClick();
            Intent opened = next();
            if (pages[i] == null) {
                assertNull("an empty link opens nothing", opened);
            } else {
                assertEquals(Intent.ACTION_VIEW, opened.getAction());
                assertEquals(server + "/page.php?id=" + pages[i], opened.getDataString());
            }
        }

        ListView side = main.findViewById(R.id.listview_side);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < side.getAdapter().getCount(); i++) {
            rows.add(((TextView) side.getAdapter().getView(i, null, side).findViewById(R.id.side_title)).getText().toString());
        }
        // Seven rows in this order; later tests rely on 100001 being at position 5 and 100004 at
        // position 6.
        assertEquals(Arrays.asList("강의 영상", "사진첩", "자료실", "제품 소개", "소식", "제휴 앱", "화상 채팅"), rows);
    }

    @Test
    public void guestLoginAfterPermissionAnswer() throws Exception {
        MainActivity main = start();
        // Granting every permission leads to a guest login: level "0", name "guest".
        answerPermissions(main, PackageManager.PERMISSION_GRANTED);
        GlobalApplication global = (GlobalApplication) main.getApplication();
        assertEquals("0", global.getMemberLevel());
        assertEquals("guest", global.getMemberName());
        assertTrue(main.findViewById(R.id.image_location).isShown());
    }

    @Test
    public void bannerButtonRunsVersionFunction() throws Exception {
        MainActivity main = start();
        main.findViewById(R.id.image_banner).performClick();
        // With the default version data, the banner function is dialing.
        Intent dial = next();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:02-1234-5678", dial.getDataString());
    }

    @Test
    public void drawerRowOpensItsMediaList() throws Exception {
        MainActivity main = start();
        ListView side = main.findViewById(R.id.listview_side);
        side.performItemClick(null, 0, 0);
        Intent intent = next();
        assertEquals("1", intent.getStringExtra("strUrl"));
        assertEquals("강의 영상", intent.getStringExtra("strTitle"));
        // The drawer row passes its board number and title, and the list shows the newer lecture
        // first.
        assertEquals(Arrays.asList("기초 강의 2강 - 활용법", "기초 강의 1강 - 시작하기"), listTitles(intent));
    }

    @Test
    public void searchOpensMediaListOfTheWords() throws Exception {
        MainActivity main = start();
        main.findViewById(R.id.image_menu_right).performClick();
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(search).getView()).setText("   ");
        press(search, BUTTON_POSITIVE);
        assertNull("empty words start nothing", next());

        main.findViewById(R.id.image_menu_right).performClick();
        search = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(search).getView()).setText("세미나");
        press(search, BUTTON_POSITIVE);
        Intent intent = next();
        assertEquals("세미나", intent.getStringExtra("strKeyword"));
        assertEquals(Arrays.asList("세미나 현장 사진"), listTitles(intent));
    }

    @Test
    public void bottomMenusOpenTheirScreens() throws Exception {
        MainActivity main = start();
        main.findViewById(R.id.bottom_menu1).performClick();
        // The app only records the start, so WebViewer is built from the recorded intent to check
        // its title and loaded URL.
        WebViewer page = Robolectric.buildActivity(WebViewer.class, next()).setup().get();
        assertEquals("공지사항", text(page, R.id.text_center));
        assertEquals(server + "/page.php?id=notice", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

        main.findViewById(R.id.bottom_menu2).performClick();
        SettingView settings = Robolectric.buildActivity(SettingView.class, next()).setup().get();
        assertEquals("설정", text(settings, R.id.text_center));

        main.findViewById(R.id.bottom_menu3).performClick();
        // Sharing wraps the SEND intent in a chooser, so the link is read from the inner intent.
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(STORE + "kr.co.dralevia.app", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backAsksBeforeExit() throws Exception {
        MainActivity main = start();
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("프로그램을 종료하시겠습니까?", shadowOf(ask).getMessage());
        // exitStatus gives null when the action leaves the app running and 0 when it ends it; the
        // negative button only dismisses the dialog.
        assertNull(exitStatus(() -> press(ask, BUTTON_NEGATIVE)));
        assertFalse(ask.isShowing());

        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Integer.valueOf(0), exitStatus(() -> press(again, BUTTON_POSITIVE)));
    }

    @Test
    public void lostConnectionEndsTheApp() {
        // The broadcast is limited to the app's package; while a network is active, the receiver
        // does nothing.
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setPackage(app.getPackageName());
        assertNull(exitStatus(() -> broadcast(change)));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(Integer.valueOf(0), exitStatus(() -> broadcast(change)));
    }

    // ---- rules and branches ----

    @Test
    public void versionAndNoticeFlags() throws Exception {
        // A newer "android" version than the app's brings the update dialog; confirming ends the
        // app and opens the store page, which is read only after the press.
        version("android", "1.1");
        MainActivity main = start();
        AlertDialog update = alert();
        assertEquals("업데이트", shadowOf(update).getTitle());
        assertEquals("새 버전이 나왔습니다. 업데이트 해주세요.", shadowOf(update).getMessage());
        assertEquals(Integer.valueOf(0), exitStatus(() -> press(update, BUTTON_POSITIVE)));
        assertEquals(STORE + "kr.co.dralevia.app", next().getDataString());

        // Edits to version.xml pile up within this test, so "enable" stays 1 for the third start
        // as well.
        version("android", "1.0");
        version("enable", "1");
        start();
        AlertDialog notice = alert();
        assertEquals("알림", shadowOf(notice).getTitle());
        assertEquals("서버 점검 안내: 오늘 밤 12시부터 1시간 동안 점검합니다.", shadowOf(notice).getMessage());
        // With the default ok value, the notice is only shown and the app keeps running.
        assertNull("ok 1: notice only", exitStatus(() -> press(notice, BUTTON_POSITIVE)));

        version("ok", "0");
        start();
        AlertDialog closing = alert();
        assertEquals("알림", shadowOf(closing).getTitle());
        assertEquals("ok 0: notice then exit", Integer.valueOf(0), exitStatus(() -> press(closing, BUTTON_POSITIVE)));
    }

    @Test
    public void fewerBannerRecordsLeaveTheLastPagesEmpty() throws Exception {
        Path file = new File(stubs.data, "main.xml").toPath();
        // Removes whole lines for records 4 to 6, newline included, leaving three records; the
        // pager still has five pages, and the last has no link.
        Files.writeString(file, Files.readString(file).replaceAll("<local no=\"[4-6]\".*\n", "")); // three records
        MainActivity main = start();
        android.support.v4.view.ViewPager pager = main.findViewById(R.id.viewpager);
        // Visiting every page creates each page's fragment, and idling the looper lets the
        // creation finish.
        for (int i = 0; i < 5; i++) pager.setCurrentItem(i, false);
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager last = (ViewPager) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":4");
        assertEquals("", last.link);
    }

    @Test
    public void bannerButtonOtherFunctions() throws Exception {
        version("function", "email");
        version("data", "help@dralevia.kr");
        // bannerIntent starts a new MainActivity each time, so each edit to version.xml is fetched
        // again.
        Intent email = bannerIntent();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("help@dralevia.kr", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        version("function", "sms");
        version("data", "010-1234-5678");
        Intent sms = bannerIntent();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:010-1234-5678", sms.getDataString());

        version("function", "page");
        version("data", server + "/page.php?id=company1");
        Intent page = bannerIntent();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(server + "/page.php?id=company1", page.getDataString());
    }

    @Test
    public void permissionAnswerBranches() throws Exception {
        // Giving the device an id and putting that same id in one member record makes the login
        // find that member instead of logging in as a guest.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        edit("members.xml", "area=\"부산\" level=\"1\" udid=\"\"", "area=\"부산\" level=\"1\" udid=\"device-7\"");
        MainActivity main = start();
        answerPermissions(main, PackageManager.PERMISSION_GRANTED);
        GlobalApplication global = (GlobalApplication) main.getApplication();
        assertEquals("registered device: its member", "2", global.getMemberNo());
        assertEquals("1", global.getMemberLevel());

        MainActivity denied = start();
        // Refusing the permissions ends the app.
        assertEquals(Integer.valueOf(0), exitStatus(() -> answerPermissions(denied, PackageManager.PERMISSION_DENIED)));
    }

    @Test
    public void specialDrawerRows() throws Exception {
        MainActivity main = start();
        ListView side = main.findViewById(R.id.listview_side);
        // Position 5 is row 100001; the partner app is not installed under Robolectric, so its
        // store page opens instead.
        side.performItemClick(null, 5, 0); // 100001: partner app not installed
        Intent store = next();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE + "com.example.partner", store.getDataString());

        side.performItemClick(null, 6, 0); // 100004: video chat
        // Waits because the lobby is started only after the socket connects.
        assertTrue(until(() -> shadowOf(main).peekNextStartedActivity() != null));
        Intent lobby = next();
        assertEquals(LobbyActivity.class.getName(), lobby.getComponent().getClassName());
        assertTrue(SocketClient.getInstance().isConnected());
        // The lobby does not finish itself while the socket is connected.
        assertFalse(Robolectric.buildActivity(LobbyActivity.class, lobby).setup().get().isFinishing());
    }

    @Test
    public void offlineStartAsksForNetworkAndExits() {
        // No active network at start brings an alert, and confirming it ends the app.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please check network state", shadowOf(alert).getMessage());
        assertEquals(Integer.valueOf(0), exitStatus(() -> press(alert, BUTTON_POSITIVE)));
    }

    // ---- helpers ----

    private MainActivity start() throws Exception {
        // push.php then answers "goldsunday": no GcmMessage screen among the started activities
        new File(stubs.data, "push.txt").delete();
        // Waits for the drawer, as openLobby does, so the backend's data has loaded before the
        // test continues.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView side = main.findViewById(R.id.listview_side);
        assertTrue(until(() -> side.getAdapter() != null));
        // Consumes the permission request that is always started first, so each test's next()
        // returns the intent that the test itself caused.
        assertEquals("asks for the permissions", "android.content.pm.action.REQUEST_PERMISSIONS", next().getAction());
        return main;
    }

    /** The latest alert the app showed, the side menu's loading dialog aside. */
    private static AlertDialog alert() {
        // Scans newest first; ProgressDialog is skipped explicitly because it is itself an
        // AlertDialog.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (!(shown.get(i) instanceof ProgressDialog)) return (AlertDialog) shown.get(i);
        return null;
    }

    private Intent next() {
        // The application's shadow records starts from any activity; null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs what the click posted, such as dismissing the dialog or starting an
        // activity, before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Robolectric delivers the broadcast on the main looper, so idling is what runs the
        // receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void answerPermissions(MainActivity main, int answer) {
        // Every permission gets the same answer, under request code 1000.
        int[] results = new int[main.permissions.length];
        Arrays.fill(results, answer);
        main.onRequestPermissionsResult(1000, main.permissions, results);
    }

    private Intent bannerIntent() throws Exception {
        start().findViewById(R.id.image_banner).performClick();
        return next();
    }

    /** The titles MediaListView, built from the app's intent, shows. */
    private static List<String> listTitles(Intent intent) throws Exception {
        MediaListView list = Robolectric.buildActivity(MediaListView.class, intent).setup().get();
        ListView rows = list.findViewById(R.id.listview_media);
        assertTrue(until(() -> rows.getAdapter() != null));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            titles.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.list_title)).getText().toString());
        }
        return titles;
    }

    /** Sets one attribute of version.xml's record. */
    private void version(String attribute, String value) throws Exception {
        Path file = new File(stubs.data, "version.xml").toPath();
        String xml = Files.readString(file);
        // The leading space stops an attribute whose name ends in the given name from matching;
        // only the first match changes, and quoteReplacement keeps $ or \ in the value literal, so
        // ` android="…"` becomes ` android="1.1"`.
        String changed = xml.replaceFirst(" " + attribute + "=\"[^\"]*\"", " " + attribute + "=\"" + java.util.regex.Matcher.quoteReplacement(value) + "\"");
        Files.writeString(file, changed);
    }

    private void edit(String name, String from, String to) throws Exception {
        Path file = new File(stubs.data, name).toPath();
        String text = Files.readString(file);
        // A fixture whose text has changed fails here rather than leaving the file unedited
        // without notice.
        assertTrue(text.contains(from));
        Files.writeString(file, text.replace(from, to));
    }
}
