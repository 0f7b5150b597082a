/*
 * Checks that a finished training run sets cell (171, 7, 4) to 1. That value, and the entry found
 * by 84 in the replay form, come back after restarts, including a restart begun during splash
 * state 3. The tap sequence ending at form 23 clears both, and they stay cleared after a further
 * restart.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

// 进度 (仓库 1) 与页面数据 (仓库 2) 跨重启保存, 启动画面中结束也不丢, 动作 50 清除它们
public class StorageTest {
    @Test
    public void progressAndPageDataSurviveARestartUntilReset() throws Exception {
        Game game = Driver.toMain(true);
        Driver.startTraining(game);
        Driver.run(game, 0);
        Driver.waitFor(game, g -> g.getTopFormId() == 15);
        assertEquals(1, Resources.getCell(171, 7, 4));

        game = restart(game);
        assertEquals(1, Resources.getCell(171, 7, 4));
        openReplays(game);
        assertNotNull(Driver.find(game.form, 84));
        game.stop();

        Game splash = Driver.start(false);
        Driver.waitFor(splash, g -> g.state == 3);
        Resources.setCell(171, 7, 4, 0); // 启动画面中尚未载入进度, 如同新启动的程序
        game = restart(splash);
        // Reading 1 here shows that stopping during the splash did not write the zeroed in-memory
        // value over the stored progress.
        assertEquals(1, Resources.getCell(171, 7, 4));
        Driver.tapText(game, 65);
        Driver.tapText(game, 102);
        Driver.tapText(game, 73);
        Driver.waitFor(game, g -> g.getTopFormId() == 23);
        assertEquals(0, Resources.getCell(171, 7, 4));

        game = restart(game);
        assertEquals(0, Resources.getCell(171, 7, 4));
        openReplays(game);
        assertNull(Driver.find(game.form, 84));
    }

    // 结束程序, 改乱内存里的统计, 再启动: 统计只能来自记录仓库
    private static Game restart(Game game) throws Exception {
        game.stop();
        // 99 differs from every value the test expects, so a later read of 1 or 0 must come from
        // storage.
        Resources.setCell(171, 7, 4, 99);
        return Driver.toMain(false);
    }

    // 训练页 0 的回放菜单 (表单 14)
    private static void openReplays(Game game) throws Exception {
        Driver.tapText(game, 64);
        Driver.tapText(game, 93);
        Driver.tapText(game, 39);
        Driver.tapText(game, 103);
        Driver.waitFor(game, g -> g.getTopFormId() == 13);
        // Text 80 on form 13 opens form 14, where text 84 is looked up.
        Driver.tapText(game, 80);
        Driver.waitFor(game, g -> g.getTopFormId() == 14);
    }
}
