/*
 * The video chat lobby, reached as a user does (MainActivity's drawer row 100004). Other people are
 * plain sockets on the stub room server using the app's own packets. Helpers shared with RoomTest.
 */
package kr.co.dralevia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kr.co.dralevia.app.socket.PacketBuffer;
import kr.co.dralevia.app.socket.PacketGenerator;
import kr.co.dralevia.app.socket.SocketClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static kr.co.dralevia.app.StubServers.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs under Robolectric, so started activities are only recorded and each test builds the next
 * screen itself from the recorded intent.
 */
@RunWith(RobolectricTestRunner.class)
public class LobbyTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own stub
     * servers; stubs.room is the room server that the peers and the app both connect to.
     */
    @Rule public StubServers stubs = new StubServers();

    @Test
    public void lobby() throws Exception {
        // Try-with-resources closes all four sockets at the end, which also ends each peer's
        // reader thread.
        try (Peer a = new Peer(stubs.room.getPort()); Peer b = new Peer(stubs.room.getPort());
             Peer c = new Peer(stubs.room.getPort()); Peer d = new Peer(stubs.room.getPort())) {
            // Both rooms exist before the lobby opens, so the first list already holds them; only
            // Alpha has a password.
            a.createRoom("Charlie 방", "");
            a.createRoom("Alpha 방", "1234");
            LobbyActivity lobby = openLobby();
            // Alpha, created after Charlie, is listed first (newest first), and it carries the (s)
            // mark because it has a password; both still read 0 of 4.
            assertTrue(until(() -> rows(lobby).equals(List.of("(s)Alpha 방 0/4", "Charlie 방 0/4"))));

            // Bravo is created after the lobby has loaded its list, so it only appears after a
            // refresh.
            int full = a.createRoom("Bravo 방", "");
            // All four peers join Bravo, which fills it to 4 of 4; join asserts that each answer
            // is a success.
            for (Peer p : new Peer[] {a, b, c, d}) p.join(full, "");
            List<String> newest = List.of("Bravo 방 4/4", "(s)Alpha 방 0/4", "Charlie 방 0/4");
            // Menu item 0 refreshes the list; Bravo, the newest room, now comes first.
            menu(lobby, 0); // 새로고침
            assertTrue(until(() -> rows(lobby).equals(newest)));
            // Each extra argument clicks an item in the list dialog that opens next: item 1 opens
            // the sort list, then its item 1 sorts by title.
            menu(lobby, 1, 1); // 정렬 → 제목순
            assertTrue(until(() -> rows(lobby).equals(List.of("(s)Alpha 방 0/4", "Bravo 방 4/4", "Charlie 방 0/4"))));
            menu(lobby, 1, 0); // 정렬 → 등록순
            assertTrue(until(() -> rows(lobby).equals(newest)));

            ListView list = lobby.findViewById(R.id.lobby_list_room);
            // Row 0 is the full Bravo room, so tapping it only toasts MsgFull.
            list.performItemClick(null, 0, 0);
            assertTrue(until(() -> toasted(lobby, R.string.MsgFull)));
            // Row 1 is Alpha, which has a password, so the lobby asks for it in a dialog tagged
            // getPassword; "0000" does not match "1234".
            list.performItemClick(null, 1, 1);
            AlertDialog password = dialog(lobby, "getPassword");
            ((EditText) password.findViewById(R.id.getpassword_edit_password)).setText("0000");
            password.getButton(BUTTON_POSITIVE).performClick();
            assertTrue(until(() -> toasted(lobby, R.string.MsgIncorrect)));

            // A three-letter title is refused with an alert that needs at least four characters.
            menu(lobby, 2); // 방 생성
            fillCreateRoom(lobby, "abc", "", 0);
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("방제목을 4글자 이상으로 입력하세요", shadowOf(alert).getMessage().toString());
            // The existing comment says the create dialog asks again, so fillCreateRoom can fill
            // it a second time.
            alert.getButton(BUTTON_POSITIVE).performClick(); // asks again
            fillCreateRoom(lobby, "우리들의 방", "", 0);
            // A valid title starts RoomActivity with that title and 0 for the other users.
            Intent room = started(lobby, RoomActivity.class);
            assertEquals("우리들의 방", room.getStringExtra("title"));
            assertEquals(0, room.getIntExtra("usercount", -1));
        }
    }

    /**
     * The server's empty list toasts; a room whose title, usercount and maxuser are all empty is not
     * listed; registration order is by room number (10 is newer than 9).
     */
    @Test
    public void roomList() throws Exception {
        LobbyActivity lobby = openLobby();
        // The stub room server starts with no rooms, so opening the lobby alone produces this
        // toast.
        assertTrue(until(() -> "대화방이 없습니다.".equals(ShadowToast.getTextOfLatestToast())));
        // After the count 3 come three records: the first has an empty title and zero counts and
        // is dropped, room 10 is listed before room 9, and room 9's empty title leaves a row that
        // starts with a space.
        lobby.onReceived(packet(82, 3, 1, "", 0, 0, 0, "", 10, "닫힌 방", 1, 1, 4, "user2", 9, "", 0, 2, 4, "user3"), 0);
        assertEquals(List.of("(s)닫힌 방 1/4", " 2/4"), rows(lobby));
    }

    /** 84 answers: in → RoomActivity with the others' ids; a refusal other than full (1) or wrong password (2) → MsgDenied. */
    @Test
    public void joinAnswers() throws Exception {
        LobbyActivity lobby = openLobby();
        // Result 1 (in), an empty string, then a member count of 3 that includes the joiner, then
        // the other two ids; the lobby passes 3 - 1 = 2 users and pads the ids to four slots with
        // zeros.
        lobby.onReceived(packet(84, 1, "", 3, 11, 12), 0);
        Intent room = started(lobby, RoomActivity.class);
        assertEquals(2, room.getIntExtra("usercount", -1));
        assertArrayEquals(new int[] {11, 12, 0, 0}, room.getIntArrayExtra("useridx"));

        // A refusal with reason "3", which is neither full nor wrong password, falls to the
        // generic denial toast.
        lobby.onReceived(packet(84, 0, "3"), 0);
        assertTrue(toasted(lobby, R.string.MsgDenied));
    }

    /** CreateRoomDialog's radios give the room type; title (trimmed by the lobby) and password go out as typed. */
    @Test
    public void createRoomTypes() throws Exception {
        // A bare loopback socket replaces the room server here; the port must be set before
        // openLobby, because the drawer row connects while the lobby is being opened.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            SocketClient.getInstance().port = server.getLocalPort();
            LobbyActivity lobby = openLobby();
            // Accepts the single connection that the app makes.
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                // Index 0 means no radio is checked (fillCreateRoom clears the group); the
                // expected type strings line up by index.
                int[] radios = {0, R.id.createroom_radio1, R.id.createroom_radio2, R.id.createroom_radio3};
                String[] types = {"1", "11", "111", "1111"};
                for (int i = 0; i < 4; i++) {
                    menu(lobby, 2);
                    fillCreateRoom(lobby, "  방 " + i + " 이름 ", "비번" + i, radios[i]);
                    byte[] p;
                    // Skips the app's other packets until byte 5, the command, is 0x53 (83), the
                    // same command whose answer Peer.createRoom waits for.
                    do p = read(in); while (p[5] != 0x53);
                    PacketBuffer b = fields(p);
                    // Each string is an int length followed by its bytes; the title arrives
                    // without the spaces typed around it, while the password arrives as typed.
                    assertEquals("방 " + i + " 이름", b.readString(b.readInt()));
                    assertEquals("비번" + i, b.readString(b.readInt()));
                    assertEquals(types[i], b.readString(b.readInt()));
                }
            }
        }
    }

    // --- helpers, also used by RoomTest ---

    /** MainActivity's drawer row 100004 connects; the LobbyActivity it then starts, built from its intent. */
    static LobbyActivity openLobby() throws Exception {
        // The drawer's adapter is filled asynchronously from the backend, so this waits before
        // scanning the rows for number 100004.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView side = main.findViewById(R.id.listview_side);
        assertTrue(until(() -> side.getAdapter() != null));
        int row = 0;
        while (!((DataCenter) side.getAdapter().getItem(row)).getNo().equals("100004")) row++;
        side.performItemClick(null, row, row);
        // Robolectric does not launch the recorded LobbyActivity intent, so the activity is built
        // from it here.
        return Robolectric.buildActivity(LobbyActivity.class, started(main, LobbyActivity.class)).setup().get();
    }

    /** The next activity of that class the app starts. */
    static Intent started(Activity from, Class<?> cls) throws Exception {
        // A one-slot array carries the result out of the lambda. Every recorded intent is consumed
        // while searching, including non-matching ones, and intents without a component are
        // skipped.
        Intent[] found = {null};
        assertTrue(until(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
            return found[0] != null;
        }));
        return found[0];
    }

    /** Taps the menu button, then the given item of each list dialog that opens. */
    static void menu(LobbyActivity lobby, int... items) {
        // Idling the main looper at the end runs any work that the item clicks posted before the
        // caller asserts.
        lobby.findViewById(R.id.lobby_btn_menu).performClick();
        for (int item : items) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Idling first lets a pending DialogFragment transaction attach; the fragment must be showing
     * under that tag.
     */
    static AlertDialog dialog(LobbyActivity lobby, String tag) {
        shadowOf(getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) lobby.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Fills in the open CreateRoomDialog and confirms it (radio 0: none checked). */
    static void fillCreateRoom(LobbyActivity lobby, String title, String password, int radio) {
        AlertDialog d = dialog(lobby, "createRoom");
        ((EditText) d.findViewById(R.id.createroom_edit_title)).setText(title);
        ((EditText) d.findViewById(R.id.createroom_edit_password)).setText(password);
        // Clearing the group that holds radio1 leaves no type chosen, which is the case
        // createRoomTypes expects to give "1".
        if (radio == 0) ((RadioGroup) d.findViewById(R.id.createroom_radio1).getParent()).clearCheck();
        else ((RadioButton) d.findViewById(radio)).setChecked(true);
        d.getButton(BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Only the latest toast is compared, so an earlier toast with the same message does not count.
     */
    static boolean toasted(Activity a, int message) {
        return a.getString(message).equals(ShadowToast.getTextOfLatestToast());
    }

    /** The lobby's rows as shown: title and people. */
    static List<String> rows(LobbyActivity lobby) {
        ListView list = lobby.findViewById(R.id.lobby_list_room);
        List<String> rows = new ArrayList<>();
        // Each row view is built afresh with no recycled view; title and people are joined by one
        // space, so an empty title gives a row that starts with a space.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) v.findViewById(R.id.room_text_title)).getText() + " "
                    + ((TextView) v.findViewById(R.id.room_text_people)).getText());
        }
        return rows;
    }

    /** A packet as the room server sends it: command, then ints, strings and byte arrays (int length first). */
    static byte[] packet(int command, Object... fields) {
        // Writing starts at offset 5 to leave room for the header, which is filled in last, once
        // the body size is known.
        byte[] p = new byte[65535];
        PacketBuffer b = new PacketBuffer();
        b.setBuffer(p, 5);
        b.writeByte((byte) command);
        for (Object f : fields) {
            if (f instanceof Integer) {
                b.writeInt((Integer) f);
            } else {
                // Any field that is neither an Integer nor a String must be a byte array; both
                // strings and byte arrays go out as an int length followed by the bytes.
                byte[] s = f instanceof String ? CCUtil.stringToBytes((String) f) : (byte[]) f;
                b.writeInt(s.length);
                b.writeBytes(s, s.length);
            }
        }
        // getSize counts only what was written after the header, as the final copy to getSize() +
        // 5 shows.
        System.arraycopy(PacketGenerator.encode_header(b.getSize()), 0, p, 0, 5);
        return Arrays.copyOf(p, b.getSize() + 5);
    }

    static PacketBuffer fields(byte[] packet) {
        PacketBuffer b = new PacketBuffer();
        // Offset 6 skips the 5-byte header and the command byte, so the first read is the first
        // field.
        b.setBuffer(packet, 6);
        return b;
    }

    /**
     * The 5-byte header gives the body length; the array grows to header plus body, and the body
     * is read into place. Stream end surfaces as an IOException.
     */
    static byte[] read(DataInputStream in) throws IOException {
        byte[] head = new byte[5];
        in.readFully(head);
        byte[] p = Arrays.copyOf(head, 5 + PacketGenerator.decode_header(head));
        in.readFully(p, 5, p.length - 5);
        return p;
    }

    /** Another person on a plain socket; what the server sends is queued as it comes. */
    static class Peer implements Closeable {
        private final Socket socket;
        private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        /**
         * Holds each command as an unsigned value (masked with 0xFF); it is added before the
         * packet is queued.
         */
        final Set<Integer> seen = ConcurrentHashMap.newKeySet(); // commands received so far

        Peer(int port) throws IOException {
            socket = new Socket(InetAddress.getLoopbackAddress(), port);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            Thread reader = new Thread(() -> {
                try {
                    // The loop body reads a packet and records its command first, then the update
                    // step queues it; it runs until the socket is closed and the read throws.
                    for (byte[] p; ; received.add(p)) seen.add((p = read(in))[5] & 0xFF);
                } catch (IOException closed) {
                    // done
                }
            });
            // As a daemon, a reader that is still blocked cannot keep the JVM alive.
            reader.setDaemon(true);
            reader.start();
        }

        /**
         * Only the first length bytes are sent; the PacketGenerator builders return that length.
         */
        void send(byte[] packet, int length) throws IOException {
            socket.getOutputStream().write(packet, 0, length);
        }

        /** The fields of the next packet with that command (others are skipped). */
        PacketBuffer next(int command) throws InterruptedException {
            // Each wait allows up to 10 seconds; packets with other commands are dropped for good,
            // so a later next call cannot see them.
            for (byte[] p; ; ) {
                assertNotNull("no packet " + command, p = received.poll(10, TimeUnit.SECONDS));
                if ((p[5] & 0xFF) == command) return fields(p);
            }
        }

        int createRoom(String title, String password) throws Exception {
            // The first int of the 83 answer is returned, and lobby() passes it to join as the
            // room number.
            byte[] p = new byte[256];
            send(p, PacketGenerator.createRoom(p, title, password, "1"));
            return next(83).readInt();
        }

        /** Joins; returns the first other member's id (0 if none). */
        int join(int room, String password) throws Exception {
            byte[] p = new byte[256];
            send(p, PacketGenerator.joinRoom(p, room, password));
            PacketBuffer b = next(84);
            assertEquals(1, b.readInt());
            b.readString(b.readInt());
            // The member count includes the joiner, so a count of 1 means no one else is in the
            // room and 0 is returned.
            return b.readInt() > 1 ? b.readInt() : 0;
        }

        @Override
        public void close() throws IOException {
            // Closing the socket makes the reader's blocked read throw, ending its thread.
            socket.close();
        }
    }
}
