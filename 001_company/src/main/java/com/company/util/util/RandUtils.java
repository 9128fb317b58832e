package com.company.util.util;

import com.company.util.exception.BnException;

import java.security.SecureRandom;
import java.util.List;

/**
 * 随机函数
 */
public class RandUtils {
  /**
   * One SecureRandom instance is shared by every caller; SecureRandom is thread-safe.
   */
  private static SecureRandom random = new SecureRandom();

  /**
   * 返回区间[x, y)内的随机整数
   *
   * @param x
   * @param y x必须小于y
   * @return
   */
  public static int choice(int x, int y) {
    BnException.of(x >= y, "初始参数x=%d必须小于结束参数y=%d", x, y);
    // nextInt needs y - x to be positive and to fit in an int, so the span must not exceed
    // Integer.MAX_VALUE.
    return x + random.nextInt(y - x);
  }

  /**
   * 在list中随机选择一个对象返回
   *
   * @param list
   * @param <T>
   * @return
   */
  public static <T> T choice(List<T> list) {
    BnException.ofNull(list, "list不允许为空");
    BnException.ofBlank(list, "list不允许长度为0");

    // nextInt(size) returns 0 to size-1, so each element is equally likely.
    return list.get(random.nextInt(list.size()));
  }
}
