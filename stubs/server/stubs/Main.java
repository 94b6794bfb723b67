/*
 * Starts both stand-in servers for a local run: the web backend on 127.0.0.1:18080 (the app's
 * server_address) with the data in stubs/data, and the video chat room server on 127.0.0.1:6000.
 * Run from the project root; stop with Ctrl-C.
 */
package stubs;

import java.io.File;
import java.io.IOException;

public class Main {
    public static void main(String[] args) throws IOException {
        new WebBackend(18080, new File("stubs/data")).start();
        new RoomServer(6000).start();
        System.out.println("stubs: web backend on 127.0.0.1:18080, room server on 127.0.0.1:6000");
    }
}
