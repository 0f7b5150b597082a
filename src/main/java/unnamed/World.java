/*
 * Builds a track's obstacle list once in the constructor and paints it each frame. Each slot
 * between start and end gets a number derived from its position and the level seed. That number
 * picks a rock, gem, bird or nothing from the level's percentages. paint then draws sky, ground,
 * checkpoint marks, the finish line, visible obstacles and the runners in players. Every shape is
 * built from table 52 triangles in 10-bit fixed point and reuses the corners array.
 */
package unnamed;

import java.util.Vector;

// 一段赛道: 关卡表 177 (列 0 间距, 1 岩石 %, 2 宝石 %, 3 飞鸟 %, 4 种子, 7 出生表) 在 start..end 之间
// 按种子排布障碍; 12 个检查点均分赛道. 颜色表 12 每关一行 (天空, 地面, 标线), 形状表 52 每行一个三角形
public class World {
    /**
     * Track bounds in world units; obstacles and checkpoints fall strictly inside them, and end is
     * also where the finish line is drawn.
     */
    final int start;
    final int end;
    /**
     * Number of filled entries in obstacleX and obstacleKind; both arrays are sized for every
     * slot, so entries at count and beyond stay zero.
     */
    final int count;
    final int[] obstacleX;
    /**
     * 0 rock, 1 gem, 2 bird, matching the order of columns 1 to 3 in table 177; the same value
     * selects the table 52 shape and the table 123 height.
     */
    final int[] obstacleKind;
    /**
     * Runners to draw, held as raw objects and cast to Player in paint; index 0 is painted last,
     * so it ends up on top.
     */
    final Vector players = new Vector();
    private final int level;
    /**
     * Scratch vertices reused for every triangle, so drawShape allocates nothing but must not be
     * run for two shapes at once.
     */
    private final Vertex[] corners = {new Vertex(), new Vertex(), new Vertex()};

    public World(int level, int start, int end) {
        this.level = level;
        this.start = start;
        this.end = end;
        int spacing = Resources.getCell(177, level, 0);
        int seed = Resources.getCell(177, level, 4);
        // Slots sit at start + spacing·k, and the last one is dropped so no obstacle lands on end:
        // start 0, end 1000, spacing 100 gives 9 slots at 100..900. A track shorter than two
        // spacings gives 0 slots.
        int slots = Math.max(0, (end - start) / spacing - 1);
        int[] xs = new int[slots];
        int[] kinds = new int[slots];
        int n = 0;
        for (int i = 0; i < slots; i++) {
            int position = start + spacing * (i + 1);
            // Same position and seed always give the same layout, so a replay or ghost meets the
            // same obstacles; the shifts that follow scramble the bits.
            int hash = position * 7919 + seed * 104729;
            hash ^= hash << 13;
            hash ^= hash >>> 17;
            hash ^= hash << 5;
            // The unsigned shift clears the sign bit, so roll is always 0..99.
            int roll = (hash >>> 1) % 100;
            // Percentages are subtracted in kind order until roll goes negative: rock 30, gem 20,
            // bird 10 and roll 45 gives 15 then -5, so a gem. Roll 70 stays at 10, so the slot is
            // left empty.
            for (int kind = 0; kind < 3; kind++) {
                roll -= Resources.getCell(177, level, 1 + kind);
                if (roll < 0) {
                    xs[n] = position;
                    kinds[n++] = kind;
                    break;
                }
            }
        }
        count = n;
        obstacleX = xs;
        obstacleKind = kinds;
    }

    /**
     * Index 0..11 splits the track into 13 equal parts and marks the 12 inner boundaries: start 0,
     * end 1300 puts index 0 at 100 and index 11 at 1200.
     */
    public int checkpointX(int index) {
        return start + (end - start) * (index + 1) / 13;
    }

    // 画到 game 的视图里; step 为本步已走过的比例 (1024 为一整步)
    public void paint(Painter painter, Game game, int step) {
        Rect view = game.viewRect;
        // The horizon sits three fifths of the way down the view; sky is filled above it and
        // ground below.
        int ground = view.top + view.getHeight() * 3 / 5;
        painter.setColor(Resources.getCell(12, level, 0));
        painter.fillRect(view.left, view.top, view.getWidth(), ground - view.top);
        painter.setColor(Resources.getCell(12, level, 1));
        painter.fillRect(view.left, ground, view.getWidth(), view.bottom - ground);
        painter.setColor(Resources.getCell(12, level, 2));
        // offsetX turns world x into screen x for every mark, obstacle and runner below.
        int left = game.offsetX;
        for (int i = 0; i < 12; i++) {
            int mark = checkpointX(i) - left;
            painter.drawLine(mark, ground, mark, ground - 8);
        }
        // The finish line at end runs from the ground to the top of the view, taller than the
        // 8-pixel checkpoint marks.
        painter.drawLine(end - left, ground, end - left, view.top);
        Player owner = game.player;
        for (int i = 0; i < count; i++) {
            int sx = obstacleX[i] - left;
            // Obstacles more than 40 pixels off either side are skipped, as are those the local
            // player has already taken, which are looked up by obstacle index.
            if (sx > -40 && sx < view.right + 40 && (owner == null || !owner.taken[i])) {
                // Each kind is lifted off the ground by its own height from table 123, column 0.
                drawShape(painter, game, obstacleKind[i], sx, ground - Resources.getCell(123, obstacleKind[i], 0), false);
            }
        }
        for (int i = players.size() - 1; i >= 0; i--) {
            Player runner = (Player) players.elementAt(i);
            if (runner.isVisible()) {
                // prevX/x and prevY/y are 10-bit fixed point; interpolate before shifting to
                // pixels so motion between steps stays smooth.
                int sx = (between(runner.prevX, runner.x, step) >> 10) - left;
                int sy = between(runner.prevY, runner.y, step) >> 10;
                // Every runner uses shape 3; any runner other than the local player is drawn as an
                // outline only.
                drawShape(painter, game, 3, sx, ground - sy, runner != owner);
            }
        }
    }

    // from 到 to 之间 step / 1024 处 (step 为 10 位定点)
    static int between(int from, int to, int step) {
        // Both factors are shifted down by 5 so the product is 1024 times smaller than (to -
        // from)·step, which costs the low 5 bits of the difference. From 0 to 2048 at step 512
        // gives 64·16 = 1024.
        return from + ((to - from) >> 5) * (step >> 5);
    }

    // 形状表 52 的列: 0 形状, 1-6 三个顶点, 7 颜色; 影子只画轮廓
    private void drawShape(Painter painter, Game game, int shape, int x, int y, boolean outline) {
        // Every row whose column 0 matches is drawn, so one shape can be several triangles.
        for (int row = 0; row < Resources.getHeight(52); row++) {
            if (Resources.getCell(52, row, 0) != shape) {
                continue;
            }
            for (int i = 0; i < 3; i++) {
                // + binds tighter than <<, so the offset vertex (x + dx) is shifted into 10-bit
                // fixed point as a whole.
                corners[i].x = x + Resources.getCell(52, row, 1 + 2 * i) << 10;
                corners[i].y = y + Resources.getCell(52, row, 2 + 2 * i) << 10;
            }
            painter.setColor(Resources.getCell(52, row, 7));
            if (outline) {
                GameScreen.drawTriangleOutline(painter, corners[0], corners[1], corners[2]);
            } else {
                game.fillTriangle(painter, corners[0], corners[1], corners[2]);
            }
        }
    }
}
