// Stand-in for the app's video chat room server (SocketClient ip:port, BACKEND.md section 2),
// for tests and local runs. Plain TCP on 127.0.0.1, one thread per client.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RoomServer {
    private static final int MAX_BODY = 0xFFFA, MAX_USERS = 4, MAX_IDS = 1000;

    private final int requestedPort;
    private ServerSocket server;
    private Thread acceptor;
    private volatile boolean running;

    // Everything below is guarded by `lock`.
    private final Object lock = new Object();
    private final Client[] clients = new Client[MAX_IDS]; // index = client id (1..999)
    private final Map<Integer, Room> rooms = new TreeMap<>();
    private int nextRoom = 1;

    private static class Room {
        final int idx;
        final String title, password, config, user;
        final Client creator;
        final List<Client> members = new ArrayList<>();

        Room(int idx, String title, String password, String config, Client creator) {
            this.idx = idx; this.title = title; this.password = password; this.config = config;
            this.creator = creator; this.user = "user" + creator.id;
        }
    }

    private static class Client {
        final int id;
        final Socket socket;
        final OutputStream out;
        Room room;

        Client(int id, Socket socket) throws IOException {
            this.id = id; this.socket = socket; this.out = socket.getOutputStream();
        }

        /** Sends one packet: 0xCC, int body length, body. On failure the connection is closed. */
        void send(byte[] body) {
            if (body.length > MAX_BODY) return; // the app would drop the connection on it
            byte[] p = ByteBuffer.allocate(5 + body.length).put((byte) 0xCC).putInt(body.length).put(body).array();
            synchronized (this) {
                try { out.write(p); out.flush(); } catch (IOException e) { close(); }
            }
        }

        void close() {
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    public RoomServer(int port) { this.requestedPort = port; }

    public static void main(String[] a) throws IOException {
        RoomServer s = new RoomServer(6000);
        s.start();
        System.out.println("RoomServer listening on 127.0.0.1:" + s.getPort());
    }

    public void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort));
        running = true;
        acceptor = new Thread(this::acceptLoop, "RoomServer-accept");
        acceptor.start(); // not a daemon: keeps the JVM alive until stop()
    }

    public int getPort() { return server.getLocalPort(); }

    public void stop() {
        running = false;
        try { if (server != null) server.close(); } catch (IOException ignored) { }
        synchronized (lock) {
            for (Client c : clients) if (c != null) c.close();
        }
        // The port is only free once the blocked accept() has returned.
        try { if (acceptor != null) acceptor.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    private void acceptLoop() {
        while (running) {
            Socket s;
            try { s = server.accept(); } catch (IOException e) { return; }
            Thread t = new Thread(() -> serve(s), "RoomServer-client");
            t.setDaemon(true);
            t.start();
        }
    }

    private void serve(Socket s) {
        Client c = null;
        try (s) {
            synchronized (lock) {
                for (int id = 1; id < MAX_IDS && c == null; id++)
                    if (clients[id] == null) clients[id] = c = new Client(id, s);
                if (c == null || !running) return; // no free id, or stopped meanwhile
            }
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] head = new byte[5];
            while (true) {
                in.readFully(head);
                int len = ByteBuffer.wrap(head, 1, 4).getInt();
                if ((head[0] & 0xFF) != 0xCC || len < 1 || len > MAX_BODY) return;
                byte[] body = new byte[len];
                in.readFully(body);
                handle(c, ByteBuffer.wrap(body));
            }
        } catch (IOException | RuntimeException e) {
            // connection closed or malformed packet: drop the client
        } finally {
            if (c != null) {
                synchronized (lock) {
                    leave(c, false);
                    Client gone = c;
                    rooms.values().removeIf(r -> r.creator == gone && r.members.isEmpty());
                    clients[c.id] = null;
                }
            }
        }
    }

    private void handle(Client c, ByteBuffer b) throws IOException {
        int cmd = b.get() & 0xFF;
        switch (cmd) {
            case 0x52 -> sendRoomList(c);
            case 0x53 -> {
                String title = str(b), password = str(b), config = str(b);
                synchronized (lock) {
                    Room r = new Room(nextRoom++, title, password, config, c);
                    rooms.put(r.idx, r);
                    c.send(new Body(83).i(r.idx).bytes());
                }
            }
            case 0x54 -> {
                int idx = b.getInt();
                join(c, idx, str(b));
            }
            case 0x55 -> { synchronized (lock) { leave(c, true); } }
            case 0x61, 0x62 -> relay(c, cmd == 0x61 ? 32 : 33, data(b));
            default -> { } // 0x50 pong, 0x51 login and unknown commands: ignored
        }
    }

    private void sendRoomList(Client c) {
        synchronized (lock) {
            Body out = new Body(82).i(rooms.size());
            for (Room r : rooms.values())
                out.i(r.idx).s(r.title).i(r.password.isEmpty() ? 0 : 1).i(r.members.size()).i(MAX_USERS).s(r.user);
            c.send(out.bytes());
        }
    }

    private void join(Client c, int idx, String password) {
        synchronized (lock) {
            Room r = rooms.get(idx);
            if (r != null && c.room == r) { // already in: just answer again
                c.send(joined(c, r));
                return;
            }
            String refusal = r == null ? "3" : r.members.size() >= MAX_USERS ? "1" : !r.password.equals(password) ? "2" : null;
            if (refusal != null) {
                c.send(new Body(84).i(0).s(refusal).bytes());
                return;
            }
            leave(c, false); // switching rooms
            c.send(joined(c, r));
            byte[] in = new Body(16).i(c.id).bytes();
            for (Client m : r.members) m.send(in);
            r.members.add(c);
            c.room = r;
        }
    }

    /** 84 success answer: people in the room counting c, then the other members' ids. */
    private static byte[] joined(Client c, Room r) {
        List<Client> others = new ArrayList<>(r.members);
        others.remove(c);
        Body out = new Body(84).i(1).s("").i(others.size() + 1);
        for (Client m : others) out.i(m.id);
        return out.bytes();
    }

    /** Takes c out of its room (caller holds lock); 17 to the others, room deleted when empty. */
    private void leave(Client c, boolean answer) {
        Room r = c.room;
        if (r != null) {
            r.members.remove(c);
            c.room = null;
            byte[] out = new Body(17).i(c.id).bytes();
            for (Client m : r.members) m.send(out);
            if (r.members.isEmpty()) rooms.remove(r.idx);
        }
        if (answer) c.send(new Body(85).bytes());
    }

    private void relay(Client c, int cmd, byte[] data) {
        List<Client> to;
        synchronized (lock) {
            if (c.room == null) return;
            to = new ArrayList<>(c.room.members);
        }
        byte[] out = new Body(cmd).i(c.id).i(data.length).b(data).bytes();
        for (Client m : to) if (m != c) m.send(out);
    }

    private static byte[] data(ByteBuffer b) throws IOException {
        int n = b.getInt();
        if (n < 0 || n > b.remaining()) throw new IOException("bad length " + n);
        byte[] d = new byte[n];
        b.get(d);
        return d;
    }

    private static String str(ByteBuffer b) throws IOException {
        return new String(data(b), StandardCharsets.UTF_8);
    }

    /** Builds a packet body: command byte, then big-endian ints and length-prefixed UTF-8 strings. */
    private static class Body {
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        Body(int cmd) { buf.write(cmd); }

        Body i(int v) {
            buf.write(v >>> 24); buf.write(v >>> 16); buf.write(v >>> 8); buf.write(v);
            return this;
        }

        Body b(byte[] d) { buf.writeBytes(d); return this; }

        Body s(String v) { byte[] d = v.getBytes(StandardCharsets.UTF_8); return i(d.length).b(d); }

        byte[] bytes() { return buf.toByteArray(); }
    }
}
