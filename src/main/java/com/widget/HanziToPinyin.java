package com.widget;

import android.icu.text.Transliterator;

import java.util.Locale;

/**
 * Chinese characters to toneless pinyin, one upper-case syllable per character, separated by
 * spaces. Other characters pass through.
 */
public class HanziToPinyin {
    private static Transliterator transliterator;

    public static synchronized String getPinYin(String hanzi) {
        if (hanzi == null) return null;
        if (transliterator == null) transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
        return transliterator.transliterate(hanzi).toUpperCase(Locale.ROOT);
    }
}
