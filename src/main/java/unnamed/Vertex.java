package unnamed;

// 三角形顶点, 坐标为 10 位定点像素
public class Vertex {
    /**
     * Shifting right by 10 gives whole pixels; 5120 is pixel 5.
     */
    public int x;
    public int y;
}
