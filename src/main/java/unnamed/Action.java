/*
 * Packs an action or condition into one int, type in the low 10 bits and value above; for example
 * make(3, 5) = 3 + 5 * 1024 = 5123.
 */
package unnamed;

// 动作与条件编号: 低 10 位为类型, 其上为值
public final class Action {
    private Action() {
    }

    public static int make(int type, int value) {
        return type | value << 10;
    }

    public static int getType(int action) {
        return action & 0x3ff;
    }

    public static int getValue(int action) {
        return action >> 10;
    }

    // 条件 16 的值: 低 5 位为统计行, 其上为阈值
    public static int getRow(int condition) {
        return condition >> 10 & 0x1f;
    }

    public static int getThreshold(int condition) {
        return condition >> 15;
    }
}
