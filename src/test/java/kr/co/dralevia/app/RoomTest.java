/* The video chat room, built from the intent the lobby starts; the other person is a LobbyTest.Peer. */
package kr.co.dralevia.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import kr.co.dralevia.app.LobbyTest.Peer;
import kr.co.dralevia.app.audio.AudioCapture;
import kr.co.dralevia.app.audio.AudioMerge;
import kr.co.dralevia.app.audio.AudioPlay;
import kr.co.dralevia.app.socket.PacketGenerator;
import kr.co.dralevia.app.socket.SocketClient;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import static kr.co.dralevia.app.LobbyTest.openLobby;
import static kr.co.dralevia.app.LobbyTest.packet;
import static kr.co.dralevia.app.LobbyTest.started;
import static kr.co.dralevia.app.StubServers.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each video-chat case under Robolectric. The server's side is played either by a
 * LobbyTest.Peer over the room stub's port, or by packets fed straight into onReceived.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomTest {
    /**
     * Supplies the room server that Peer connects to.
     */
    @Rule public StubServers stubs = new StubServers();

    /** The microphone gives 640 bytes of silence per 40 ms, as a real one (8 kHz, 16 bit), not in a busy loop. */
    @Before
    public void pacedMicrophone() {
        // Replaces the shadow microphone for every test, so the capture thread reads at the pace
        // of real audio.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // The 40 ms pause matches 640 bytes at 8000 samples a second with 2 bytes
                    // each, so capture does not spin a core.
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, so a thread that stops by interruption still
                    // sees it.
                    Thread.currentThread().interrupt();
                }
                // Claims the whole request was read, leaving the buffer as it is.
                return size;
            }
        });
    }

    @Test
    public void videoChat() throws Exception {
        // The peer is closed when the test ends, even on failure.
        try (Peer peer = new Peer(stubs.room.getPort())) {
            int roomNo = peer.createRoom("우리들의 방", "");
            LobbyActivity lobby = openLobby();
            // The lobby lists the room the peer created.
            assertTrue(until(() -> lobby.rooms.size() == 1));
            ((ListView) lobby.findViewById(R.id.lobby_list_room)).performItemClick(null, 0, 0);
            ActivityController<RoomActivity> controller =
                    Robolectric.buildActivity(RoomActivity.class, started(lobby, RoomActivity.class)).create();
            Speaker speaker = new Speaker();
            // Slot 1 of the room's AudioPlay array is replaced with the Speaker, which records
            // what it is given.
            ReflectionHelpers.<AudioPlay[]>getField(controller.get(), "audioPlay")[1] = speaker;
            controller.start().postCreate(null).resume().visible();
            RoomActivity room = controller.get();
            assertEquals("우리들의 방", ((TextView) room.findViewById(R.id.room_text_title)).getText().toString());

            ImageView slot = room.findViewById(R.id.room_image_video1);
            // An empty video slot has a white background.
            assertEquals(Color.WHITE, bg(slot));
            int appId = peer.join(roomNo, "");
            // The peer joining fills a slot, which turns black.
            assertTrue(until(() -> bg(slot) == Color.BLACK));

            byte[] jpeg = jpeg();
            // The buffer is 64 bytes longer than the JPEG to leave room for the packet header.
            // videoData returns the length actually used.
            byte[] p = new byte[jpeg.length + 64];
            peer.send(p, PacketGenerator.videoData(p, jpeg, jpeg.length));
            assertTrue(until(() -> ((BitmapDrawable) slot.getDrawable()).getBitmap() != null));
            // The decoded frame keeps the 32-pixel width the test JPEG was made with.
            assertEquals(32, ((BitmapDrawable) slot.getDrawable()).getBitmap().getWidth());

            byte[] pcm = new byte[640];
            for (int i = 0; i < pcm.length; i += 2) pcm[i + 1] = 4; // 0x0400 = 1024, little-endian
            peer.send(p, PacketGenerator.audioData(p, pcm, pcm.length));
            // Every sample is 1024. AudioMerge scales it by 0.9, giving 921.6, which is stored as
            // 921.
            assertTrue(until(() -> speaker.loudest == 921)); // 1024 * 0.9 from AudioMerge

            CameraView camera = (CameraView) ((ViewGroup) room.findViewById(R.id.room_layout_preview)).getChildAt(0);
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(camera).getFakeSurfaceHolder();
            // Iterates over a copy, so callbacks that change the holder's list while
            // surfaceCreated runs do not break the loop.
            for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) c.surfaceCreated(holder);
            // 320 × 240 × 3 / 2 is 115200 bytes, one YUV 4:2:0 frame at that size.
            shadowOf(ReflectionHelpers.<Camera>getField(camera, "mCamera")).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
            // The frame is sent to the peer as a type-32 packet that starts with this
            // participant's id.
            assertEquals(appId, peer.next(32).readInt());

            // Type 33 carries the microphone, which stays unsent until a headset is reported.
            assertFalse(peer.seen.contains(33)); // no headset yet: the microphone is not sent
            room.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
            // Runs the broadcast receiver on the main looper before waiting for the packet.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(appId, peer.next(33).readInt());

            room.findViewById(R.id.room_btn_exit).performClick();
            // Exit announces leaving with a type-17 packet.
            assertEquals(appId, peer.next(17).readInt());
            leave(controller);
        }
    }

    /** People in take slots 1..3 in order; a fifth gets none; out frees the slot for the next; bad ids are ignored. */
    @Test
    public void slots() throws Exception {
        LobbyActivity lobby = openLobby();
        // Feeds the lobby the packet that starts a room without a server, then builds the room
        // from the intent it started.
        lobby.onReceived(packet(84, 1, "", 2, 5), 0);
        ActivityController<RoomActivity> controller =
                Robolectric.buildActivity(RoomActivity.class, started(lobby, RoomActivity.class)).setup();
        RoomActivity room = controller.get();
        ImageView[] slots = {room.findViewById(R.id.room_image_video1),
                room.findViewById(R.id.room_image_video2), room.findViewById(R.id.room_image_video3)};
        // After id 6 joins, the third slot is still white.
        room.onReceived(packet(16, 6), 0);
        assertEquals(Color.WHITE, bg(slots[2]));
        room.onReceived(packet(16, 7), 0);
        // Ids 7 and 8 follow. By then every slot is taken, so 8 gets none.
        room.onReceived(packet(16, 8), 0); // a fifth person: no slot left
        room.onReceived(packet(32, 8, jpeg()), 0); // the fifth's frame shows nowhere
        for (ImageView slot : slots) {
            assertEquals(Color.BLACK, bg(slot));
            // No slot shows id 8's frame. Every bitmap stays null.
            assertNull(((BitmapDrawable) slot.getDrawable()).getBitmap());
        }

        room.onReceived(packet(17, 6), 0);
        // Id 6 leaving frees the second slot, so 6 was the one in it.
        assertEquals(Color.WHITE, bg(slots[1]));
        room.onReceived(packet(16, 1000), 0);
        room.onReceived(packet(16, -1), 0);
        room.onReceived(packet(17, 1000), 0);
        // Id 1000 and id -1 take no slot, and a leave for an unknown id frees nothing.
        assertEquals(Color.WHITE, bg(slots[1]));
        room.onReceived(packet(16, 9), 0);
        // The next real id takes the freed second slot.
        assertEquals(Color.BLACK, bg(slots[1]));

        room.findViewById(R.id.room_btn_exit).performClick();
        leave(controller);
    }

    /**
     * With two front cameras one is opened; a frame whose JPEG won't decode (Robolectric's YuvImage gives
     * none) is skipped. Left while the lobby has the socket back, as its onResume does, destroying the
     * room stops its audio.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraAndDestroy() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Two cameras registered as front-facing.
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(1, front);
        LobbyActivity lobby = openLobby();
        lobby.onReceived(packet(84, 1, "", 1), 0);
        ActivityController<RoomActivity> controller =
                Robolectric.buildActivity(RoomActivity.class, started(lobby, RoomActivity.class)).setup();
        RoomActivity room = controller.get();
        CameraView camera = (CameraView) ((ViewGroup) room.findViewById(R.id.room_layout_preview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(camera).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) c.surfaceCreated(holder);
        // Of the two, camera 0 is the one opened.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // Feeds one frame. With native graphics the JPEG does not decode, and the frame must be
        // skipped without error.
        shadowOf(ReflectionHelpers.<Camera>getField(camera, "mCamera")).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
        // Removes the registered cameras from the shadow's static list.
        ShadowCamera.clearCameraInfo();

        room.findViewById(R.id.room_btn_exit).performClick();
        // Hands the socket back to the lobby, so the server's reply to exit does not reach the
        // room. Stopping the audio below is then down to destroy alone.
        SocketClient.getInstance().setListener(lobby);
        controller.pause().stop().destroy();
        assertFalse(ReflectionHelpers.<AudioCapture>getField(room, "audioCapture").isRecording());
        assertFalse(ReflectionHelpers.<AudioMerge>getField(room, "audioMerge").isMerging());
    }

    /** After the exit button: the server's 85 stops the room's audio threads; then the activity is torn down. */
    private static void leave(ActivityController<RoomActivity> controller) throws Exception {
        AudioMerge merge = ReflectionHelpers.getField(controller.get(), "audioMerge");
        // The merge thread ends only after the server's reply arrives, so teardown waits for it.
        assertTrue(until(() -> !merge.isAlive()));
        controller.pause().stop().destroy();
    }

    private static int bg(ImageView slot) {
        // Slots use plain colour backgrounds, white when free and black when taken.
        return ((ColorDrawable) slot.getBackground()).getColor();
    }

    private static byte[] jpeg() {
        // A 32 × 24 solid red bitmap compressed at quality 80 serves as the test frame.
        Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    /** The room's speaker (AudioPlay for the merged sound), noting the loudest sample it is given. */
    static class Speaker extends AudioPlay {
        /**
         * Volatile because the audio thread writes it while the test thread polls it.
         */
        volatile int loudest;

        @Override
        public void putAudioData(short[] data, int length) {
            // Keeps the largest sample seen, then plays the data as usual.
            for (int i = 0; i < length; i++) loudest = Math.max(loudest, data[i]);
            super.putAudioData(data, length);
        }
    }
}
