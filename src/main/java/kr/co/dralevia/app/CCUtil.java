package kr.co.dralevia.app;

import java.io.UnsupportedEncodingException;

public class CCUtil {

    // camera preview and video frame size (4:3), and the JPEG quality of a sent frame
    public static int video_width = 320;
    public static int video_height = 240;
    public static int video_quality = 50;

    // strings go to the room server as UTF-8, as PacketBuffer.readString reads them back
    public static byte[] stringToBytes(String str) {
        try {
            return str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return new byte[0];
        }
    }
}
