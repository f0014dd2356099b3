/*
 * Checks the form of an ID card number: 15 digits, or 17 digits plus a digit or X as the check
 * character. For 18 characters it also checks that character against a weighted sum. Both forms
 * then need a valid, past birth date in yyyyMMdd.
 */
package com.bravatro.weibo.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/** 居民身份证号码校验：15位旧号或18位新号(出生日期及末位校验码) */
public class IDCard {
	static final int[] WEIGHT = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	static final char[] CHECK = "10X98765432".toCharArray();

	public boolean verify(String card) {
		if (card == null)
			return false;
		// Upper-casing lets a trailing lowercase x pass as X.
		card = card.trim().toUpperCase();
		String birth;
		if (card.length() == 15) {
			if (!card.matches("\\d{15}"))
				return false;
			// The 15-digit form holds a six-digit birth date at positions 6 to 11, and "19" is put
			// in front to make eight digits.
			birth = "19" + card.substring(6, 12);
		} else if (card.length() == 18) {
			if (!card.matches("\\d{17}[\\dX]"))
				return false;
			int sum = 0;
			for (int i = 0; i < 17; i++)
				sum += (card.charAt(i) - '0') * WEIGHT[i];
			// Each of the first 17 digits is multiplied by its weight, and the sum modulo 11
			// indexes CHECK. For example, a sum of 100 gives index 1, which needs '0' as the last
			// character, and index 2 needs 'X'.
			if (CHECK[sum % 11] != card.charAt(17))
				return false;
			birth = card.substring(6, 14);
		} else
			return false;
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
		// Non-lenient parsing rejects dates that do not exist, such as month 13 or day 32, instead
		// of rolling them over.
		f.setLenient(false);
		try {
			// A birth date at or after the current time is rejected.
			return f.parse(birth).getTime() < System.currentTimeMillis();
		} catch (ParseException e) {
			return false;
		}
	}
}
