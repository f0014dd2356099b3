/*
 * Form input checks: each check method returns a Chinese error message on failure or null when
 * valid, while checkAlphabetNum and checkIDCard return a boolean; all methods are static and
 * independent.
 */
package com.bravatro.weibo.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidateHelper {

	public static String checkPw(String pw) {
		if( pw == null || pw.trim().length() == 0 )
			return "请输入密码！";
		// The trimmed value is measured, so " abc123 " passes with length 6.
		pw = pw.trim();
		if( pw.length() < 6 || pw.length() > 16 )
			return "密码应为6-16位的数字,字母";
		if( !checkAlphabetNum(pw) )
			return "密码中含有非法字符!";
		return null;
	}

	public static String checkEmali(String emali) {
		if( emali == null || emali.length() == 0 )
			return "请输入邮箱";
		String invalid = "邮箱格式不合理";
		// Without '@' the regex is skipped and the error stays set.
		if( emali.indexOf('@') != -1 ) {
			Pattern p = Pattern.compile("^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$");
			Matcher m = p.matcher(emali);
			if( m.matches() )
				invalid = null;
		}
		return invalid;
	}

	public static String chceckNick(String nick) {
		if( nick == null || nick.length() == 0 )
			return "请输入昵称";
		int len = nick.length();
		// Length counts UTF-16 characters, so one CJK character counts as 1 here.
		if( len < 2 || len > 20 )
			return "昵称长度应在2-20位";
		if( nick.indexOf("游客") != -1 )
			return "您使用了系统禁用字符：游客";
		int countNum = 0, countCn = 0, countAlpha = 0;
		for( int i = 0; i < len; i++ ) {
			char c = nick.charAt(i);
			if( c >= '0' && c <= '9' )
				++countNum;
			else if( (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' )
				++countAlpha;
			else if( c >= '\u4e00' && c <= '\u9fa5' )
				++countCn;
		}
		if( countNum == len )
			return "昵称不能全是数字";
		// Each CJK character weighs 2, so ten CJK characters reach the limit of 20.
		if( countCn * 2 + countAlpha + countNum > 20 )
			return "昵称不能超过20个字母或10个汉字";
		// Any character outside the three counted classes makes the sum fall short of len.
		if( countCn + countAlpha + countNum < len )
			return "昵称只能含中英文、数字或者\"_\"";
		return null;
	}

	/** 检测输入是不是全大小写字母与数字组成 */
	public static boolean checkAlphabetNum(String str) {
		if( str == null || str.length() == 0 )
			return false;
		char c;
		for( int i = 0, len = str.length(); i < len; i++ ) {
			c = str.charAt(i);
			// Accepts a-z, 0-9 and A-Z by code-point ranges; underscore and all other characters
			// fail.
			if( c >= 'a' && c < '{' ) {
			} else if( c > '/' && c < ':' ) {
			} else if( c > '@' && c < '[' ) {
			} else
				return false;
		}
		return true;
	}

	/** 普通手机号码：11位的以数字1开头的手机号码 */
	public static String checkTel(String tel) {
		if( tel == null || tel.trim().length() == 0 )
			return "请填写手机号码！";
		tel = tel.trim();
		// Requires a leading '1', exactly 11 characters and an integer check.
		if( tel.charAt(0) != '1' || tel.length() != 11 || !Helper.isInteger(tel) )
			return "非合理手机号码！";
		return null;
	}

	/** 验证身份证号码 */
	public static boolean checkIDCard(String card) {
		IDCard idCard = new IDCard();
		return idCard.verify(card);
	}

}
