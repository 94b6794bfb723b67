/*
 * Plays 8 kHz mono 16-bit PCM through an AudioTrack in two ways. play() writes straight from the
 * caller's thread, while putAudioData() copies a block into a queue that a background thread
 * drains into the track. start() creates and starts the track before launching that thread. stop()
 * clears the shared flag, joins the thread, then stops and releases the track. One lock guards
 * both the flag and the queue, and both entry points do nothing unless playing.
 */
package kr.co.dralevia.app.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.util.ArrayList;

public class AudioPlay {
    public void putAudioData(short[] play_data, int len) {
        if (isPlaying() == true) {
            AudioData ad = new AudioData();
            // Copying lets the caller reuse its array at once. len above 320 overflows the fixed
            // buffer and makes arraycopy throw.
            System.arraycopy(play_data, 0, ad.buf, 0, len);
            ad.size = len;
            synchronized (mutex) {
                list.add(ad);
            }
        }
    }

    /**
     * One queued block of at most 320 samples; size counts the valid ones.
     */
    class AudioData {

        public short[] buf = new short[320];

        public int size;
    }

    private static final int RECORDER_SAMPLERATE = 8000;
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    private static int BUFFER_SIZE = AudioTrack.getMinBufferSize(RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);

    private final Object mutex = new Object();

    private AudioTrack audioTrack = null;
    private Thread playingThread = null;
    private boolean isNowPlaying = false;

    private ArrayList<AudioData> list = new ArrayList<AudioData>();

    private void setPlaying(boolean isPlaying) {
        synchronized (mutex) {
            isNowPlaying = isPlaying;
            if (isNowPlaying) mutex.notify();
        }
    }

    public boolean isPlaying() {
        synchronized (mutex) {
            return isNowPlaying;
        }
    }

    public void start() {
        if (!isPlaying()) {
            setPlaying(true);
            startPlay();
        }
    }

    public void stop() {
        if (isPlaying() == true) {
            // Teardown runs only once a track exists, because start() sets the flag before
            // startPlay() creates it.
            if (audioTrack != null) {
                setPlaying(false);
                // the play thread writes to the track until it leaves its loop
                try {
                    playingThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
                Log.d("TovFace", "AudioPlay Stop");
            }
        }
    }

    public void play(short[] play_data, int len) {
        if (isPlaying() == true) {
            try {
                audioTrack.write(play_data, 0, len);
            } catch (Exception e) {
                Log.e("TovFace", "Exception: " + e);
            }
        }
    }


    private void startPlay() {
        // A 640-byte buffer holds 320 samples, which is 40 ms at 8000 Hz, or one queued block.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, RECORDER_SAMPLERATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 640, AudioTrack.MODE_STREAM);
        audioTrack.play();
        Log.d("TovFace", "AudioPlay Start");
        playingThread = new Thread(playThread);
        playingThread.start();
    }

    Runnable playThread = new Runnable() {
        @Override
        public void run() {
            try {
                // Spins without waiting, taking blocks oldest first; the lock is held only while
                // removing from the list.
                while (isPlaying()) {
                    AudioData ad = null;
                    synchronized (mutex) {
                        if (list.size() > 0) {
                            ad = list.remove(0);
                        }
                    }
                    if (ad != null) {
                        // Writes all but the last 8 samples of each block. For example, a
                        // 320-sample block plays 312 samples.
                        audioTrack.write(ad.buf, 0, ad.size - 8);
                    }
                }
            } catch (Exception e) {
                // An exception ends the thread but leaves the flag set, so queued blocks stop
                // playing until stop() and start() are called again.
                Log.e("TovFace", "Exception: " + e);
            }
        }
    };

}
