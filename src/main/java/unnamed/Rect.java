/*
 * Integer rectangle stored as its four edges, with right and bottom exclusive. It can be moved,
 * re-centered, scaled about its center and grown.
 */
package unnamed;

public class Rect {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public void set(int x, int y, int width, int height) {
        left = x;
        top = y;
        right = x + width;
        bottom = y + height;
    }

    public void copyFrom(Rect other) {
        set(other.left, other.top, other.getWidth(), other.getHeight());
    }

    public int getWidth() {
        return right - left;
    }

    public int getHeight() {
        return bottom - top;
    }

    public int getCenterX() {
        // Halving with a shift rounds down; for example, left 0 and right 5 give center 2.
        return left + right >> 1;
    }

    public int getCenterY() {
        return top + bottom >> 1;
    }

    public void setCenter(int x, int y) {
        move(x - getCenterX(), y - getCenterY());
    }

    public void move(int dx, int dy) {
        left += dx;
        right += dx;
        top += dy;
        bottom += dy;
    }

    // 按 10 位定点比例缩放, 中心不变
    public void scale(int scaleX, int scaleY) {
        int x = getCenterX();
        int y = getCenterY();
        // For example, width 100 with scaleX 512 becomes 50, around the same center.
        int width = getWidth() * scaleX >> 10;
        int height = getHeight() * scaleY >> 10;
        set(x - width / 2, y - height / 2, width, height);
    }

    /**
     * Each side moves outward by its own amount. Negative values move it inward.
     */
    public void expand(int l, int t, int r, int b) {
        left -= l;
        top -= t;
        right += r;
        bottom += b;
    }

    public boolean contains(int x, int y) {
        // The left and top edges are inside; the right and bottom edges are not.
        return x >= left && x < right && y >= top && y < bottom;
    }
}
