/*
 * Static helpers that convert and normalize strings, pull parts out of URLs, and read values from
 * XML and JSON text by plain substring search. They also format counts, sizes, durations and times
 * into display strings with Chinese labels, send SMS, report free storage, compute MD5 hex
 * digests, save bitmaps and handle threads and streams. The class has no fields, so methods share
 * no state. Some methods call others: isNetFile delegates to isValidUrl, the external-storage
 * query checks externalMemoryAvailable first, and md5File and both bmpOutput overloads close their
 * streams through the close helpers. Most failures are caught, printed and returned as null, false
 * or 0 instead of being thrown.
 */
package com.widget.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.SmsManager;

import com.widget.Const;
import com.widget.LibApp;
import com.widget.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Helper {

    /**
     * Null-tolerant equality: the reference check covers both arguments being null, a null first
     * argument against a non-null second gives false, and String.equals handles a null second
     * argument.
     */
    public static boolean stringEqual(String str1, String str2) {
        if (str1 == str2) {
            return true;
        }

        if (str1 == null) {
            return false;
        }
        return str1.equals(str2);
    }

    public static String toUnicode(String str) {
        char[] utfBytes = str.toCharArray();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < utfBytes.length; ++i) {
            String hexB = Integer.toHexString(0x10000 | utfBytes[i]).substring(1);
            if (hexB.length() <= 2) {
                builder.append("\\u00");
                builder.append(hexB);
            } else {
                builder.append("\\u");
                builder.append(hexB);
            }

        }
        return builder.toString();
    }

    @SuppressLint("UseValueOf")
    public static String getFromUniCode(String str) {
        StringBuilder builder = new StringBuilder();
        int length = str.length();
        for (int i = 0; i < length; i++) {
            char ch = str.charAt(i);
            // Needs all six characters of an escape; four non-hex digits make parseInt throw
            // NumberFormatException.
            if (str.charAt(i) == '\\' && i + 5 < length && str.charAt(i + 1) == 'u') {
                builder.append((char) Integer.parseInt(str.substring(i + 2, i + 6), 16));
                i += 5;
            } else {
                builder.append(ch);
            }
        }
        return builder.toString();
    }

    /**
     * Maps space, comma, full-width comma, semicolon and full-width semicolon to the given
     * separator, then collapses runs of the separator. With ',' the text "a, b;;c" becomes
     * "a,,b,,c" and then "a,b,c". Leading and trailing separators are kept.
     */
    public static String strKeywordNorm(String str, char separator) {
        char[] Separators = {
                ' ', ',', '，', ';', '；'
        };
        for (char separator0 : Separators) {
            if (separator != separator0)
                str = str.replace(separator0, separator);
        }
        String formatStr = null;
        // String.replace works on non-overlapping matches, so one pass turns ",,," into ",,"; the
        // loop repeats until the length stops shrinking.
        while (true) {
            formatStr = str.replace("" + separator + separator,
                    "" + separator);
            if (null != formatStr && formatStr.length() != str.length()) {
                str = formatStr;
            } else {
                break;
            }
        }
        return str;
    }

    /**
     * Zero-pads month and day to two digits and leaves the year alone: "2020-3-5" becomes
     * "2020-03-05". The input needs at least three '-'-separated parts, or indexing throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String formatDate(String date) {
        String[] parts = date.split("-");
        StringBuilder builder = new StringBuilder(parts[0]);
        builder.append("-").append(
                parts[1].length() == 2 ? parts[1] : ("0" + parts[1]))
                .append("-").append(
                parts[2].length() == 2 ? parts[2] : ("0" + parts[2]));
        return builder.toString();
    }

    /**
     * format host name like '127. 009. 069. 8' to '127.9.69.8'
     */
    public static String formatHost(String host) {
        if (host == null)
            return null;
        String newHost = host.replaceAll(" ", "");
        String[] parts = newHost.split("\\.");
        int len = parts.length;
        // Anything other than four dot-separated parts comes back with only its spaces removed.
        if (len != 4)
            return newHost;
        try {
            StringBuilder hostSb = new StringBuilder();
            for (int i = 0; i < len; i++) {
                // parseInt drops leading zeros, so "009" becomes "9". A non-numeric part throws
                // and falls back to the space-stripped string.
                hostSb.append(Integer.parseInt(parts[i]));
                hostSb.append(".");
            }
            // Removes the dot appended after the last part.
            hostSb.setLength(hostSb.length() - 1);
            return hostSb.toString();
        } catch (NumberFormatException e) {
        }
        return newHost;
    }

    @SuppressWarnings("deprecation")
    public static void sendSms(Activity context, String smsAdr, String smsBody) {
        Intent it = null;
        if (smsAdr != null) {
            it = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + smsAdr));
        } else {
            it = new Intent(Intent.ACTION_VIEW);
            it.setData(Uri.parse("sms:"));
        }
        it.putExtra("sms_body", smsBody);
        context.startActivity(it);
    }

    /**
     * Sends directly through SmsManager with null sent and delivery intents, so the result is
     * never reported back. Text longer than 60 characters is split by divideMessage and sent as a
     * multipart message. A null content throws NullPointerException.
     */
    public static void sendSms(String number, String content) {
        SmsManager manager = SmsManager.getDefault();
        Logger.d("send sms:" + number);
        if (content.length() > 60) {
            ArrayList<String> contents = manager.divideMessage(content);
            manager.sendMultipartTextMessage(number, null, contents, null, null);
        } else {
            manager.sendTextMessage(number, null, content, null, null);
        }
    }

    /**
     * Reads a text asset through the application context held in LibApp.APP_CONTEXT, decoding it
     * as UTF-8. Each line is appended with "\n", so the result ends in a newline even if the asset
     * does not. Any IOException gives null.
     */
    public static String readAsset(String filepath) {
        StringBuilder buf = new StringBuilder();
        try {
            InputStream jsonStream = LibApp.APP_CONTEXT.getAssets().open(filepath);
            BufferedReader br = new BufferedReader(new InputStreamReader(jsonStream, "utf-8"));
            String line = null;
            while ((line = br.readLine()) != null) {
                buf.append(line);
                buf.append("\n");
            }
            br.close();
            jsonStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return buf.toString();
    }

    public static boolean externalMemoryAvailable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    @SuppressWarnings("deprecation")
    public static long getAvailableExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return availableBlocks * blockSize;
        } else {
            return 0;
        }
    }

    @SuppressWarnings("deprecation")
    public static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    public static boolean isNetFile(String url) {
        return isValidUrl(url);
    }

    public static boolean isValidUrl(String url) {
        if ((url == null) || (url.length() < 10)) {
            return false;
        }

        // Get format of url;
        String format = url.substring(0, 9).toLowerCase().trim();

        if (format.startsWith("http://") || format.startsWith("https://")) {
            return true;
        }
        return false;
    }

    public static String getUrlProtocol(String url) {
        if ((url == null) || (url.length() < 7)) {
            return "";
        }

        // Get format of url;
        return url.substring(0, 5).toLowerCase();
    }

    /**
     * True as soon as any ending matches; an empty array gives false.
     */
    public static boolean checkEndsWithInStringArray(String checkItsEnd,
                                                     String[] fileEndings) {
        for (String aEnd : fileEndings) {
            if (checkItsEnd.endsWith(aEnd))
                return true;
        }
        return false;
    }

    /**
     * Truncates to at most len characters; shorter strings and null pass through unchanged.
     */
    public static String getStartSub(int len, String s) {
        if (s == null) return null;
        if (s.length() > len) return s.substring(0, len);
        return s;
    }

    public static String getUrlTitle(String url, boolean isFilter) {
        if (url == null) return null;
        String newUrl = url.replaceAll("\\\\", "/");
        int index = newUrl.indexOf("?");
        if (index != -1)
            newUrl = newUrl.substring(0, index);
        index = newUrl.lastIndexOf("/");
        if (index + 1 == newUrl.length())
            return null;
        String title = newUrl.substring(index + 1);
        if (!isFilter) {
            index = title.lastIndexOf(".");
            if (index != -1)
                title = title.substring(0, index);
        }
        return title;
    }

    public static String getUrlSuffix(String url) {
        if (url == null || url.length() == 0)
            return null;
        int i = url.indexOf('?');
        String newUrl = null;
        if (i != -1)
            newUrl = url.substring(0, i);
        else
            newUrl = url;
        newUrl = newUrl.replaceAll("\\\\", "/");
        String suffix = null;
        int sindex = newUrl.lastIndexOf('/');
        int findex = newUrl.lastIndexOf('.');
        if (findex != -1 && findex != newUrl.length() - 1 && findex >= sindex)
            suffix = newUrl.substring(findex + 1);
        return suffix;
    }

    public static String getUrlParam(String url, String paranName) {
        String param = paranName + "=";
        int si = url.indexOf(param);
        while (si > 0 && url.charAt(si - 1) != '?' && url.charAt(si - 1) != '&')
            si = url.indexOf(param, si + 1);
        if (si == -1)
            return null;
        int ei = url.indexOf('&', si + paranName.length());
        if (ei == -1)
            return url.substring(si + paranName.length() + 1);
        else
            return url.substring(si + paranName.length() + 1, ei);
    }

    /**
     * Builds the key as "fil" followed by the last-modified seconds and the length, with no
     * separator. 12345678 ms and 900 bytes give "fil12345900", so files with the same second and
     * size get the same key.
     */
    public static String getFileHashKey(File f) {
        StringBuilder key = new StringBuilder("fil");
        key.append(f.lastModified() / 1000).append(f.length());
        return key.toString();
    }

    /**
     * Builds three rolling hashes with multiplier 31 and joins them as "url" + |h3| + "_" + |h2| +
     * "_" + |h1|. h1 covers the first half of the string. h2 continues from h1 through the second
     * half, so it equals String.hashCode of the whole URL. h3 walks backwards from the end to the
     * last '/', never reading index 0. For "ab" the result is "url98_3105_97". Null gives "0".
     */
    public static String getUrlHashFileName(String url) {
        if (url == null)
            return "0";
        int len = url.length();
        char[] urls = url.toCharArray();
        StringBuilder sb = new StringBuilder("url");
        int h1 = 0, h2 = 0, h3 = 0;
        int half = len / 2;
        for (int i = 0; i < half;) {
            h1 = 31 * h1 + urls[i++];
        }
        h2 = h1;
        for (; half < len;) {
            h2 = 31 * h2 + urls[half++];
        }
        for (--len; len > 0 && urls[len] != '/';) {
            h3 = 31 * h3 + urls[len--];
        }
        sb.append(Math.abs(h3)).append('_').append(Math.abs(h2)).append('_').append(Math.abs(h1));
        return sb.toString();
    }

    /**
     * Keeps the dot: "a.tar.gz" gives ".gz", while "a." and names without a dot give "".
     */
    public static String getSuffixOfFile(String fileName) {
        if (fileName == null) return "";
        int findex = fileName.lastIndexOf(".");
        if (findex != -1 && findex != fileName.length() - 1)
            return fileName.substring(findex);
        return "";
    }

    /**
     * A null charset name means UTF-8; an unsupported name gives null.
     */
    public static String getString(byte[] data, String encode) {
        if (data == null) return null;
        try {
            if (encode == null) encode = "utf-8";
            return new String(data, encode);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Any failure, including null or overflow, gives 0, which cannot be told apart from a parsed
     * "0".
     */
    public static long parseLong(String str) {
        try {
            return Long.parseLong(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Same as parseLong: any failure gives 0.
     */
    public static int parseInteger(String str) {
        try {
            return Integer.parseInt(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Accepts an optional leading '-' followed by one or more ASCII digits; "" and "-" give false.
     * There is no range check, so "99999999999" gives true even though parseInteger returns 0 for
     * it.
     */
    public static boolean isInteger(String str) {
        int len = str.length();
        int i = 0;
        if (str.startsWith("-")) i = 1;
        if (len - i < 1) return false;
        for (; i < len; i++) {
            if (str.charAt(i) >= '0' && str.charAt(i) <= '9') {
                continue;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Whitespace-only strings count as empty.
     */
    public static boolean isNullEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean isNullList(List<?> list) {
        return list == null || list.size() == 0;
    }

    /**
     * Removes items from the end down to index max, keeping the first max items. Going backwards
     * keeps the remaining indices stable. The list has to support remove.
     */
    public static void setListMax(int max, List<?> list) {
        if (list.size() > max) {
            for (int i = list.size() - 1; i >= max; i--) {
                list.remove(i);
            }
        }
    }

    /**
     * Wraps each item in key tags under a root element after an XML declaration. Key "id" with
     * items "1" and "2" gives "<root><id>1</id><id>2</id></root>" after the header. Keys and items
     * are appended exactly as given.
     */
    public static String getXmlFormatArr(String key, List<String> value) {
        StringBuilder builder = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        builder.append("<root>");
        for (String item : value) {
            builder.append("<");
            builder.append(key);
            builder.append(">");
            builder.append(item);
            builder.append("</");
            builder.append(key);
            builder.append(">");
        }
        builder.append("</root>");
        return builder.toString();
    }

    /**
     * Returns the text between the first exact opening tag and the first closing tag:
     * "<a><b>x</b></a>" with "b" gives "x". A tag with attributes does not match. A missing tag,
     * or a closing tag that comes before the opening one, gives null.
     */
    public static String getXmlContent(String source, String matchLabel) {
        if (source == null || matchLabel == null)
            return null;
        StringBuilder labelB = new StringBuilder();
        labelB.append("<");
        labelB.append(matchLabel);
        labelB.append(">");
        int si = source.indexOf(labelB.toString());
        int ei = source.indexOf("</" + matchLabel + ">");
        if (si <= -1 || ei <= si) {
            return null;
        } else {
            return source.substring(si + labelB.length(), ei);
        }
    }

    /**
     * Reads a value by text search, with no JSON parser. The value must start right after the
     * colon. In {"n":12,"s":"ab"}, key n gives start 1+1+3=5 and stops at the ',' at index 7,
     * returning "12". Key s skips its opening quote and stops at index 15, returning "ab". The end
     * index goes into countHolder[0] when that array is given.
     */
    public static String getJsonValue(String json, String key, int[] countHolder) {
        if (json == null) return null;
        String keyHead = "\"" + key + "\":";
        int keyIndex = json.indexOf(keyHead);
        if (keyIndex == -1) return null;
        int valueIndex = -1;
        // The offset 3 covers the two quotes and the colon around the key, so start lands on the
        // first character of the value.
        int start = keyIndex + key.length() + 3;
        if (start < json.length() && json.charAt(start) == '"') {
            start++;
            int len = json.length();
            for (int i = start; i < len; i++) {
                if (json.charAt(i) == '"') {
                    valueIndex = i;
                    break;
                }
            }
        } else {
            int len = json.length();
            for (int i = start; i < len; i++) {
                char ch = json.charAt(i);
                if (ch == ',' || ch == '}' || ch == '\n') {
                    valueIndex = i;
                    break;
                }
            }
        }
        if (valueIndex == -1) return null;
        if (countHolder != null) {
            countHolder[0] = valueIndex;
        }

        return json.substring(start, valueIndex);
    }

    /**
     * Counts of 10000 or more are shown in units of 万 (ten thousand). One truncated decimal is
     * shown when the remainder exceeds 1000: 12500 gives "1.2万" and 19999 gives "1.9万", while
     * 10500 gives "1万+".
     */
    public static String getCount(int count) {
        if (count < 10000) {
            return String.valueOf(count);
        }

        int base = count % 10000;
        if (base > 1000) {
            return "" + (count / 10000) + "." + (base / 1000) + "万";
        }

        return "" + (count / 10000) + "万+";
    }

    /**
     * Megabytes are rounded to one decimal: 1572864 gives 1.5MB. Kilobytes use integer division.
     * The comparisons are strict, so exactly 1024 gives "1024B".
     */
    public static String getSize(long size) {
        if (size > 1024 * 1024) {
            double meg = Math.round(size * 10.0 / (1024 * 1024)) / 10.0;
            return "" + meg + "MB";
        } else if (size > 1024) {
            return "" + (size / 1024) + "KB";
        } else {
            return "" + size + "B";
        }
    }

    /**
     * Gives false only when the timestamp is now or at most compenstateTime ms ahead. A timestamp
     * in the past, or further ahead than that, gives true.
     */
    public static boolean isUntilTime(long timestamp, long compenstateTime) {
        long currentTimestamp = System.currentTimeMillis();
        if (currentTimestamp > timestamp) {
            return true;
        } else if (timestamp - currentTimestamp > compenstateTime) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Days appear only when seconds strictly exceed one day: 90061 gives "1天1小时1分", while 86400
     * gives "24小时0分". Leftover seconds are dropped.
     */
    public static String getTimeSpan(int seconds) {
        StringBuilder builder = new StringBuilder();
        if (seconds > 3600 * 24) {
            builder.append(seconds / (3600 * 24));
            builder.append("天");
            seconds %= 3600 * 24;
        }

        return builder.append((seconds / 3600)).append("小时").append((seconds % 3600) / 60).append("分").toString();
    }

    /**
     * 0 gives the 直播 label. Only values above 60 get minutes, so 60 gives "60秒" and 61 gives
     * "1分1秒".
     */
    public static String getDurationDes(int seconds) {
        if (seconds == 0) {
            return "直播";
        }

        if (seconds > 60) {
            return String.format("%d分%d秒", (seconds / 60), (seconds % 60));
        }

        return seconds + "秒";
    }

    /**
     * Minutes are not capped at 60, so 3725 gives "62:05".
     */
    public static String getDurationFormat(int seconds) {
        if (seconds == 0) {
            return "00:00";
        }
        return String.format("%02d:%02d", (seconds / 60), (seconds % 60));
    }

    /**
     * Time 0 becomes now, which gives a difference of 0 and so "刚刚". Other past times become
     * minutes (at least 1) under an hour, hours under a day, "M-D HH:mm" under 180 days, and a
     * full year-month-day beyond that. Times more than 10 minutes ahead also get the full date.
     */
    public static String getTimeDes(long time) {
        if (time == 0) {
            time = System.currentTimeMillis();
        }

        long timeDis = System.currentTimeMillis() - time;
        if (timeDis > 0) {
            if (timeDis < 60 * 60 * 1000) {// 1小时内
                // Casting before dividing is safe here because a difference under an hour fits in
                // an int.
                int minuts = (int) timeDis / (60 * 1000);
                if (minuts == 0) minuts = 1;
                return minuts + "分钟前";
            } else if (timeDis < 24 * 60 * 60 * 1000) {// 24小时内
                int hour = (int) timeDis / (60 * 60 * 1000);
                return hour + "小时前";
            } else if (timeDis < 180 * 24 * 3600 * 1000l) {// 6个月内
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(time);
                return String.format("%d-%d %02d:%02d", c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                        c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
            }
            
        } else if (timeDis >= -10 * 60 * 1000) {
            return "刚刚";
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return String.format("%d-%d-%d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Calendar months start at 0, hence the +1. The output has a four-digit year and unpadded
     * month and day, separated by dots; 0 means now.
     */
    public static String getTimeYMD(long time) {
        if (time == 0)
            time = System.currentTimeMillis();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return String.format("%1$04d.%2$d.%3$d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Same as getTimeYMD, but with zero-padded month and day and '-' separators.
     */
    public static String getTimeYMDL(long time) {
        if (time == 0)
            time = System.currentTimeMillis();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return String.format("%1$04d-%2$02d-%3$02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Unlike the other time formatters, 0 is not replaced with now. The result ends with five
     * trailing spaces.
     */
    public static String getDate(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return String.format("%1$04d-%2$02d-%3$02d %4$02d:%5$02d:%6$02d     ", c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE),
                c.get(Calendar.SECOND));
    }

    /**
     * Formats the current local time as compact year-month-day and hour-minute-second digits
     * joined by '_', with no characters that need escaping in file names.
     */
    public static String getFileNameTimeStamp() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        return String.format("%1$04d%2$02d%3$02d_%4$02d%5$02d%6$02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE),
                c.get(Calendar.SECOND));
    }

    /**
     * Streams the file through a FileChannel in 8 KB chunks. Any exception, such as a missing
     * file, gives null, and the stream is closed in finally either way. The digest comes back as
     * 32 lowercase hex characters.
     */
    public static String md5File(String file) {
        MessageDigest digest = null;
        FileInputStream in = null;
        ByteBuffer buffer = ByteBuffer.allocate(8192);
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            FileChannel ch = in.getChannel();
            while ((len = ch.read(buffer)) != -1) {
                // flip exposes the bytes just read; digest.update consumes all of them, so clear
                // then resets the buffer for the next read.
                buffer.flip();
                digest.update(buffer);
                if (!buffer.hasRemaining()) {
                    buffer.clear();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            digest = null;
        } finally {
            closeInputStream(in);
        }
        if (digest != null) {
            char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5', '6', '7',
                    '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
            byte[] bytes = digest.digest();
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (byte aByte : bytes) {
                // The high nibble is masked and shifted with >>> so a negative byte's sign bits
                // never reach the index: byte 0xAB (-85) gives "ab".
                builder.append(HEX_DIGITS[(aByte & 0xf0) >>> 4]);
                builder.append(HEX_DIGITS[aByte & 0xf]);
            }
            return builder.toString();
        } else {
            return null;
        }
    }

    /**
     * Hashes the UTF-8 bytes of the content; any exception, including a null content, gives null.
     */
    public static String md5Str(String content) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            byte[] buffer = content.getBytes("UTF-8");
            byte[] md5 = digest.digest(buffer);
            if (md5 != null) {
                char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5', '6', '7',
                        '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

                StringBuilder builder = new StringBuilder(md5.length * 2);
                for (byte aByte : md5) {
                    builder.append(HEX_DIGITS[(aByte & 0xf0) >>> 4]);
                    builder.append(HEX_DIGITS[(aByte & 0x0f)]);
                }

                return builder.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns whatever compress reports, and the stream is closed in finally on every path.
     */
    public static boolean bmpOutput(Bitmap bmp, File file) {
        FileOutputStream fos = null;
        try {
            // Always JPEG at the normal quality, whatever the file name; the file is deleted only when
            // an exception is thrown.
            FileIO.createNewFiles(file);
            fos = new FileOutputStream(file);
            return bmp.compress(Bitmap.CompressFormat.JPEG, Const.JPG_COMPRESS_QUA_NORMAL, fos);
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
        } finally {
            closeOutputStream(fos);
        }
        return false;
    }

    /**
     * Unlike the first overload, this one also deletes the file when compress returns false. Only
     * the file itself is created. A missing parent directory makes createNewFile throw
     * IOException, which ends in false.
     */
    public static boolean bmpOutput(Bitmap bmp, File file, Bitmap.CompressFormat format, int quality) {
        FileOutputStream fos = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            fos = new FileOutputStream(file);
            if (bmp.compress(format, quality, fos)) {
                return true;
            } else {
                file.delete();
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
            return false;
        } finally {
            closeOutputStream(fos);
        }
    }

    /**
     * Polls the thread state every 50 ms until TERMINATED. It returns at once for null or a
     * never-started thread, whose state would never reach TERMINATED. An interruption stops the
     * wait early.
     */
    public static void waitThread(Thread t) {
        if (t == null || t.getState() == Thread.State.NEW)
            return;
        try {
            while (t.getState() != Thread.State.TERMINATED) {
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * An interruption ends the sleep early and is only printed.
     */
    public static void threadSleep(int mill) {
        try {
            Thread.sleep(mill);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The caller has to hold obj's monitor, or wait throws IllegalMonitorStateException. It
     * returns on notify, on interruption, or on a spurious wakeup.
     */
    public static void threadWait(Object obj) {
        try {
            obj.wait();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * A thread that has not started yet (NEW) also counts as active.
     */
    public static boolean isActive(Thread t) {
        return t != null && t.getState() != Thread.State.TERMINATED;
    }

    /**
     * Null is ignored and close errors are printed instead of thrown, so this and the three
     * helpers below can be called from finally blocks.
     */
    public static void closeInputStream(InputStream instream) {
        if (instream != null) {
            try {
                instream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void closeOutputStream(OutputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void closeReader(Reader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void closeWriter(Writer writer) {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
