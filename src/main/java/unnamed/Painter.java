/*
 * Wraps a MIDP Graphics with a full ARGB current color, a stack of translation and color, and a
 * stack of clip rectangles, so callers can nest drawing changes and undo them in reverse order.
 * begin must run first in each paint pass, because it binds the Graphics and empties both stacks.
 * Opaque fills go straight to Graphics, while translucent fills tile a cached alpha image under a
 * pushed clip. Image ids of 256 and above take the sprite path, which draws a gray block with a
 * white outline sized from the sprite table.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Graphics 之上的绘制: ARGB 颜色, 平移与裁剪栈; 没有美术资源的精灵画成所给尺寸的空白占位块
public class Painter {
    private Graphics g;
    /**
     * Full ARGB of the current color. Graphics only receives the low 24 bits, so the alpha byte
     * exists only here, and it decides whether fillRect can draw directly.
     */
    private int color = 0xFF000000;
    /**
     * Each pushed clip takes four ints (x, y, width, height), so 64 slots hold 16 nested pushes.
     * clipDepth counts ints, not entries.
     */
    private int[] clips = new int[64];
    private int clipDepth;
    /**
     * Each save takes three ints (translate x, translate y, color), so 48 slots hold 16 nested
     * saves. savedDepth counts ints.
     */
    private int[] saved = new int[48];
    private int savedDepth;
    /**
     * Translucent fill tiles keyed by ARGB color. Each tile is 16 rows tall and as wide as the
     * widest fill requested for that color so far.
     */
    private final Hashtable tiles = new Hashtable();

    /**
     * Resetting both depths here drops anything still pushed from an earlier pass. Color 0 on
     * Graphics matches the opaque black stored in color.
     */
    public void begin(Graphics graphics) {
        g = graphics;
        clipDepth = 0;
        savedDepth = 0;
        color = 0xFF000000;
        g.setColor(0);
    }

    public Graphics getGraphics() {
        return g;
    }

    /**
     * Returns the prior ARGB so the caller can put it back, as drawSprite does.
     */
    public int setColor(int argb) {
        int previous = color;
        color = argb;
        g.setColor(argb & 0xFFFFFF);
        return previous;
    }

    public void fillRect(int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        // An alpha byte of 0xFF means opaque. The unsigned shift keeps the sign bit out, so
        // 0xFF202020 >>> 24 gives 0xFF rather than a negative number.
        if (color >>> 24 == 0xFF) {
            g.fillRect(x, y, width, height);
            return;
        }
        // 半透明: 用带 alpha 的图块铺满 (每种颜色缓存一块 16 像素高的图)
        Image tile = (Image) tiles.get(new Integer(color));
        // A cached tile is reused only when it is at least as wide as this fill. A narrower tile
        // is replaced by a wider one under the same key.
        if (tile == null || tile.getWidth() < width) {
            int[] pixels = new int[width * 16];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = color;
            }
            tile = Image.createRGBImage(pixels, width, 16, true);
            tiles.put(new Integer(color), tile);
        }
        // Clipping to the fill rectangle stops extra tile width and the last strip from spilling
        // over. For example, height 40 draws strips at rows 0, 16 and 32, and the last strip is
        // cut to 8 rows. Push and pop give back the caller's clip.
        pushClip();
        g.clipRect(x, y, width, height);
        for (int i = 0; i < height; i += 16) {
            g.drawImage(tile, x, y + i, Graphics.TOP | Graphics.LEFT);
        }
        popClip();
    }

    /**
     * Graphics.drawRect outlines width + 1 by height + 1 pixels, so subtracting 1 makes the
     * outline cover exactly the area fillRect would fill.
     */
    public void drawRect(int x, int y, int width, int height) {
        g.drawRect(x, y, width - 1, height - 1);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public void translate(int dx, int dy) {
        g.translate(dx, dy);
    }

    /**
     * Pair each save with a restore in reverse order. At most 16 saves can be nested.
     */
    public void save() {
        saved[savedDepth++] = g.getTranslateX();
        saved[savedDepth++] = g.getTranslateY();
        saved[savedDepth++] = color;
    }

    /**
     * Pops in reverse push order (color, then y, then x). Graphics only offers relative
     * translation, so the restore translates by the difference from the current offset.
     */
    public void restore() {
        setColor(saved[--savedDepth]);
        int y = saved[--savedDepth];
        int x = saved[--savedDepth];
        g.translate(x - g.getTranslateX(), y - g.getTranslateY());
    }

    /**
     * Records the current clip so popClip can bring it back. At most 16 pushes can be nested.
     */
    public void pushClip() {
        clips[clipDepth++] = g.getClipX();
        clips[clipDepth++] = g.getClipY();
        clips[clipDepth++] = g.getClipWidth();
        clips[clipDepth++] = g.getClipHeight();
    }

    public void popClip() {
        clipDepth -= 4;
        g.setClip(clips[clipDepth], clips[clipDepth + 1], clips[clipDepth + 2], clips[clipDepth + 3]);
    }

    public void setClip(int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    // 与当前裁剪区求交, 没有剩余时返回 false
    public boolean clipRect(int x, int y, int width, int height) {
        // clipRect can only narrow the clip, so getting the wider area back needs a pushClip
        // beforehand.
        g.clipRect(x, y, width, height);
        return g.getClipWidth() > 0 && g.getClipHeight() > 0;
    }

    public void drawString(String text, int x, int y, int anchor) {
        g.drawString(text, x, y, anchor);
    }

    // 左上角定位
    public void drawSprite(int sprite, int x, int y, int frame) {
        int width = Resources.spriteWidth(sprite);
        int height = Resources.spriteHeight(sprite);
        // The frame picks one of five gray shades. Frame 0 gives 0xFF404040, frame 2 gives
        // 0xFF404040 + 0x404040 = 0xFF808080, and frame 5 wraps back to 0xFF404040.
        int previous = setColor(0xFF404040 + 0x202020 * (frame % 5));
        g.fillRect(x, y, width, height);
        setColor(0xFFFFFFFF);
        drawRect(x, y, width, height);
        setColor(previous);
    }

    public void drawFrame(int sprite, int x, int y, int frame, int anchor) {
        int width = Resources.spriteWidth(sprite);
        int height = Resources.spriteHeight(sprite);
        // Moves the anchor point to the top-left corner before drawing; see anchorOffset.
        drawSprite(sprite, x - anchorOffset(anchor, width, 1, 8), y - anchorOffset(anchor, height, 2, 32), frame);
    }

    // 图片编号 256 以上为精灵帧 (见 Resources.frameId)
    public void drawImage(int imageId, int x, int y, int anchor) {
        if (imageId >= 256) {
            // Decodes an id built by Resources.frameId. For example, 0x0203 gives sprite (2 - 1) =
            // 1 and frame 3.
            drawFrame((imageId >> 8) - 1, x, y, imageId & 0xFF, anchor);
            return;
        }
        Image image = Resources.getImage(imageId);
        g.drawImage(image, x - anchorOffset(anchor, image.getWidth(), 1, 8),
                y - anchorOffset(anchor, image.getHeight(), 2, 32), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns how far the anchor point lies from the left or top edge: half the size when the
     * center bit is set, the full size when the far bit is set, and 0 otherwise. Callers pass 1
     * and 8 (HCENTER, RIGHT) for x, and 2 and 32 (VCENTER, BOTTOM) for y. For example, width 30
     * with RIGHT gives 30, so the image is drawn 30 pixels to the left.
     */
    private static int anchorOffset(int anchor, int size, int center, int far) {
        return (anchor & center) != 0 ? size / 2 : (anchor & far) != 0 ? size : 0;
    }
}
