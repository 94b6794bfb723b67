/*
 * Test helper: a JUnit rule that starts the stub servers for each test (the web backend on
 * server_address's port with a fresh copy of stubs/data, the room server on a free port that
 * SocketClient is pointed at) and stops them after; plus waiting for the app's background work
 * and trapping the app's System.exit.
 */
package kr.co.dralevia.app;

import android.os.Looper;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import kr.co.dralevia.app.socket.SocketClient;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import stubs.RoomServer;
import stubs.WebBackend;

import static org.robolectric.Shadows.shadowOf;

public class StubServers extends ExternalResource {

    public WebBackend web;
    public RoomServer room;
    /** the backend's data folder, a copy of stubs/data that a test may edit */
    public File data;

    @Override
    protected void before() throws Exception {
        data = Files.createTempDirectory("stubdata").toFile();
        Path from = new File("stubs/data").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = data.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        int port = URI.create(RuntimeEnvironment.getApplication().getString(R.string.server_address)).getPort();
        web = new WebBackend(port, data);
        web.start();
        room = new RoomServer(0);
        room.start();
        SocketClient.getInstance().ip = "127.0.0.1";
        SocketClient.getInstance().port = room.getPort();
    }

    @Override
    protected void after() {
        SocketClient client = SocketClient.getInstance();
        if (client.isConnected()) client.disconnect_real();
        web.stop();
        room.stop();
    }

    /** Runs the main looper, with short pauses for the app's background threads, for about a second. */
    public static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(50);
        }
    }

    /** Runs the main looper until the condition holds (at most 10 s); returns whether it did. */
    public static boolean until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return true;
            sleep(50);
        }
        return false;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the action with System.exit trapped; returns the exit status asked for, or null. */
    @SuppressWarnings("removal")
    public static Integer exitStatus(Runnable action) {
        final Integer[] status = {null};
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int s) {
                status[0] = s;
                throw new SecurityException("exit " + s);
            }
        });
        try {
            action.run();
        } catch (SecurityException e) {
            // the trapped exit
        } finally {
            System.setSecurityManager(previous);
        }
        return status[0];
    }
}
