/*
 * Integer helpers: clamping, a bit-by-bit square root, and a linear congruential random generator
 * with one shared static seed.
 */
package unnamed;

public final class MathUtil {
    private static int seed = 1;

    private MathUtil() {
    }

    public static int clamp(int value, int low, int high) {
        return value < low ? low : value > high ? high : value;
    }

    // 整数平方根 (向下取整)
    public static int sqrt(int value) {
        int root = 0;
        int bit = 1 << 30;
        // Starts from the largest power of four not above value. For sqrt(10), bit 4 takes value
        // to 6 and root to 4, then bit 1 takes value to 1 and root to 3, and the result is 3.
        while (bit > value) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (value >= root + bit) {
                value -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    public static void setSeed(int value) {
        seed = value;
    }

    // [low, high) 内的伪随机数
    public static int random(int low, int high) {
        seed = seed * 1103515245 + 12345;
        int span = high - low;
        // Uses the seed bits above bit 8; an empty or reversed range returns low.
        return span <= 0 ? low : low + ((seed >>> 8) % span);
    }
}
