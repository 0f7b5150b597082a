/*
 * Builds a race for a page: a World from the cell of resource 189, a player given the replay that
 * the mode selects, and, when playing live with a best replay stored, a ghost built from that best
 * replay. Each update moves the view to follow the player, and painting draws the world, the HUD
 * and an optional debug panel.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 具体的游戏: 按页面建出赛道与跑者 (0 游玩, 1 上一局回放, 2 最佳回放, 3 内置回放), 画出赛道与 HUD
public class Game extends GameScreen {
    private int step = 1024;

    protected void updateWorld(int step) {
        this.step = step;
        if (player != null) {
            // Takes World.between of prevX and x at this step, shifts out 10 bits, and subtracts a
            // quarter of the view width, so the player sits that far from the left edge.
            offsetX = (World.between(player.prevX, player.x, step) >> 10) - viewRect.getWidth() / 4;
        }
    }

    public void setupPage(int page, int mode, int firstOption, int secondOption) {
        super.setupPage(page, mode, firstOption, secondOption);
        rank = 0;
        world = new World(Resources.getCell(189, page, 1), spawnStart, spawnEnd);
        byte[] replay = mode == 1 ? getLastReplay(page) : mode == 2 ? getBestReplay(page)
                : mode == 3 ? loadBuiltInReplay(page) : null;
        int spells = 0;
        // Bit i of spells is set when spell i is unlocked, for spells 0 to 11.
        for (int i = 0; i < 12; i++) {
            if (isSpellUnlocked(i)) {
                spells |= 1 << i;
            }
        }
        byte[] best = getBestReplay(page);
        // A ghost exists only in mode 0 and only when a best replay is stored.
        ghost = mode == 0 && best != null ? new Player(world, 0, 0, best) : null;
        player = new Player(world, Math.max(firstOption, 0), spells, replay);
        players[0] = player;
        players[1] = ghost;
        player.addFlag(1);
        if (ghost != null) {
            ghost.addFlag(1);
        }
    }

    protected void paintScene(Painter painter) {
        if (world != null) {
            world.paint(painter, this, step);
            paintHud(painter);
        }
        // Debug flag 7 shows two text lines at the top of the content area, or at its bottom when
        // debugPanelLow is set.
        if (isDebugFlag(7)) {
            int y = debugPanelLow ? contentRect.bottom - 2 * Texts.getFontHeight(4) : contentRect.top;
            painter.setColor(0xFFFFFF00);
            painter.getGraphics().setFont(Texts.getFont(4));
            painter.drawString(Texts.get(322), 2, y, Graphics.TOP | Graphics.LEFT);
            painter.drawString(Texts.get(-1), 2, y + Texts.getFontHeight(4), Graphics.TOP | Graphics.LEFT);
        }
    }
}
