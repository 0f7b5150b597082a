/*
 * Holds the current language's strings in an array indexed by id + 1, loaded from a UTF-8
 * resource, and fills in up to ten numbered parameters each time a string is read. Parameters are
 * shared and read at get time, so setParam must come before get, and setRef stores an already
 * filled-in copy. Also formats numbers, times and distances, and maps style numbers to fonts.
 */
package unnamed;

import javax.microedition.lcdui.Font;

// 文本资源: 每行 "编号 文本", # 开头为注释; 文本中的 %n 显示参数 n
public final class Texts {
    private static final int COUNT = 512;
    private static String[] texts = new String[COUNT];
    private static String[] params = new String[10];

    private Texts() {
    }

    public static void load(int resource) {
        // Replaces the whole table, so ids missing from the new resource read as empty.
        texts = new String[COUNT];
        byte[] data = Resources.loadBytes(resource);
        String all;
        try {
            all = new String(data, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            all = new String(data);
        }
        int pos = 0;
        while (pos < all.length()) {
            int end = all.indexOf('\n', pos);
            if (end < 0) {
                end = all.length();
            }
            String line = all.substring(pos, end);
            pos = end + 1;
            int space = line.indexOf(' ');
            if (line.length() > 0 && line.charAt(0) != '#' && space > 0) {
                // Ids are stored one slot up, so id -1 fits in slot 0 and valid ids run from -1 to
                // 510. The text is everything after the first space.
                texts[Integer.parseInt(line.substring(0, space)) + 1] = line.substring(space + 1);
            }
        }
    }

    // 编号 -1 也可用; 从不返回 null
    public static String get(int id) {
        String text = texts[id + 1];
        if (text == null) {
            return "";
        }
        int mark = text.indexOf('%');
        if (mark < 0) {
            return text;
        }
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only %0 through %9 are replaced. A % without a following digit is copied unchanged,
            // and a parameter that was never set becomes empty.
            if (c == '%' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1))) {
                String param = params[text.charAt(++i) - '0'];
                out.append(param == null ? "" : param);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    public static void set(int id, String text) {
        texts[id + 1] = text;
    }

    public static void setParam(int index, String value) {
        // Negative indexes are ignored.
        if (index >= 0) {
            params[index] = value;
        }
    }

    // 文本 id 显示文本 otherId, 参数取此刻的值 (同一模板可引出几行不同的文本)
    public static void setRef(int id, int otherId) {
        set(id, get(otherId));
    }

    public static String format(int value, int threshold) {
        return value + "/" + threshold;
    }

    // 毫秒 -> m:ss.cc
    public static String formatTime(int ms) {
        // For example, 83456 ms gives 1:23.45.
        int seconds = ms / 1000 % 60;
        int hundredths = ms / 10 % 100;
        return ms / 60000 + (seconds < 10 ? ":0" : ":") + seconds + (hundredths < 10 ? ".0" : ".") + hundredths;
    }

    public static String formatDistance(int meters) {
        // Below 1000 shows whole meters; otherwise kilometers with one truncated decimal, so 2567
        // gives 2.5 km.
        return meters < 1000 ? meters + " m" : meters / 1000 + "." + meters % 1000 / 100 + " km";
    }

    public static String formatNumber(int value) {
        String digits = String.valueOf(value);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < digits.length(); i++) {
            // Puts a comma before each group of three digits counted from the right, but never
            // directly after a minus sign. For example, -123456 gives -123,456.
            if (i > 0 && (digits.length() - i) % 3 == 0 && digits.charAt(i - 1) != '-') {
                out.append(',');
            }
            out.append(digits.charAt(i));
        }
        return out.toString();
    }

    // 样式: 1, 2 粗体, 4 小字, 5 大字, 其余中号常规
    public static Font getFont(int style) {
        return Font.getFont(Font.FACE_PROPORTIONAL, style == 1 || style == 2 ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
                style == 4 ? Font.SIZE_SMALL : style == 5 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM);
    }

    public static int getFontHeight(int style) {
        return getFont(style).getHeight();
    }

    public static int textWidth(int id, int style) {
        return getFont(style).stringWidth(get(id));
    }
}
