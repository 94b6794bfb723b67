/*
 * Loops microphone audio back to the speaker through echo-cancelling native methods from the
 * loaded "speex" library. start() initialises the canceller, sets the shared flag and launches a
 * thread. That thread records 8 kHz mono PCM, passes each block with the previously played block
 * to echoCancellerProcess, and writes the result to an AudioTrack. stop() clears the flag, joins
 * the thread unless called from it, closes the canceller and releases recorder and track. The
 * capture thread calls stop() itself when its loop ends or fails, so teardown runs whichever side
 * stops first.
 */
package kr.co.dralevia.app.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

public class AudioCapturePlay {
    static {
        Log.i("TovFace", "loading library:" + Build.CPU_ABI + "," + Build.CPU_ABI2);
        try {
            System.loadLibrary("speex");
        }catch(Throwable t){
            Log.i("TovFace", "라이브러리 로드 실패");
        }
        Log.i("TovFace", "로드 프로세스 끝");
    }

    public native int echoCancellerInit();

    /**
     * Called with the block just captured, the block last written to the track, and an array that
     * receives the processed samples.
     */
    public native int echoCancellerProcess(short[] in1, short[] in2, short[] out);

    public native int echoCancellerClose();

    private static final int RECORDER_SAMPLERATE = 8000;
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Sizes the recorder buffer and all three working arrays, though each pass reads and writes at
     * most 256 samples.
     */
    private static int BUFFER_SIZE = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);

    private final Object mutex = new Object();

    private AudioTrack audioTrack = null;
    private AudioRecord recorder = null;
    private Thread recordingThread = null;
    private boolean isNowRecording = false;

    private AudioCapture.AudioCaptureListener listener = null;

    public void setListener(AudioCapture.AudioCaptureListener listener) {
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
        Log.d("TovFace", "CapPlay Start");
        if (!isRecording()) {
            echoCancellerInit();
            setRecording(true);
            startCapture();
        }
    }

    public void stop() {
        Log.d("TovFace", "CapPlay Stop");
        // The flag check makes a second call return early. When another thread has already
        // stopped, the capture thread's own stop() call releases nothing again.
        if (isRecording() == true) {
            setRecording(false);
            // the capture thread uses the echo canceller, recorder and track until it leaves its loop
            if (recordingThread != Thread.currentThread()) {
                try {
                    recordingThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            echoCancellerClose();
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
            if (audioTrack != null) {
                audioTrack.release();
                audioTrack = null;
            }
        }
    }

    private void startCapture() {
        Log.i("TovFace", "Starting the background thread to stream the audio data:" + BUFFER_SIZE);

        Thread captureThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    short sData[] = new short[BUFFER_SIZE];
                    short sOutData[] = new short[BUFFER_SIZE];
                    short sTempData[] = new short[BUFFER_SIZE];

                    recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING, BUFFER_SIZE);
                    recorder.startRecording();

                    // The track buffer is 16000 bytes, that is 8000 samples or one second of audio
                    // at 8000 Hz.
                    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, RECORDER_SAMPLERATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, RECORDER_SAMPLERATE * 2, AudioTrack.MODE_STREAM);
                    audioTrack.play();
                    // sTempData is still all zeros here, so this queues 256 samples (32 ms) of
                    // silence ahead of the first processed block.
                    audioTrack.write(sTempData, 0, 256);

                    while (isRecording()) {
                        // store data to the array
                        int read = recorder.read(sData, 0, 256);
                        // read() fills at most 256 samples. sTempData still holds the block played
                        // on the previous pass, which serves as the canceller's reference signal.
                        echoCancellerProcess(sData, sTempData, sOutData);
                        // Copying the output into sTempData makes it both the block played now and
                        // the reference for the next pass. A negative read count makes arraycopy
                        // throw, which leads to the catch block below.
                        System.arraycopy(sOutData, 0, sTempData, 0, read);
                        Log.d("TovFace", "audioread..:" + read);
                        if (read > 0) {
                            audioTrack.write(sTempData, 0, read);
                        }
                    }

                    Log.d("TovFace", "AudioRecord finished recording");
                    audioTrack.stop();
                    // Reached when the flag was cleared elsewhere, so this stop() finds the flag
                    // false and returns at once.
                    stop();

                } catch (Exception e) {
                    Log.e("TovFace", "Exception: " + e);
                    // audioTrack is still null if the failure happened before the track was
                    // created.
                    if (audioTrack != null) audioTrack.stop();
                    stop();
                }
            }
        });
        // Kept so stop() can join this thread and recognise calls made from inside it.
        recordingThread = captureThread;
        captureThread.start();
    }


}
