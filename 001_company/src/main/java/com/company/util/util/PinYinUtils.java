/*
 * Reduces a string to the pinyin initials of its Chinese characters, dropping every other
 * character first, so "a中b文" is filtered to "中文" before getShortPinyin sees it.
 */
package com.company.util.util;

import com.github.stuxuhai.jpinyin.ChineseHelper;
import com.github.stuxuhai.jpinyin.PinyinHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class PinYinUtils {
	/**
	 * 获取字符拼音首字母
	 * 
	 * @param pinYinStr
	 * @return
	 */
	public static String changeToGetShortPinYin(String pinYinStr) {
		// Null or empty input returns an empty string rather than null.
		if (StringUtils.isEmpty(pinYinStr)) {
			return "";
		}
		String tempStr = null;
		// If any step throws, the stack trace is printed and the method returns null, because
		// tempStr keeps its initial value.
		try {
			char[] chars = pinYinStr.toCharArray();
			List<Character> pinyinList = new ArrayList<Character>();
			for (char c : chars) {
				if (ChineseHelper.isChinese(c)) {
					pinyinList.add(c); // 是否中文，注意不仅限于汉字
				}
			}
			char[] pinyinTmp = new char[pinyinList.size()];
			int index = 0;
			for (Character c : pinyinList) {
				pinyinTmp[index++] = c;
			}
			tempStr = PinyinHelper.getShortPinyin(new String(pinyinTmp));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tempStr;
	}
}
