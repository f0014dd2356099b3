/*
 * Writes subtitles as an SRT-style text file. Each entry has a 1-based number, a time range built
 * from paired millisecond values, and its text encoded in Base64. A final entry lasting 5 ms is
 * appended after the last end time. On any exception the file is deleted and false is returned,
 * and the stream is closed whether or not the write succeeds.
 */
package com.widget.video;

import android.util.Base64;

import com.widget.util.Helper;
import com.widget.video.editor.EditorScheme;

import java.io.File;
import java.io.FileOutputStream;

public class SrtHelper {
    public static boolean saveSrtFile(String fullname, String[] taiciFa, int[] taiciTime) {
        // There must be exactly one begin/end pair per text. A mismatch returns false before the
        // file is touched.
        if (taiciFa.length * 2 != taiciTime.length) return false;

        File fl = new File(fullname);
        FileOutputStream outputStream = null;
        try {
            fl.createNewFile();
            outputStream = new FileOutputStream(fl);
            StringBuilder builder = new StringBuilder(1024);
            int number = 0;
            for (String taiciStr : taiciFa) {
                builder.append(++number);
                builder.append('\n');
                // number has already been incremented, so entry n reads indices 2n-2 and 2n-1.
                int beginMs = taiciTime[number * 2 - 2];
                int endMs = taiciTime[number * 2 - 1];
                // The hour field is always 0 and minutes take the whole ms/60000. For example,
                // 75340 gives 00:01:15,340.
                builder.append(String.format("%02d:%02d:%02d,%03d --> %02d:%02d:%02d,%03d", 0, beginMs / 60000,
                        (beginMs % 60000) / 1000, beginMs % 1000, 0, endMs / 60000, (endMs % 60000) / 1000, endMs % 1000));
                builder.append('\n');
                // 字幕文本用base64编码
                builder.append(new String(Base64.encode(taiciStr.getBytes(), Base64.DEFAULT)));
                builder.append("\n");
            }

            // 末尾追加一条空字幕
            int lastEndTime = taiciTime[taiciTime.length - 1];
            number++;
            builder.append(number).append('\n');
            builder.append(String.format("%02d:%02d:%02d,%03d --> %02d:%02d:%02d,%03d", 0, lastEndTime / 60000,
                    (lastEndTime % 60000) / 1000, lastEndTime % 1000, 0, (lastEndTime + 5) / 60000,
                    ((lastEndTime + 5) % 60000) / 1000, (lastEndTime + 5) % 1000));

            builder.append('\n');
            builder.append("");
            byte b[] = builder.toString().getBytes();
            outputStream.write(b);
            return true;
        } catch (Exception e) {
            e.printStackTrace();

            // A partial file is removed when writing fails.
            fl.delete();
        } finally {
            Helper.closeOutputStream(outputStream);
        }

        return false;
    }

    public static EditorScheme.Zimu parseSrtFile(String fullname) {
        return null;
    }
}
