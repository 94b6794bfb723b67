/*
 * Records 8 kHz mono 16-bit PCM from the microphone on a background thread and hands each read
 * chunk to the registered listener. start() sets the shared recording flag before launching the
 * thread, because the thread's loop runs only while that flag is true. stop() clears the flag,
 * waits for the thread to leave its loop, and only then releases the recorder. The flag is read
 * and written under a private lock so both threads see its latest value. A listener must be set
 * before start(), since the loop calls it after every read.
 */
package kr.co.dralevia.app.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class AudioCapture {
    private static final int RECORDER_SAMPLERATE = 8000;
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Minimum buffer size the platform reports for this format; it sizes only the recorder's
     * internal buffer, while each read takes a fixed 640 bytes.
     */
    private static int BUFFER_SIZE = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);

    private final Object mutex = new Object();

    private AudioRecord recorder = null;
    private Thread captureThread = null;
    private boolean isNowRecording = false;

    public interface AudioCaptureListener {
        public void AudioCaptured(byte[] audio_data, int length);
    }

    private AudioCaptureListener listener = null;

    public void setListener(AudioCaptureListener listener) {
        this.listener = listener;
    }

    private void setRecording(boolean isRecording) {
        synchronized (mutex) {
            isNowRecording = isRecording;
            if (isNowRecording) mutex.notify();
        }
    }

    public boolean isRecording() {
        synchronized (mutex) {
            return isNowRecording;
        }
    }

    public void start() {
        if (!isRecording()) {
            setRecording(true);
            startCapture();
        }
    }

    public void stop() {
        if (isRecording() == true) {
            setRecording(false);
            // the capture thread reads the recorder until it leaves its loop
            try {
                captureThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
        }
    }

    private void startCapture() {
        Log.i("TovFace", "Starting the background thread to stream the audio data:" + BUFFER_SIZE);
        captureThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 640 bytes are 320 16-bit samples, which is 40 ms of audio at 8000 Hz.
                    byte sData[] = new byte[640];

                    recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING, BUFFER_SIZE);

                    recorder.startRecording();

                    while (isRecording()) {
                        // store data to the array
                        int len = recorder.read(sData, 0, 640);
                        // len is whatever read() returned and is passed on unchecked, including
                        // error codes. The listener gets the same array on every call and the next
                        // read overwrites it, so it must use or copy the data before returning.
                        listener.AudioCaptured(sData, len);
                    }

                    Log.d("TovFace", "AudioRecord finished recording");
                } catch (Exception e) {
                    // An exception ends the thread but leaves the flag set, so isRecording() keeps
                    // returning true until stop() is called.
                    Log.e("TovFace", "Exception: " + e);
                }
            }
        });
        captureThread.start();
    }
}
