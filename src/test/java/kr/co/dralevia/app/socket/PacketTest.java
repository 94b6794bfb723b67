/*
 * The room-server wire format as the app writes and reads it (PacketGenerator, PacketBuffer), and
 * SocketClient's receive loop dropping the connection on a malformed header.
 */
package kr.co.dralevia.app.socket;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import kr.co.dralevia.app.StubServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Checks the byte layout against PacketGenerator and PacketBuffer, and drives SocketClient against
 * a bare ServerSocket, not against the room server stub.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketTest {

    @Test
    public void framing() {
        byte[] p = new byte[128];
        // createRoom returns the whole packet length n, counting the 5-byte header (0xCC plus an
        // int length).
        int n = PacketGenerator.createRoom(p, "우리들의 방", "pw", "11");
        assertEquals((byte) 0xCC, p[0]);
        // The header carries only the body length, so n - 5.
        assertEquals(n - 5, PacketGenerator.decode_header(p));
        PacketBuffer b = new PacketBuffer();
        // Reading starts at offset 5, just after the header.
        b.setBuffer(p, 5);
        assertEquals(0x53, b.readByte());
        assertEquals(16, b.readInt()); // 5 Korean syllables * 3 bytes + a space, as UTF-8
        assertEquals("우리들의 방", b.readString(16));
        assertEquals("pw", b.readString(b.readInt()));
        assertEquals("11", b.readString(b.readInt()));
        // With every field read, getSize equals the body length, so no bytes were left over.
        assertEquals(n - 5, b.getSize());

        n = PacketGenerator.joinRoom(p, 0x01020304, "");
        // A 9-byte body: command 0x54, the room index big-endian as 1,2,3,4, then a zero length
        // for the empty password.
        assertArrayEquals(new byte[] {(byte) 0xCC, 0, 0, 0, 9, 0x54, 1, 2, 3, 4, 0, 0, 0, 0}, java.util.Arrays.copyOf(p, n));

        b.setBuffer(p);
        b.writeInt(-2);
        b.writeInt(0xFFFA);
        // Big-endian two's complement: -2 is FF FF FF FE and 0xFFFA is 00 00 FF FA, whose last
        // byte is -6 as a signed byte.
        assertArrayEquals(new byte[] {-1, -1, -1, -2, 0, 0, -1, -6}, java.util.Arrays.copyOf(p, 8));
        b.setBuffer(p, 0);
        assertEquals(-2, b.readInt());
        assertEquals(0xFFFA, b.readInt());
        // Round trips the largest allowed body, 0xFFFA, and 0x80C8, whose low byte has its top bit
        // set, so a sign-extended byte would show up in the result.
        assertEquals(0xFFFA, PacketGenerator.decode_header(PacketGenerator.encode_header(0xFFFA)));
        assertEquals(0x80C8, PacketGenerator.decode_header(PacketGenerator.encode_header(0x80C8)));
    }

    /** A good packet reaches onReceived whole; a header not starting 0xCC, or a body over 0xFFFA, drops the connection. */
    @Test
    public void receiveLoopDropsBadHeaders() throws Exception {
        List<String> events = new ArrayList<>();
        SocketClient client = SocketClient.getInstance();
        client.setListener(new SocketClientListener() {
            public void onConnected() { events.add("connected"); }
            public void onReceived(byte[] buf, int len) { events.add("received " + len + " " + buf[len - 1]); }
            public void onDisconnected() { events.add("disconnected"); }
            public void onConnectFailure() { events.add("failure"); }
            public void onDisconnectFailure() { }
        });
        // The first packet starts with 0xCD instead of 0xCC; the second declares a length of
        // 0xFFFB, one over the limit, and sends no body.
        byte[][] bad = {{(byte) 0xCD, 0, 0, 0, 1, 0x52}, {(byte) 0xCC, 0, 0, (byte) 0xFF, (byte) 0xFB}};
        // Port 0 on loopback takes any free port, which the singleton client is then pointed at.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            client.ip = "127.0.0.1";
            client.port = server.getLocalPort();
            // The same client connects again for each bad case, and the events are cleared first.
            for (byte[] packet : bad) {
                events.clear();
                client.connect();
                try (Socket s = server.accept()) {
                    OutputStream out = s.getOutputStream();
                    // A good packet with body length 3 (command 85, then 7, 9); onReceived should
                    // get all 8 bytes, header included, with 9 as the last byte.
                    out.write(new byte[] {(byte) 0xCC, 0, 0, 0, 3, 85, 7, 9});
                    out.write(packet);
                    out.flush();
                    assertTrue(StubServers.until(() -> events.contains("disconnected")));
                }
                // The exact order, with nothing else reported, shows the good packet was delivered
                // before the bad header dropped the connection.
                assertEquals(List.of("connected", "received 8 9", "disconnected"), events);
                assertTrue(!client.isConnected());
            }
        }
    }
}
