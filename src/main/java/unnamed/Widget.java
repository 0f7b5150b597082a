/*
 * A node in a tree of form widgets, built from rows of the layout table, and for whole forms from
 * a template row that lists layout rows and child counts in preorder. Layout runs in two passes.
 * measure computes preferred sizes from the bottom up, wrapping text to the available width.
 * layout then places this widget inside its area by anchor and margin, and places its children
 * through arrange, which stacks them in a column or packs them into wrapping rows. paint draws
 * background, image, text lines and then children, and hit searches children from last to first.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// 表单的节点. 布局表 (149) 的列: 0 类型, 1 内容 (0 盒子, 1 文本, 2 图片), 2 排列 (2 横排可折行, 4 按内容收缩),
// 3 锚点, 4 样式, 5 文本, 6 图片, 7 高亮底色, 8 文字颜色, 9 标志 (1 高亮, 2 可聚焦), 10 动作,
// 11 显示条件, 12 子项间距, 13 外边距, 14 模式 (2 变暗), 15 横向内边距, 16 纵向内边距, 17 高, 18 宽
public class Widget {
    private int id = -1;
    private int type;
    private int kind;
    private int layout;
    /**
     * Anchor bits use the MIDP Graphics constants (HCENTER, RIGHT, VCENTER, BOTTOM and so on).
     */
    private int anchor = Graphics.TOP | Graphics.LEFT;
    private int style;
    private int textId = -1;
    private int image = -1;
    private int color;
    /**
     * Text color as ARGB. The default is opaque white.
     */
    private int ink = 0xFFFFFFFF;
    private boolean highlighted;
    private boolean focusable;
    /**
     * Only action is filled from the table, from column 10. focusAction and blurAction are set
     * only through their setters.
     */
    int action;
    int focusAction;
    int blurAction;
    private int padding;
    private int margin;
    private int mode;
    private int insetH;
    private int insetV;
    /**
     * Fixed size from columns 18 and 17. Zero means the size follows the content.
     */
    private int width;
    private int height;
    int entry = -1;
    int target = -1;
    boolean enabled = true;
    int scroll;
    // 文本改过, 表单要重新布局
    static boolean changed;
    private Widget parent;
    private final Vector children = new Vector();
    /**
     * Placed rectangle in screen coordinates, margin excluded. layout sets it, and reset resizes
     * it.
     */
    private final Rect bounds = new Rect();
    /**
     * Preferred size from the last measure, with insets included and margin excluded.
     */
    private int prefWidth;
    private int prefHeight;
    /**
     * Wrapped lines from the last measure. layout and paint reuse them, so both agree with the
     * measured height.
     */
    private String[] lines = new String[0];

    public void load(int table, int row) {
        // Copies one layout row into the fields. Column 11, the display condition, is read by
        // build instead.
        id = row;
        type = Resources.getCell(table, row, 0);
        kind = Resources.getCell(table, row, 1);
        layout = Resources.getCell(table, row, 2);
        anchor = Resources.getCell(table, row, 3);
        style = Resources.getCell(table, row, 4);
        textId = Resources.getCell(table, row, 5);
        image = Resources.getCell(table, row, 6);
        color = Resources.getCell(table, row, 7);
        ink = Resources.getCell(table, row, 8);
        int flags = Resources.getCell(table, row, 9);
        highlighted = (flags & 1) != 0;
        focusable = (flags & 2) != 0;
        action = Resources.getCell(table, row, 10);
        padding = Resources.getCell(table, row, 12);
        margin = Resources.getCell(table, row, 13);
        mode = Resources.getCell(table, row, 14);
        insetH = Resources.getCell(table, row, 15);
        insetV = Resources.getCell(table, row, 16);
        height = Resources.getCell(table, row, 17);
        width = Resources.getCell(table, row, 18);
    }

    // 模板表的一行按先序列出 (布局行, 子项数) 对; 显示条件不成立的节点连同子树略去
    public void loadTemplate(int layoutTable, int templates, int row) {
        int[] cells = Resources.getTable(templates);
        // Each template row starts at row * width in the flat table.
        build(layoutTable, cells, row * Resources.getWidth(templates));
    }

    /**
     * Loads this node from the pair at pos, builds count children from the pairs that follow, and
     * returns the position just past this subtree. Children are built before their condition is
     * checked, so pos still skips a hidden child's subtree. For example, cells 7 2 8 0 9 1 10 0
     * give node 7 with children 8 and 9, and 9 has child 10.
     */
    private int build(int layoutTable, int[] cells, int pos) {
        load(layoutTable, cells[pos]);
        int count = cells[pos + 1];
        pos += 2;
        for (int i = 0; i < count; i++) {
            Widget child = new Widget();
            pos = child.build(layoutTable, cells, pos);
            int condition = Resources.getCell(layoutTable, child.id, 11);
            // The cast runs only for a nonzero condition, so Application.instance must be a
            // MenuScreen only when conditions are present.
            if (condition == 0 || ((MenuScreen) Application.instance).checkCondition(condition)) {
                add(child);
            }
        }
        return pos;
    }

    public void add(Widget child) {
        insert(children.size(), child);
    }

    void insert(int index, Widget child) {
        // Only sets the new parent. Any former parent still lists the child until remove is called
        // on it.
        child.parent = this;
        children.insertElementAt(child, index);
    }

    public void remove(Widget child) {
        children.removeElement(child);
        child.parent = null;
    }

    public void replace(int index, Widget child) {
        ((Widget) children.elementAt(index)).parent = null;
        child.parent = this;
        children.setElementAt(child, index);
    }

    public Widget getChild(int index) {
        return (Widget) children.elementAt(index);
    }

    public int getChildCount() {
        return children.size();
    }

    // 第 index 个可聚焦的子项
    public Widget getRow(int index) {
        // Counts only focusable children, in order, so index 1 is the second focusable child.
        // Returns null when there are fewer.
        for (int i = 0; i < children.size(); i++) {
            Widget child = getChild(i);
            if (child.focusable && index-- == 0) {
                return child;
            }
        }
        return null;
    }

    public int getIndex() {
        // Position among the parent's children, or -1 for a root.
        return parent == null ? -1 : parent.children.indexOf(this);
    }

    // 槽 0 为第一个图片子项, 槽 1 为第一个文本子项
    public Widget getSlot(int slot) {
        for (int i = 0; i < children.size(); i++) {
            Widget child = getChild(i);
            if (child.getSlotIndex() == slot) {
                return child;
            }
        }
        return null;
    }

    public int getSlotIndex() {
        // Image content is slot 0, text content is slot 1, and a box has no slot.
        return kind == 2 ? 0 : kind == 1 ? 1 : -1;
    }

    // 紧跟在槽 slot 之后的子项
    public Widget getNeighbor(int slot) {
        Widget child = getSlot(slot);
        int next = child == null ? -1 : child.getIndex() + 1;
        // Null when no child fills the slot, or when that child is last.
        return next > 0 && next < children.size() ? getChild(next) : null;
    }

    public Widget find(int widgetId) {
        // Starting at -1, depth never reaches 0, so the search covers the whole subtree in
        // preorder and the first match wins.
        return findRelative(widgetId, -1);
    }

    public Widget findDescendant(int widgetId) {
        // Same as find, except this widget itself is never matched.
        for (int i = 0; i < children.size(); i++) {
            Widget found = getChild(i).find(widgetId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // 先查自身, 再向下查 depth 层 (-1 不限)
    public Widget findRelative(int widgetId, int depth) {
        if (id == widgetId) {
            return this;
        }
        if (depth == 0) {
            return null;
        }
        for (int i = 0; i < children.size(); i++) {
            Widget found = getChild(i).findRelative(widgetId, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public int collect(int widgetId, Widget[] out, int start) {
        // Preorder. Stores every match that still fits, starting at start, and returns the next
        // free index, so the caller learns how many were stored. Matches beyond the end of the
        // array are dropped.
        if (id == widgetId && start < out.length) {
            out[start++] = this;
        }
        for (int i = 0; i < children.size(); i++) {
            start = getChild(i).collect(widgetId, out, start);
        }
        return start;
    }

    void collectFocusable(Vector out) {
        // Appends this widget first, then its subtree in preorder.
        if (focusable) {
            out.addElement(this);
        }
        for (int i = 0; i < children.size(); i++) {
            getChild(i).collectFocusable(out);
        }
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getAction() {
        return action;
    }

    public int getTextId() {
        return textId;
    }

    public int getStyle() {
        return style;
    }

    public Rect getBounds() {
        return bounds;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setText(int text) {
        textId = text;
        // Setting changed tells the form that the text may need a new layout.
        changed = true;
    }

    // 有文本子项时写到子项上
    public void setLabel(int text) {
        Widget slot = getSlot(1);
        (slot != null ? slot : this).setText(text);
    }

    public void setImage(int frame) {
        image = frame;
    }

    public void setColor(int argb) {
        color = argb;
    }

    public void setHighlighted(boolean value) {
        highlighted = value;
    }

    public void setStyle(int value) {
        style = value;
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    public void setInsets(int horizontal, int vertical) {
        insetH = horizontal;
        insetV = vertical;
    }

    public void setPadding(int value) {
        padding = value;
    }

    public void setMargin(int value) {
        margin = value;
    }

    public void setAnchor(int value) {
        anchor = value;
    }

    public void setLayout(int value) {
        layout = value;
    }

    public void setMode(int value) {
        mode = value;
    }

    public void setFocusable(boolean value) {
        focusable = value;
    }

    public void setFocusAction(int value) {
        focusAction = value;
    }

    public void setBlurAction(int value) {
        blurAction = value;
    }

    // 收缩到内容尺寸
    public void reset() {
        // Measures against the full screen width and keeps the top-left corner, so the widget
        // takes its preferred size without moving.
        measure(Application.instance.getScreenWidth());
        bounds.set(bounds.left, bounds.top, prefWidth, prefHeight);
    }

    private boolean isBox() {
        // A widget with neither text nor image is a plain container box.
        return textId < 0 && image < 0;
    }

    private int imageWidth() {
        // Ids from 256 up take their size from the sprite table. Lower ids use the loaded image's
        // pixel size.
        return image < 0 ? 0 : image >= 256 ? Resources.spriteWidth((image >> 8) - 1) : Resources.getWidth(image);
    }

    private int imageHeight() {
        return image < 0 ? 0 : image >= 256 ? Resources.spriteHeight((image >> 8) - 1) : Resources.getHeight(image);
    }

    // 计算首选尺寸 (不含外边距)
    private void measure(int available) {
        // Inner width is the fixed width if set, otherwise the available width minus both margins,
        // and in either case minus both horizontal insets. For example, available 240, margin 4
        // and insetH 6 give 240 - 8 - 12 = 220.
        int inner = (width > 0 ? width : available - 2 * margin) - 2 * insetH;
        int contentWidth = 0;
        int contentHeight = 0;
        if (!isBox()) {
            Font font = Texts.getFont(style);
            // Text sits 4 pixels to the right of the image when both exist, matching the 4-pixel
            // step in paint.
            int gap = image >= 0 && textId >= 0 ? 4 : 0;
            lines = textId >= 0 ? wrap(Texts.get(textId), font, inner - imageWidth() - gap) : new String[0];
            for (int i = 0; i < lines.length; i++) {
                contentWidth = Math.max(contentWidth, font.stringWidth(lines[i]));
            }
            contentWidth += imageWidth() + gap;
            // Image and text sit side by side, so the content height is the taller of the two.
            contentHeight = Math.max(imageHeight(), lines.length * font.getHeight());
        }
        // Children are measured against the same inner width, and their block is added below the
        // content, which is where layout places them.
        int[] size = arrange(inner, null);
        // Without a fixed size, width is the wider of content and children, and height is their
        // sum; both then add the insets.
        prefWidth = (width > 0 ? width : Math.max(contentWidth, size[0]) + 2 * insetH);
        prefHeight = (height > 0 ? height : contentHeight + size[1] + 2 * insetV);
    }

    // 排列子项; area 为空时只计算尺寸. 横排时每行最后一项占满该行余下宽度, 不定宽也不收缩的盒子独占一行
    private int[] arrange(int inner, Rect area) {
        int count = children.size();
        int maxWidth = 0;
        int y = 0;
        // Bit 2 of layout packs children into rows. Without it, each child gets a line of its own.
        boolean row = (layout & 2) != 0;
        int i = 0;
        while (i < count) {
            int end = i;
            int lineWidth = 0;
            int lineHeight = 0;
            do {
                Widget child = getChild(end);
                if (area == null) {
                    // When placing, line breaks use sizes from the preceding measure. Each child
                    // then measures again inside its own layout call.
                    child.measure(inner);
                }
                int w = child.prefWidth + 2 * child.margin;
                // A box with no fixed width and without the shrink bit 4 always starts and ends
                // its own line.
                boolean fullLine = child.isBox() && child.width == 0 && (child.layout & 4) == 0;
                // The first item of a line is always taken even when it is too wide, so every line
                // holds at least one item and the loop always advances.
                if (end > i && (fullLine || lineWidth + padding + w > inner)) {
                    break;
                }
                lineWidth += (end > i ? padding : 0) + w;
                lineHeight = Math.max(lineHeight, child.prefHeight + 2 * child.margin);
                end++;
                if (fullLine) {
                    break;
                }
            } while (row && end < count);
            int x = 0;
            for (int k = i; k < end; k++) {
                Widget child = getChild(k);
                int w = child.prefWidth + 2 * child.margin;
                int h = child.prefHeight + 2 * child.margin;
                if (area != null) {
                    Rect slot = new Rect();
                    // In a row, each item except the last gets its own width, while the last item,
                    // and every item in column mode, gets the rest of the inner width. Row items
                    // share the line height. For example, inner 200 with items 60 and 50 and
                    // padding 10 gives a slot 60 wide at x 0 and a slot 130 wide at x 70.
                    slot.set(area.left + x, area.top + y, row && k < end - 1 ? w : inner - x, row ? lineHeight : h);
                    child.layout(slot, null);
                }
                x += w + padding;
            }
            maxWidth = Math.max(maxWidth, lineWidth);
            // Padding goes between lines but not after the last one. The result is the widest line
            // and the total height.
            y += lineHeight + (end < count ? padding : 0);
            i = end;
        }
        return new int[]{maxWidth, y};
    }

    public void layout(Rect area, MenuScreen screen) {
        // Measures against the area width, sizes itself, positions itself by anchor inside the
        // area less margins, then places the children in the space below its own image and text.
        measure(area.getWidth());
        int slotWidth = area.getWidth() - 2 * margin;
        // A box that has no fixed width and is not shrinkable fills the slot width. Anything else
        // takes its preferred width, capped at the slot width.
        int w = width > 0 || !isBox() || (layout & 4) != 0 ? Math.min(prefWidth, slotWidth) : slotWidth;
        int h = prefHeight;
        int x = area.left + margin;
        int y = area.top + margin;
        if ((anchor & Graphics.HCENTER) != 0) {
            // For example, slot width 200 and w 120 with HCENTER give an x offset of 40.
            x += slotWidth - w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += slotWidth - w;
        }
        int slotHeight = area.getHeight() - 2 * margin;
        if ((anchor & Graphics.VCENTER) != 0) {
            y += slotHeight - h >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y += slotHeight - h;
        }
        bounds.set(x, y, w, h);
        Rect inner = new Rect();
        // Children start below the image and text block, matching measure, which added the
        // children's height after the content.
        int contentHeight = isBox() ? 0 : Math.max(imageHeight(), lines.length * Texts.getFontHeight(style));
        inner.set(x + insetH, y + insetV + contentHeight, w - 2 * insetH, h - 2 * insetV - contentHeight);
        arrange(inner.getWidth(), inner);
    }

    /**
     * Splits at newlines, then breaks each paragraph at the last space where the text still fits
     * maxWidth. If even the first word does not fit, the line breaks just after it and that word
     * runs over. A newline keeps an empty paragraph as an empty line, but empty text after the
     * last newline adds nothing.
     */
    private static String[] wrap(String text, Font font, int maxWidth) {
        Vector out = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int newline = text.indexOf('\n', start);
            int end = newline < 0 ? text.length() : newline;
            String rest = text.substring(start, end);
            while (font.stringWidth(rest) > maxWidth && rest.indexOf(' ') > 0) {
                int cut = rest.lastIndexOf(' ');
                while (cut > 0 && font.stringWidth(rest.substring(0, cut)) > maxWidth) {
                    cut = rest.lastIndexOf(' ', cut - 1);
                }
                if (cut <= 0) {
                    cut = rest.indexOf(' ');
                }
                out.addElement(rest.substring(0, cut));
                rest = rest.substring(cut + 1);
            }
            if (rest.length() > 0 || newline >= 0) {
                out.addElement(rest);
            }
            start = end + 1;
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    public void paint(Painter painter, MenuScreen screen) {
        // The background is filled only when highlighted with a nonzero color. Colors with alpha
        // below 0xFF go through Painter's translucent fill.
        if (highlighted && color != 0) {
            painter.setColor(color);
            painter.fillRect(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
        }
        int x = bounds.left + insetH;
        int y = bounds.top + insetV;
        if (image >= 0) {
            painter.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
            // Style 3 or mode 2 dims the image under a half-alpha black layer.
            if (style == 3 || mode == 2) {
                painter.setColor(0x80000000);
                painter.fillRect(x, y, imageWidth(), imageHeight());
            }
            x += imageWidth() + 4;
        }
        if (textId >= 0) {
            Font font = Texts.getFont(style);
            painter.getGraphics().setFont(font);
            // Mode 2, or a disabled widget, draws the text gray instead of in ink.
            painter.setColor(mode == 2 || !enabled ? 0xFF808080 : ink);
            int lineX = x;
            for (int i = 0; i < lines.length; i++) {
                // Centering applies only without an image. Next to an image, every line starts to
                // the right of it.
                if (image < 0) {
                    lineX = (anchor & Graphics.HCENTER) != 0 ? x + (bounds.getWidth() - 2 * insetH - font.stringWidth(lines[i])) / 2 : x;
                }
                painter.drawString(lines[i], lineX, y + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }
        for (int i = 0; i < children.size(); i++) {
            getChild(i).paint(painter, screen);
        }
    }

    /**
     * Children are tested from last to first, and later children are painted on top. This widget
     * counts only if focusable, so a hit on a non-focusable child falls through to the nearest
     * focusable ancestor that contains the point.
     */
    Widget hit(int x, int y) {
        for (int i = children.size() - 1; i >= 0; i--) {
            Widget found = getChild(i).hit(x, y);
            if (found != null) {
                return found;
            }
        }
        return focusable && bounds.contains(x, y) ? this : null;
    }
}
