/*
 * Media lists, content screens, replies, board requests and the video player, reached the way a
 * user reaches them: MainActivity's drawer and search, MenuActivity's buttons, list rows, and the
 * intents the app itself starts.
 */
package kr.co.dralevia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test under Robolectric, so activities are built, clicked and torn down in the JVM.
 * Each screen is reached through the intent the previous screen recorded as started, rather than
 * through hand-made extras. The exception is the unanswered-reply test, which builds both
 * activities directly.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaContentTest {

    /**
     * Stub servers for each test. A test rewrites files under stubs.data before the first screen
     * loads them, and stops stubs.web to make requests fail.
     */
    @Rule
    public StubServers stubs = new StubServers();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the base every expected WebView, browser and video address is built from, so the
     * assertions follow the configured server rather than a fixed host.
     */
    private final String server = app.getString(R.string.server_address);
    /**
     * Holds the one MenuActivity a test clicks through. fromMenu builds it lazily on first use.
     * The drawer test instead assigns the menu that MainActivity's button started, so that later
     * fromMenu calls reuse it.
     */
    private MenuActivity menu;

    @Test
    public void drawerAndMenuListsOpenEachTypeOfEntry() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView side = main.findViewById(R.id.listview_side);
        // The side list is filled by a background load. Clicking it before the adapter is set
        // would fail, so the test polls until it appears.
        assertTrue(StubServers.until(() -> side.getAdapter() != null));

        click(side, 0); // 강의 영상, category 1: newest first
        // list() takes the MediaListView intent the drawer click just started, skipping others,
        // and waits for its rows.
        MediaListView videos = list(MediaListView.class).get();
        assertEquals(Arrays.asList("기초 강의 2강 - 활용법 2024-03-11", "기초 강의 1강 - 시작하기 2024-03-04"), rows(videos));
        // Index 1 is the older of the two videos, because the list puts the newest first.
        assertShows(open(videos, 1, ContentVideoView.class), "기초 강의 1강 - 시작하기", "2024-03-04");
        click(side, 1);
        // Drawer rows 1 to 4 each open a different content screen class. A mismatch would surface
        // as "not started" from build().
        assertShows(open(list(MediaListView.class).get(), 0, ContentPhotoView.class), "세미나 현장 사진", "2024-04-20");
        click(side, 2);
        assertShows(open(list(MediaListView.class).get(), 0, ContentPdfView.class), "3월 소식지", "2024-03-01");
        click(side, 3);
        assertShows(open(list(MediaListView.class).get(), 0, ContentProductView.class), "비타민 선물 상자", "2024-01-20");
        click(side, 4);
        assertShows(open(list(MediaListView.class).get(), 0, ContentMediaView.class), "새 지점 개설 소식", "2024-06-10");
        // member posts live on the boards: MainActivity's menu button -> MenuActivity's board
        main.findViewById(R.id.base_menu3).performClick();
        // The intent comes from MainActivity's menu button, so this MenuActivity is reached the
        // way a user reaches it. Storing it in the field makes fromMenu click its board button
        // instead of building a second menu.
        menu = Robolectric.buildActivity(MenuActivity.class, started(MenuActivity.class)).setup().get();
        assertShows(open(fromMenu(R.id.main_menu9, MediaListView2.class).get(), 0, ContentMemberView.class), "강의 잘 들었습니다", "2024-05-03");
    }

    @Test
    public void searchListsOnlyMatchesAndAnEmptyCategoryToasts() throws Exception {
        Path media = new File(stubs.data, "media.xml").toPath(); // category 7 (소식) emptied
        // The file is rewritten before MainActivity is built, so the first load already sees no
        // record with category 7. Drawer row 4 then has nothing to list.
        Files.write(media, new String(Files.readAllBytes(media), StandardCharsets.UTF_8).replace("cate=\"7\"", "cate=\"70\"").getBytes(StandardCharsets.UTF_8));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView side = main.findViewById(R.id.listview_side);
        assertTrue(StubServers.until(() -> side.getAdapter() != null));

        main.findViewById(R.id.image_menu_right).performClick();
        // The search dialog's custom view is the EditText the query is typed into.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("사진");
        answer(DialogInterface.BUTTON_POSITIVE);
        // Only the two entries whose titles contain the query come back, still newest first.
        assertEquals(Arrays.asList("세미나 현장 사진 2024-04-20", "봄 행사 사진 2024-04-02"), rows(list(MediaListView.class).get()));

        click(side, 4);
        // An empty category still sets an adapter, so list() returns, but with zero rows and a
        // toast.
        assertEquals(0, rows(list(MediaListView.class).get()).size());
        assertEquals("등록된 컨텐츠가 없습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void boardRequestIsPostedAndListed() throws Exception {
        ((GlobalApplication) app).setMemberNo("1");
        ActivityController<MediaListView2> board = fromMenu(R.id.main_menu9, MediaListView2.class);
        // The board starts with the two stubbed posts.
        assertEquals(2, rows(board.get()).size());
        board.get().findViewById(R.id.media_request).performClick();
        Intent intent = started(RequestActivity.class);
        // The request screen is told which board to post to through strUrl.
        assertEquals("5", intent.getStringExtra("strUrl"));
        RequestActivity request = Robolectric.buildActivity(RequestActivity.class, intent).setup().get();

        request.findViewById(R.id.myinsert).performClick();
        // Empty content is refused with a dialog, and no request is sent.
        assertEquals("내용을 입력하세요", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ((EditText) request.findViewById(R.id.mycontent)).setText("6월 10일 30,000원 입금했습니다.");
        request.findViewById(R.id.myinsert).performClick();
        // The activity finishes only after the server answers, so the test polls instead of
        // checking at once.
        assertTrue(StubServers.until(request::isFinishing));
        assertEquals("등록되었습니다.", ShadowToast.getTextOfLatestToast());

        reload(board);
        // The new request is listed first, and its author comes from member number "1" set above.
        assertEquals(3, rows(board.get()).size());
        assertTrue(rows(board.get()).get(0).startsWith("입금요청 확인입니다 "));
        assertEquals("김민수", board.get().arrayMedia.get(0).getMember());
    }

    @Test
    public void unansweredReplyAndRequestAreToldAndTheRequestCanBeSentAgain() throws Exception {
        // Both screens are set up before the server stops, so only their posts, not their startup,
        // meet the stopped server.
        ReplyActivity reply = Robolectric.buildActivity(ReplyActivity.class, new Intent().putExtra("media_no", "1")).setup().get();
        RequestActivity request = Robolectric.buildActivity(RequestActivity.class, new Intent().putExtra("strUrl", "5")).setup().get();
        // Stopping the web stub makes the next HTTP calls fail with no answer.
        stubs.web.stop();
        ((EditText) reply.findViewById(R.id.mycontent)).setText("고맙습니다");
        reply.findViewById(R.id.myinsert).performClick();
        assertTrue(StubServers.until(() -> "System Error(-1)".equals(ShadowToast.getTextOfLatestToast())));
        // A failed reply leaves the screen open so the text can be sent again.
        assertFalse(reply.isFinishing());
        // Clears the first toast so the next poll cannot be satisfied by the reply's error.
        ShadowToast.reset();
        ((EditText) request.findViewById(R.id.mycontent)).setText("입금했습니다.");
        request.findViewById(R.id.myinsert).performClick();
        assertTrue(StubServers.until(() -> "System Error(-1)".equals(ShadowToast.getTextOfLatestToast())));
        // The button is enabled again after the failure, so the user can press it to resend.
        assertTrue(request.findViewById(R.id.myinsert).isEnabled());
    }

    @Test
    public void contentScreensOpenTheirLinksAndPages() throws Exception {
        ContentProductView product = open(fromMenu(R.id.main_menu12, MediaListView.class).get(), 0, ContentProductView.class);
        // The product screen loads content.php for its entry number, 8 here.
        assertEquals(server + "/content.php?no=8", loaded(product));
        product.findViewById(R.id.media_button).performClick();
        // The purchase link leaves the app as an ACTION_VIEW intent, which has no component. It is
        // therefore matched by action, not by class.
        Intent view = started("ACTION_VIEW", i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertEquals(server + "/product.php?id=8&ref=app", view.getDataString());

        ContentPdfView pdf = open(fromMenu(R.id.main_menu11, MediaListView.class).get(), 0, ContentPdfView.class);
        pdf.findViewById(R.id.media_button).performClick();
        // Each media button starts a player screen. build() takes that intent and the test checks
        // which page the player's WebView loaded.
        assertEquals(server + "/content_pdf.php?no=6", loaded(build(ContentPdfViewPlayer.class)));
        ContentPhotoView photo = open(fromMenu(R.id.main_menu10, MediaListView.class).get(), 0, ContentPhotoView.class);
        photo.findViewById(R.id.media_button).performClick();
        assertEquals(server + "/content_photo.php?no=4", loaded(build(ContentPhotoViewPlayer.class)));
        ContentMemberView member = open(fromMenu(R.id.main_menu9, MediaListView2.class).get(), 0, ContentMemberView.class);
        // On member posts it is the image, not a button, that opens the player.
        member.findViewById(R.id.media_image).performClick();
        assertEquals(server + "/content_member.php?no=2", loaded(build(ContentMemberViewPlayer.class)));
    }

    @Test
    public void onlyTheAuthorDeletesAPost() throws Exception {
        ((GlobalApplication) app).setMemberNo("1");
        ActivityController<MediaListView2> board = fromMenu(R.id.main_menu9, MediaListView2.class);
        // In list order, row 0 is post 10 and row 1 is post 9.
        ContentMemberView others = open(board.get(), 0, ContentMemberView.class); // no 10, by member 2
        assertEquals(View.GONE, others.findViewById(R.id.text_right_menu_delete).getVisibility());
        ContentMemberView own = open(board.get(), 1, ContentMemberView.class); // no 9, by member 1
        // The delete menu is shown only when the post's member number equals the signed-in member
        // number "1".
        assertEquals(View.VISIBLE, own.findViewById(R.id.text_right_menu_delete).getVisibility());

        own.findViewById(R.id.text_right_menu_delete).performClick();
        // answer() returns the confirmation's text after pressing yes.
        assertEquals("삭제하시겠습니까?", answer(DialogInterface.BUTTON_POSITIVE));
        assertTrue(own.isFinishing());
        // Blocks on arrayVersion until the delete request has a result. Without this wait the
        // reload could still list the post.
        own.arrayVersion.get(); // the board_delete request has been answered
        reload(board);
        // Only post 9 was deleted, yet the remaining row is the other title, because list rows
        // show newest first.
        assertEquals(Arrays.asList("강의 잘 들었습니다 2024-05-03"), rows(board.get()));
    }

    @Test
    public void videoAsksToResumeAndWarnsOnMobileData() throws Exception {
        ((GlobalApplication) app).setIsLte(true);
        // Row 0 is video 2, the newest, whose page is content.php?no=2.
        ContentVideoView video = open(fromMenu(R.id.main_menu2, MediaListView.class).get(), 0, ContentVideoView.class); // no 2
        assertEquals(server + "/content.php?no=2", loaded(video));
        // The stored position is keyed "media_" plus the entry number, in milliseconds as a
        // string.
        app.getSharedPreferences("pref", 0).edit().putString("media_2", "45000").commit();

        video.findViewById(R.id.media_button1).performClick(); // mobile data: the warning first
        // With the mobile-data flag set and no Wi-Fi, the warning is shown before anything else.
        assertEquals(app.getString(R.string.lte_message), answer(DialogInterface.BUTTON_POSITIVE));
        assertEquals("기존 시청부분부터 재생하시겠습니까?", answer(DialogInterface.BUTTON_POSITIVE)); // 예
        Intent play = started(ContentVideoViewPlayer.class);
        // Choosing to resume passes the stored 45000 ms to the player as strSeek.
        assertEquals("45000", play.getStringExtra("strSeek"));
        assertEquals("2", play.getStringExtra("strMedia"));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reporting Wi-Fi as the active network makes the warning disappear, even though the flag
        // set above is still true.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        video.findViewById(R.id.media_button1).performClick(); // wifi: straight to the question
        assertEquals("기존 시청부분부터 재생하시겠습니까?", answer(DialogInterface.BUTTON_NEGATIVE)); // 아니오
        assertEquals("0", started(ContentVideoViewPlayer.class).getStringExtra("strSeek"));
        // Declining also resets the stored position to "0", so the next press will not ask again.
        assertEquals("0", app.getSharedPreferences("pref", 0).getString("media_2", null));

        app.getSharedPreferences("pref", 0).edit().putString("media_2", "10000").commit();
        // Kept so the test can show that no newer dialog appeared.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        video.findViewById(R.id.media_button1).performClick(); // 10 s or less: plays without asking
        // The latest dialog is still the old one, so 10000 ms did not trigger the question.
        assertEquals(last, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("0", started(ContentVideoViewPlayer.class).getStringExtra("strSeek"));
    }

    @Test
    public void replyIsCheckedSavedAndShownOnTheContentPage() throws Exception {
        // Row 1 is the older video, entry 1, whose page the reply should appear on.
        ContentVideoView video = open(fromMenu(R.id.main_menu2, MediaListView.class).get(), 1, ContentVideoView.class); // no 1
        video.findViewById(R.id.text_right_menu).performClick();
        Intent intent = started(ReplyActivity.class);
        // The reply screen receives the entry number as media_no.
        assertEquals("1", intent.getStringExtra("media_no"));
        ReplyActivity reply = Robolectric.buildActivity(ReplyActivity.class, intent).setup().get();
        EditText content = reply.findViewById(R.id.mycontent);

        // Whitespace-only text counts as empty.
        content.setText("   ");
        reply.findViewById(R.id.myinsert).performClick();
        assertEquals("내용을 입력하세요", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // This builds 1001 copies of one character, one over the 1,000-character limit.
        content.setText(new String(new char[1001]).replace('\0', '가'));
        reply.findViewById(R.id.myinsert).performClick();
        assertEquals("1,000글자 이하로 입력하세요", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        content.setText("설명이 쉬워요 & 고맙습니다");
        reply.findViewById(R.id.myinsert).performClick();
        // The screen finishes only after the server accepts the reply.
        assertTrue(StubServers.until(reply::isFinishing));
        assertEquals("등록되었습니다.", ShadowToast.getTextOfLatestToast());
        // Reads the page straight from the stub server, so the check sees what was stored rather
        // than what any screen shows.
        HttpURLConnection page = (HttpURLConnection) new URL(server + "/content.php?no=1").openConnection();
        String html = new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("설명이 쉬워요 + 고맙습니다")); // & is sent as +
    }

    @Test
    public void playerSavesItsPositionOnPauseAndSeeksThereOnResume() throws Exception {
        ContentVideoView video = open(fromMenu(R.id.main_menu2, MediaListView.class).get(), 0, ContentVideoView.class); // no 2
        // This test leaves the mobile-data flag unset and stores no position, so the press starts
        // the player without any dialog.
        video.findViewById(R.id.media_button1).performClick(); // warning off, nothing stored
        ActivityController<ContentVideoViewPlayer> player =
                Robolectric.buildActivity(ContentVideoViewPlayer.class, started(ContentVideoViewPlayer.class)).setup();
        VideoView view = player.get().findViewById(R.id.videoView);
        // The player streams /video/ plus the entry number from strMedia.
        assertEquals(server + "/video/2.mp4", shadowOf(view).getVideoURIString());

        view.seekTo(45000); // played up to 45 s
        player.pause();
        // Pausing stores the current position under media_2.
        assertEquals("45000", app.getSharedPreferences("pref", 0).getString("media_2", null));
        view.seekTo(0);
        player.resume();
        // Resuming seeks back to the stored position, undoing the seek to 0.
        assertEquals(45000, view.getCurrentPosition());
    }

    // ---- helpers ----

    /** The next activity the app started that matches (others, e.g. MainActivity's notice, skipped). */
    static Intent started(String what, Predicate<Intent> match) {
        // Drains the started-activity queue until one matches. Non-matching intents are consumed
        // and lost, so order of calls matters within a test.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (match.test(i)) return i;
        }
        // Reached when the queue runs out, that is, when getNextStartedActivity returns null.
        throw new AssertionError("not started: " + what);
    }

    static Intent started(Class<? extends Activity> cls) {
        // Matching by component class means implicit intents such as ACTION_VIEW never match here.
        return started(cls.getSimpleName(), i -> i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()));
    }

    private static <T extends Activity> T build(Class<T> cls) {
        return Robolectric.buildActivity(cls, started(cls)).setup().get();
    }

    /** The list screen the app just started, once its entries have loaded. */
    static <T extends MediaListView> ActivityController<T> list(Class<T> cls) throws Exception {
        // setup() runs create, start and resume. The list's load finishes later, hence the wait
        // for an adapter.
        ActivityController<T> c = Robolectric.buildActivity(cls, started(cls)).setup();
        ListView lv = c.get().findViewById(R.id.listview_media);
        assertTrue(StubServers.until(() -> lv.getAdapter() != null));
        return c;
    }

    private <T extends MediaListView> ActivityController<T> fromMenu(int button, Class<T> cls) throws Exception {
        // Built once per test instance. Each later call clicks another button on the same menu.
        if (menu == null) menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(button).performClick();
        return list(cls);
    }

    /** The user leaves the list and comes back to it: it loads again. */
    private static void reload(ActivityController<? extends MediaListView> c) throws Exception {
        ListView lv = c.get().findViewById(R.id.listview_media);
        ListAdapter before = lv.getAdapter();
        c.pause().resume();
        // The reload is detected by the adapter object changing. This relies on the list setting a
        // new adapter each time it loads.
        assertTrue(StubServers.until(() -> lv.getAdapter() != before));
    }

    /** Each row's title and date as the list shows them. */
    private static List<String> rows(MediaListView list) {
        ListView lv = list.findViewById(R.id.listview_media);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Passing no convertView makes the adapter bind a fresh row for each position, so rows
            // can be read in turn.
            View row = lv.getAdapter().getView(i, null, lv);
            rows.add(text(row, R.id.list_title) + " " + text(row, R.id.list_date));
        }
        return rows;
    }

    static <T extends Activity> T open(MediaListView list, int position, Class<T> cls) {
        // This starts the content screen. build() then takes its intent and runs it.
        click(list.findViewById(R.id.listview_media), position);
        return build(cls);
    }

    static void click(ListView lv, int position) {
        // Uses the adapter's own view and the position as both position and id, as a real tap
        // would.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
    }

    private static void assertShows(Activity screen, String title, String date) {
        // Searches the whole window, so the fields are found wherever the layout puts them.
        assertEquals(title, text(screen.getWindow().getDecorView(), R.id.media_title));
        assertEquals(date, text(screen.getWindow().getDecorView(), R.id.media_date));
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String loaded(Activity screen) {
        return shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /** Presses a button of the dialog on screen; returns the dialog's message. */
    private static String answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(button).performClick();
        // Runs the work the button posts to the main looper, such as starting the next activity or
        // showing the next dialog, before the test looks again.
        shadowOf(Looper.getMainLooper()).idle();
        // Fails if the press left the dialog open.
        assertFalse(dialog.isShowing());
        return message;
    }
}
