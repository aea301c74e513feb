/*
 * Picks a pseudo-random int from a range after checking its bounds; the one-argument form uses 0
 * as the lower bound.
 */
package com.lorletec.artascope.util.common.java;

/**
 * 数学计算工具类
 *
 */
public class MathUtils {
    public static int getRandomInRange(int max){
        return getRandomInRange(0, max);
    }
    // 取值范围 [min, max)，结果不会等于 max
    public static int getRandomInRange(int min, int max){
        // Together these checks require 0 <= min < max before any draw is made.
        if (min<0) throw new IllegalArgumentException("min can't less then zero, min is " + min);
        if (max<0) throw new IllegalArgumentException("max can't less then zero, max is " + max);
        if (max<min) throw new IllegalArgumentException("min is larger than max, min is " + min + ", max is " + max);
        if (min==max) throw new IllegalArgumentException("min is equal to max, min and max are both " + min);
        while (true) {
            // Example with min 3 and max 10: Math.random()*10000 gives 0..9999, the remainder is
            // 0..9, draws of 0..2 are retried, and 3..9 are returned.
            int rdm = (int) (Math.random() * 10000) % max;// 生成 [0, 10000) 的随机数后对 max 取余，小于 min 则重试
            if(rdm<min)
                continue;
            return rdm;
        }
    }
}
