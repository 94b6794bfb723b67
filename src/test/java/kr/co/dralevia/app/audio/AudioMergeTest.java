/*
 * AudioMerge's mixing: every 40 ms it sums the next 320 samples of the three other members,
 * scales by 0.9 and clamps to 16 bits; a member's data that would overflow its 1024-sample buffer
 * is dropped.
 */
package kr.co.dralevia.app.audio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class AudioMergeTest {

    @Test
    public void mixesClampsAndDropsOverflow() throws Exception {
        List<short[]> out = new ArrayList<>();
        AudioMerge[] merge = {null};
        // The members' samples are put between two merge rounds, from the merging thread itself,
        // so exactly the second round mixes them; the third round stops the thread.
        merge[0] = new AudioMerge((buffer, length) -> {
            out.add(Arrays.copyOf(buffer, length));
            if (out.size() == 1) {
                merge[0].put(1, new short[] {1000, 20000, -20000, 0}, 4);
                merge[0].put(1, new short[] {5, 5, 5, 5, 5, 5}, 6); // follows member 1's first put
                merge[0].put(2, new short[] {2000, 20000, -20000, 0}, 4);
                merge[0].put(3, new short[] {3000, 0, 0, 0}, 4);
                merge[0].put(3, filled(1021, 9), 1021); // 4 + 1021 > 1024: dropped whole
                merge[0].put(3, filled(1020, 7), 1020); // exactly fills the 1024
            } else if (out.size() == 3) {
                merge[0].stopMerging();
            }
        });
        merge[0].start();
        merge[0].join(5000);
        assertFalse(merge[0].isAlive());

        short[] mixed = out.get(1);
        assertEquals(320, mixed.length);
        assertEquals(5400, mixed[0], 1);  // (1000 + 2000 + 3000) * 0.9
        assertEquals(32767, mixed[1]);    // 40000 * 0.9, clamped
        assertEquals(-32768, mixed[2]);   // -40000 * 0.9, clamped
        assertEquals(0, mixed[3]);
        assertEquals(10, mixed[4]);       // (5 + 7) * 0.9
        assertEquals(6, mixed[10]);       // 7 * 0.9: none of the dropped 9s
        assertEquals(6, out.get(2)[0]);   // member 3's rest plays next round; member 1's is used up
        assertEquals(0, out.get(0)[0]);
    }

    private static short[] filled(int n, int value) {
        short[] s = new short[n];
        Arrays.fill(s, (short) value);
        return s;
    }
}
