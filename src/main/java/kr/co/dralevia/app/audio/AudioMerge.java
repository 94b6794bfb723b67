/*
 * Mixes three sample queues (slots 1 to 3) into one 320-sample block about every 39 ms on its own
 * thread and passes each block to a listener. Producers call put() to append samples to a slot's
 * 1024-sample buffer. run() sums the first 320 samples of each slot, scales and clips them, then
 * shifts the remaining samples forward and zero-fills the freed part. put() and the mixing step
 * share buffers and positions under the mutex. run() sets the merging flag itself; stopMerging()
 * clears it, and the loop exits at its next check.
 */
package kr.co.dralevia.app.audio;

import android.util.Log;

public class AudioMerge extends Thread {

    /**
     * The length of every output block and of the amount removed from each slot per pass.
     */
    private static int mergeLength = 320;

    //mixer 관련
    private boolean isNowMerging = false;
    private long lastMergeTime = 0;
    private Object mutex = new Object();

    private short[][] audioData = new short[4][];
    /**
     * Per slot, the number of valid samples queued from the start of its buffer.
     */
    private int audioDataPos[] = new int[4];

    public interface AudioMergeListener {
        public void onAudioMerged(short[] mixer_audio_data, int length);
    }

    private AudioMergeListener listener = null;

    /**
     * Only slots 1 to 3 get buffers, so put() or merge() with num 0 throws. Each 1024-sample
     * buffer holds three full 320-sample blocks plus 64 samples.
     */
    public AudioMerge(AudioMergeListener listener) {
        this.listener = listener;
        audioDataPos[0] = audioDataPos[1] = audioDataPos[2] = audioDataPos[3] = 0;
        audioData[0] = null;
        audioData[1] = new short[1024];
        audioData[2] = new short[1024];
        audioData[3] = new short[1024];
    }

    private void setMerging(boolean merging) {
        synchronized (mutex) {
            isNowMerging = merging;
            if (isNowMerging) mutex.notify();
        }
    }

    public boolean isMerging() {
        synchronized (mutex) {
            return isNowMerging;
        }
    }

    public void startMerging() {
        if (!isMerging()) {
            setMerging(true);
        }
    }

    public void stopMerging() {
        if (isMerging() == true) setMerging(false);
    }

    public void put(int num, short[] data, int length) {
        synchronized (mutex) {
            Log.i("TovFace", "merge put!:" + num + "," + length);
            // An append that would overflow is dropped whole, with no signal to the caller. For
            // example, position 900 plus 160 samples is 1060, which is over 1024, so all 160 are
            // discarded.
            if (audioDataPos[num] + length > 1024) {
                return;
            } else {
                System.arraycopy(data, 0, audioData[num], audioDataPos[num], length);
                audioDataPos[num] += length;
            }
        }
    }

    /**
     * Takes one block off the front of a slot: it copies 320 samples into data, lowers the
     * position by 320 and moves the rest to the start. It expects at least 320 queued samples.
     */
    public void merge(int num, short[] data) {
        System.arraycopy(audioData[num], 0, data, 0, mergeLength);
        audioDataPos[num] -= mergeLength;
        System.arraycopy(audioData[num], mergeLength, audioData[num], 0, audioDataPos[num]);
    }

    @Override
    public void run() {

        double cMix = 0.9;

        short mixed[] = new short[mergeLength];
        // 640 samples of zeros, which is twice a block, used to clear slot buffers.
        short nulldata[] = new short[mergeLength * 2];

        startMerging();

        for (int idx = 0; idx < mergeLength; idx++) nulldata[idx] = 0;

        // Clears the first 640 samples of each slot before mixing starts; the positions are not
        // reset here.
        System.arraycopy(nulldata, 0, audioData[1], 0, mergeLength * 2);

        System.arraycopy(nulldata, 0, audioData[2], 0, mergeLength * 2);

        System.arraycopy(nulldata, 0, audioData[3], 0, mergeLength * 2);

        while (isNowMerging) {
            long now = System.currentTimeMillis();
            long diffTime = now - lastMergeTime;
            // The loop polls every 1 ms and mixes once at least 39 ms have passed. lastMergeTime
            // starts at 0, so the first pass mixes at once.
            if (diffTime >= 39) {

                lastMergeTime = now;

                synchronized (mutex) {
                    for (int idx = 0; idx < mergeLength; idx++) {
                        // Each sample is scaled into [-1, 1) by dividing by 32768, then all three
                        // are summed, scaled by 0.9 and clamped. For example, 20000 + 20000 + 0
                        // gives 0.610 + 0.610 = 1.221, times 0.9 is 1.099, clamped to 1.0, then
                        // written as 32767.
                        float s1 = (audioData[1][idx] / 32768.0f);
                        float s2 = (audioData[2][idx] / 32768.0f);
                        float v = (s1 + s2 + audioData[3][idx] / 32768.0f);
                        v *= cMix;
                        if (v > 1.0f) v = 1.0f;
                        if (v < -1.0f) v = -1.0f;

                        // keep a full-scale positive sample from wrapping to negative
                        mixed[idx] = (short) Math.min(v * 32768.0f, 32767.0f);
                    }

                    // With more than one block queued, the consumed block is dropped. For example,
                    // position 500 becomes 180, samples 320 to 499 move to 0 to 179, and 320 zeros
                    // overwrite 180 to 499 so old samples are not mixed twice. A slot with 320 or
                    // fewer samples is simply reset, so a short tail is mixed once, padded with
                    // zeros.
                    if (audioDataPos[1] > mergeLength) {
                        audioDataPos[1] -= mergeLength;
                        System.arraycopy(audioData[1], mergeLength, audioData[1], 0, audioDataPos[1]);
                        System.arraycopy(nulldata, 0, audioData[1], audioDataPos[1], mergeLength);
                    } else {
                        audioDataPos[1] = 0;
                        System.arraycopy(nulldata, 0, audioData[1], 0, mergeLength * 2);
                    }

                    if (audioDataPos[2] > mergeLength) {
                        audioDataPos[2] -= mergeLength;
                        System.arraycopy(audioData[2], mergeLength, audioData[2], 0, audioDataPos[2]);
                        System.arraycopy(nulldata, 0, audioData[2], audioDataPos[2], mergeLength);
                    } else {
                        audioDataPos[2] = 0;
                        System.arraycopy(nulldata, 0, audioData[2], 0, mergeLength * 2);
                    }


                    if (audioDataPos[3] > mergeLength) {
                        audioDataPos[3] -= mergeLength;
                        System.arraycopy(audioData[3], mergeLength, audioData[3], 0, audioDataPos[3]);
                        System.arraycopy(nulldata, 0, audioData[3], audioDataPos[3], mergeLength);
                    } else {
                        audioDataPos[3] = 0;
                        System.arraycopy(nulldata, 0, audioData[3], 0, mergeLength * 2);
                    }
                }

                // Called outside the lock with the same array every time. Its contents are
                // overwritten on the next pass about 39 ms later.
                listener.onAudioMerged(mixed, mergeLength);


            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

}
