/*
 * Live channels and member login/registration, reached from MainActivity's live button.
 */
package kr.co.dralevia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test drives real activities under Robolectric against the stubs rule's servers. Robolectric
 * doesn't launch the activities an app starts, so each test takes the started intent from the
 * shadow application and builds that activity itself.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveLoginTest {

    /**
     * stubs.data is the folder whose files the stubs answer with, and tests write live.xml and
     * push.txt there to set the server's answers.
     */
    @Rule
    public StubServers stubs = new StubServers();

    /** Jobs 8 and 9: a guest is sent to LoginActivity; after logging in, the live button opens LiveActivity. */
    @Test
    public void liveButtonSendsGuestToLoginThenMemberToLive() throws Exception {
        MainActivity main = main();
        Activity login = openLogin(main);
        type(login, R.id.login_id, "test");
        type(login, R.id.login_pw, "test1234");
        login.findViewById(R.id.login_button).performClick();
        // The login posts on a worker thread and the answer arrives later, so the test polls until
        // the login screen is finishing.
        assertTrue(StubServers.until(login::isFinishing));
        GlobalApplication app = (GlobalApplication) main.getApplication();
        // These are the stub's answer fields for test/test1234, which LoginActivity copies from
        // the parsed entry's title, date and image.
        assertEquals("1", app.getMemberNo());
        assertEquals("김민수", app.getMemberName());
        assertEquals("1", app.getMemberLevel());

        // As a member, the same live button now starts LiveActivity directly.
        main.findViewById(R.id.base_menu1).performClick();
        Intent live = started(LiveActivity.class);
        // Channels 2 and 4 carry passwords and the others none. Each password arrives as its own
        // extra, strPass1 to strPass5.
        String[] banners = {"", "1234", "", "4321", ""};
        for (int i = 0; i < 5; i++) assertEquals(banners[i], live.getStringExtra("strPass" + (i + 1)));
    }

    /** Job 9 rules: empty fields and a wrong password keep the guest on the login screen. */
    @Test
    public void loginRejectsEmptyFieldsAndWrongPassword() throws Exception {
        MainActivity main = main();
        Activity login = openLogin(main);
        type(login, R.id.login_id, "test");
        // Only the id is filled, so the alert appears at once and no request is made.
        login.findViewById(R.id.login_button).performClick();
        assertEquals("아이디와 비밀번호를 입력하세요", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The id is still "test" from before, and now the password is a wrong one.
        type(login, R.id.login_pw, "wrong");
        login.findViewById(R.id.login_button).performClick();
        // The refusal toast comes only after the server round trip, so it is polled for.
        assertTrue(StubServers.until(() -> "아이디 또는 비밀번호가 일치하지 않습니다.".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(login.isFinishing());
        // A refused login leaves the member level at "0", the value the guest started with.
        assertEquals("0", ((GlobalApplication) main.getApplication()).getMemberLevel());
    }

    /** Job 8: the 3 s status poll switches channels on and off; an off channel toasts, an on one plays. */
    @Test
    public void liveStatusPollTurnsChannelsOnAndOff() throws Exception {
        LiveActivity live = openLive();
        // With the stub's default status, channel 2 is off and only toasts, while channel 1 is on
        // and starts the player.
        live.findViewById(R.id.live_menu2).performClick();
        assertEquals("생방송중이 아닙니다..", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(live).getNextStartedActivity());
        live.findViewById(R.id.live_menu1).performClick();
        // The playing channel's stream URL arrives as strLink2, in the form that playlist builds.
        assertEquals(playlist(live, 1), started(ContentVideoViewPlayer.class).getStringExtra("strLink2"));

        // Once live.xml changes, advancing the main looper by 3 s fires the next scheduled poll,
        // and polled waits for its answer.
        setLive("0", "1", "1", "0", "0");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        polled(live);
        // Cleared so that the next assertion can't pick up the earlier toast.
        ShadowToast.reset();
        live.findViewById(R.id.live_menu1).performClick();
        assertEquals("생방송중이 아닙니다..", ShadowToast.getTextOfLatestToast());
        live.findViewById(R.id.live_menu2).performClick();
        // Channel 2 is now on and has a password, so it asks for the password instead of playing.
        assertEquals("비밀번호를 입력하세요", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** The status is shown once its answer comes, the screen answering meanwhile; the poll ends with the screen. */
    @Test
    public void slowStatusLeavesTheScreenFreeAndThePollStopsWithIt() throws Exception {
        MainActivity main = main();
        ((GlobalApplication) main.getApplication()).setMemberLevel("1");
        main.findViewById(R.id.base_menu1).performClick();
        Intent intent = started(LiveActivity.class);
        // The web stub is stopped only after MainActivity's own loads are done, and its port is
        // then taken by the slow server below.
        StubServers.settle(); // the main screen's images have come
        stubs.web.stop();
        // The slow server binds the port of server_address, so the app's requests reach it
        // unchanged. Closing it at the end of the try makes accept() throw, and the thread
        // returns.
        try (ServerSocket slow = new ServerSocket(URI.create(main.getString(R.string.server_address)).getPort())) {
            new Thread(() -> {
                while (true) try (Socket s = slow.accept()) { // every request answered after 1.5 s
                    Thread.sleep(1500);
                    // Every answer turns channel 1 on and the others off.
                    s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n<data><local live1=\"1\" live2=\"0\" live3=\"0\" live4=\"0\" live5=\"0\"/></data>".getBytes());
                } catch (Exception e) {
                    return; // closed
                }
            }).start();
            ActivityController<LiveActivity> screen = Robolectric.buildActivity(LiveActivity.class, intent).setup();
            screen.get().findViewById(R.id.live_menu1).performClick();
            // Right after setup the slow answer hasn't come, so channel 1 still counts as off.
            // Getting the toast at once shows the screen kept answering while the poll waited.
            assertEquals("생방송중이 아닙니다..", ShadowToast.getTextOfLatestToast());
            // Once the answer is shown, the same click plays channel 1.
            polled(screen.get()).findViewById(R.id.live_menu1).performClick();
            started(ContentVideoViewPlayer.class);

            // The last poll task is kept, the screen is destroyed, and 10 s of looper time pass.
            // Finding the same task object afterwards shows no poll was started after destroy.
            AsyncTask<?, ?, ?> last = screen.get().arrayLogin;
            screen.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertSame(last, screen.get().arrayLogin);
        }
    }

    /** Job 8: a channel with a password plays only after its own password. */
    @Test
    public void passwordChannelPlaysOnlyWithItsPassword() throws Exception {
        // Written before the screen opens, so its first poll already sees channel 4 as the only
        // one on.
        setLive("0", "0", "0", "1", "0");
        LiveActivity live = openLive();
        live.findViewById(R.id.live_menu4).performClick();
        // 1234 belongs to channel 2, not channel 4, so it is refused and nothing plays.
        answerPassword("1234");
        assertEquals("비밀번호가 일치하지 않습니다.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(live).getNextStartedActivity());

        live.findViewById(R.id.live_menu4).performClick();
        // 4321 is channel 4's own password, from the strPass4 extra.
        answerPassword("4321");
        Intent play = started(ContentVideoViewPlayer.class);
        assertEquals(playlist(live, 4), play.getStringExtra("strLink2"));
        assertEquals("l", play.getStringExtra("strNo"));
    }

    /** Job 9: the join button opens MemberActivity; a registration succeeds once, then the id is taken. */
    @Test
    public void joinRegistersNewMemberOnceThenRejectsSameId() throws Exception {
        Activity login = openLogin(main());
        // The same registration runs twice. The first is accepted, and the second finds its id
        // already taken.
        for (String expected : new String[]{"등록되었습니다.", "아이디가 중복됩니다, 다른 아이디를 입력하세요"}) {
            login.findViewById(R.id.login_join).performClick();
            // The join click only records an intent, and MemberActivity is built from it.
            Activity member = Robolectric.buildActivity(MemberActivity.class, started(MemberActivity.class)).setup().get();
            fill(member, "kim", "pw1", "pw1", "김철수", "010-5555-6666");
            member.findViewById(R.id.myinsert).performClick();
            assertTrue(expected, StubServers.until(() -> expected.equals(ShadowToast.getTextOfLatestToast())));
        }
    }

    /** Job 9 rules: MemberActivity's field checks answer with alerts before anything is sent. */
    @Test
    public void registrationFieldChecks() throws Exception {
        Activity login = openLogin(main());
        login.findViewById(R.id.login_join).performClick();
        Activity member = Robolectric.buildActivity(MemberActivity.class, started(MemberActivity.class)).setup().get();
        // Each row leaves empty or breaks one field, in form order, and the last column is the
        // alert expected for it.
        String[][] cases = {
                {"", "pw1", "pw1", "김철수", "010", "아이디를 입력하세요"},
                {"kim", "", "pw1", "김철수", "010", "비밀번호를 입력하세요"},
                {"kim", "pw1", "pw2", "김철수", "010", "비밀번호가 일치하지 않습니다"},
                {"kim", "pw1", "pw1", "", "010", "성함을 입력하세요"},
                {"kim", "pw1", "pw1", "김철수", "", "휴대폰번호를 입력하세요"}};
        for (String[] c : cases) {
            fill(member, c[0], c[1], c[2], c[3], c[4]);
            member.findViewById(R.id.myinsert).performClick();
            assertEquals(c[5], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        // After the looper settles, the absence of any toast shows that no registration request
        // went out and got an answer.
        StubServers.settle();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    // ---- the way there ----

    private MainActivity main() throws Exception {
        // no push notice, so the notice screen doesn't land among the started intents
        Files.write(new File(stubs.data, "push.txt").toPath(), new byte[0]);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the side list is the last of its loads; none may be in flight when the stub server stops
        assertTrue(StubServers.until(() -> main.adapter != null));
        while (shadowOf(main).getNextStartedActivity() != null) ; // its permission request
        return main;
    }

    /** As a guest: the live button, its alert, OK. */
    private Activity openLogin(MainActivity main) {
        main.findViewById(R.id.base_menu1).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("로그인을 하셔야 합니다", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog posts its button's click
        // The OK click recorded the start of LoginActivity, and the screen is built from that
        // intent.
        return Robolectric.buildActivity(LoginActivity.class, started(LoginActivity.class)).setup().get();
    }

    /** As a logged-in member (the login itself is the first test's). */
    private LiveActivity openLive() throws Exception {
        MainActivity main = main();
        ((GlobalApplication) main.getApplication()).setMemberLevel("1");
        main.findViewById(R.id.base_menu1).performClick();
        // Returns only after the first status poll's answer is shown, so channel states are known.
        return polled(Robolectric.buildActivity(LiveActivity.class, started(LiveActivity.class)).setup().get());
    }

    /** Waits for the status poll's answer to be shown. */
    private static LiveActivity polled(LiveActivity live) throws Exception {
        // arrayLogin is the latest poll task. AsyncTask marks it FINISHED only after its
        // onPostExecute has run.
        assertTrue(StubServers.until(() -> live.arrayLogin.getStatus() == AsyncTask.Status.FINISHED));
        return live;
    }

    private static Intent started(Class<?> screen) {
        // getNextStartedActivity removes the intent it returns, so successive calls take the
        // started screens in order.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void setLive(String... on) throws Exception {
        // The five values fill live1 to live5, and "1" marks a channel on: setLive("0", "0", "0",
        // "1", "0") turns on channel 4 only.
        String xml = String.format("<data><local live1=\"%s\" live2=\"%s\" live3=\"%s\" live4=\"%s\" live5=\"%s\"/></data>", (Object[]) on);
        Files.write(new File(stubs.data, "live.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    private static String playlist(Activity a, int channel) {
        // For channel 4 this gives server_live + ":1935/" + app_id + "4/stream1/playlist.m3u8".
        return a.getString(R.string.server_live) + ":1935/" + a.getString(R.string.app_id) + channel + "/stream1/playlist.m3u8";
    }

    private static void answerPassword(String password) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog posts its button's click
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * The fields go in form order: id, password, password again, name, phone.
     */
    private static void fill(Activity member, String id, String pw1, String pw2, String name, String phone) {
        type(member, R.id.send_id, id);
        type(member, R.id.send_pw1, pw1);
        type(member, R.id.send_pw2, pw2);
        type(member, R.id.send_name, name);
        type(member, R.id.send_phone, phone);
    }
}
