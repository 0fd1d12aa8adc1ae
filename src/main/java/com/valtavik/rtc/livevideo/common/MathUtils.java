package com.valtavik.rtc.livevideo.common;

/** 常用数学相关函数 */
public final class MathUtils {
    /** 将数使用16位对齐,返回不小于该数的16的整数倍. */
    public static int alignUp(int n, int align) {
        // Rounds up to the next multiple of 16, e.g. n = 17 gives res 1, so 17 + 16 - 1 = 32;
        // multiples of 16 come back unchanged.
        int res = n % 16;
        if (res != 0) {
            n = n + 16 - res;
        }
        return n;
    }

    /**
     * 把一个数截取在某个范围内
     * @param m 数
     * @param min 最小值
     * @param max 最大值
     * @return 如果不小于最小值且不大于最大值, 返回该值; 如果小于最小值,则返回最小值; 如果大于最大值,则返回最大值
     */
    public static int clamp(int m, int min, int max) {
        // If min is greater than max, the result is always max.
        return Math.min(max, Math.max(min, m));
    }
}
