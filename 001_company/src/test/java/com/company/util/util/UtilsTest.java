/*
 * Checks RandUtils.choice over an int range and over a list, including the BnException messages it
 * gives for bad arguments, and checks PinYinUtils' initials of Chinese text.
 */
package com.company.util.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.util.exception.BnException;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class UtilsTest {

    @Test
    void randChoiceStaysInRangeAndRefusesBadArguments() {
        // 200 draws give the exclusive upper bound many chances to show up; 7 itself must never
        // come out.
        for (int i = 0; i < 200; i++) {
            int value = RandUtils.choice(3, 7);
            assertTrue(value >= 3 && value < 7, "out of [3, 7): " + value);
        }
        assertEquals("初始参数x=5必须小于结束参数y=3",
                assertThrows(BnException.class, () -> RandUtils.choice(5, 3)).getMessage());

        assertTrue(Arrays.asList("a", "b", "c").contains(RandUtils.choice(Arrays.asList("a", "b", "c"))));
        // Null and empty lists are told apart by separate messages.
        assertEquals("list不允许为空", assertThrows(BnException.class, () -> RandUtils.choice(null)).getMessage());
        assertEquals("list不允许长度为0",
                assertThrows(BnException.class, () -> RandUtils.choice(Collections.emptyList())).getMessage());
    }

    @Test
    void shortPinYinKeepsOnlyChineseInitials() {
        assertEquals("zgr", PinYinUtils.changeToGetShortPinYin("中国人"));
        // Latin letters and digits are dropped, not kept, and null gives an empty string rather
        // than null.
        assertEquals("zg", PinYinUtils.changeToGetShortPinYin("中a国1"));
        assertEquals("", PinYinUtils.changeToGetShortPinYin(""));
        assertEquals("", PinYinUtils.changeToGetShortPinYin(null));
    }
}
