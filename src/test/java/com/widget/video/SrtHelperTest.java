/*
 * Writes two subtitle texts with four timestamps through SrtHelper.saveSrtFile and parses the file
 * back. Cues are separated by a blank line, and each has its 1-based number, a start --> end line,
 * and the text in Base64. The second test checks that a time count that does not match the texts,
 * or a missing folder, gives false and leaves no file behind.
 */
package com.widget.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The subtitle file a fodder plays with (Fodder.checkSrtFile), read back as a SubRip reader and FloatPlayer do. */
@RunWith(RobolectricTestRunner.class)
public class SrtHelperTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesNumberedCuesThatReadBackToTheTexts() throws Exception {
        String one = "我喜欢你，像海风一样", two = "第一行字幕很长很长很长很长很长很长很长很长\n第二行：Second line";
        File f = new File(tmp.getRoot(), "fod1.srt");
        // The times come in start/end pairs, one pair per text: 2 texts need 4 values.
        assertTrue(SrtHelper.saveSrtFile(f.getPath(), new String[]{one, two}, new int[]{1500, 4000, 3725004, 3726000}));
        String[] cues = new String(Files.readAllBytes(f.toPath()), "UTF-8").split("\n\n");
        assertEquals(3, cues.length);
        // 3725004 ms is 62 min 5.004 s, and the expected line keeps it as 00:62:05,004 rather than
        // moving it into hours. A third cue follows the last text: 5 ms long, with empty text.
        String[] times = {"00:00:01,500 --> 00:00:04,000", "00:62:05,004 --> 00:62:06,000", "00:62:06,000 --> 00:62:06,005"};
        String[] texts = {one, two, ""};
        for (int i = 0; i < 3; i++) {
            String[] lines = cues[i].split("\n");
            assertEquals(String.valueOf(i + 1), lines[0]);
            assertEquals(times[i], lines[1]);
            String text = String.join("\n", Arrays.copyOfRange(lines, 2, lines.length));
            assertEquals(texts[i], new String(Base64.decode(text, Base64.DEFAULT)));
        }
        assertTrue(cues[1].split("\n").length > 3); // the long text's Base64 wraps onto several lines
    }

    @Test
    public void refusesMalformedInput() throws Exception {
        File f = new File(tmp.getRoot(), "odd.srt");
        // Three times for two texts is refused, and no file is created.
        assertFalse(SrtHelper.saveSrtFile(f.getPath(), new String[]{"a", "b"}, new int[]{0, 1000, 2000}));
        assertFalse(f.exists());
        File noDir = new File(tmp.getRoot(), "missing/fod.srt");
        assertFalse(SrtHelper.saveSrtFile(noDir.getPath(), new String[]{"a"}, new int[]{0, 1000}));
        assertFalse(noDir.exists());
        // Neither refusal leaves anything in the temporary folder.
        assertArrayEquals(new String[0], tmp.getRoot().list());
    }
}
