/*
 * Checks that HanziToPinyin.getPinYin turns each Chinese character into a tone-less capital
 * syllable with spaces between, while a digit stays attached to the syllable before it.
 */
package com.widget;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The movie intro (DaziDraw) types the title in pinyin capitals. */
@RunWith(RobolectricTestRunner.class)
public class HanziToPinyinTest {

    @Test
    public void titlesBecomeToneLessCapitalSyllablesOthersPassThrough() {
        assertEquals("HAI BIAN DE XIA TIAN", HanziToPinyin.getPinYin("海边的夏天"));
        assertEquals("XING JI KUAI DI2", HanziToPinyin.getPinYin("星际快递2"));
    }
}
