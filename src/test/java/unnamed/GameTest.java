/*
 * Plays whole races through the live game and checks how each result is ranked. Each test starts
 * fresh and enters a page through the menus, then lets Driver.run steer. The expected rank is
 * recomputed from table 189 and compared with game.rank. The first test also replays the run and
 * races its ghost, checking that both match the original.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameTest {
    // 主画面 -> Meadow 的第 index 个页面 (标题 titleId) -> 开始游玩
    private static void startPage(Game game, int titleId) throws Exception {
        // The page list is tapped straight after the first tap with no wait between them; only the
        // page list form is awaited.
        Driver.tapText(game, 64);
        Driver.tapText(game, 94);
        Driver.waitFor(game, g -> g.currentFormId == 20);
        Driver.tapText(game, titleId);
        Driver.waitFor(game, g -> g.getTopFormId() == 13);
        Driver.tapText(game, 64);
        Driver.tapText(game, 76);
        Driver.waitFor(game, g -> g.state == 9);
    }

    @Test
    public void aRaceFinishedByKeysEarnsStarsAndItsReplayAndGhostPlayTheSameRun() throws Exception {
        Game game = Driver.toMain(true);
        startPage(game, 39);
        Driver.run(game, 0);
        Driver.waitFor(game, g -> g.getTopFormId() == 15);
        Player run = game.player;
        assertEquals(3, run.getState());
        int time = run.getTime();
        // Lower time is better: with row 5 thresholds 600, 700, 800, a time of 650 ranks 2 and 900
        // ranks 0.
        int rank = time <= Resources.getCell(189, 5, 4) ? 3 : time <= Resources.getCell(189, 5, 5) ? 2 : time <= Resources.getCell(189, 5, 6) ? 1 : 0;
        assertEquals(rank, game.rank);
        // The results form shows as many stars as table 146 lists for that rank in column 2.
        assertEquals(Resources.getCell(146, rank, 2), game.form.find(63).getChildCount());
        assertNotNull(game.form.find(64));
        assertEquals(Texts.get(89) + " " + Texts.formatTime(time * 60), Texts.get(157));
        assertTrue(game.form.find(65).getChildCount() > 0);

        Driver.tapText(game, 77);
        Driver.waitFor(game, g -> g.getTopFormId() == 33);
        Driver.tapText(game, 83);
        Driver.waitFor(game, g -> g.state == 10);
        Player replay = game.player;
        Driver.waitFor(game, g -> g.state == 8 && g.getTopFormId() == 33);
        // A replay must reproduce the run exactly, with the same time and the same final x.
        assertEquals(time, replay.getTime());
        assertEquals(run.x, replay.x);

        Driver.tapText(game, 87);
        Driver.waitFor(game, g -> g.getTopFormId() == 13);
        assertEquals(Texts.get(40), Texts.get(28));
        Driver.key(game, Driver.RIGHT_SOFT);
        Driver.key(game, Driver.RIGHT_SOFT);
        Driver.waitFor(game, g -> g.currentFormId == 18);
        Driver.key(game, Driver.RIGHT_SOFT);
        Driver.waitFor(game, g -> g.currentFormId == 6);
        startPage(game, 39);
        Player ghost = game.ghost;
        assertNotNull(ghost);
        Driver.waitFor(game, g -> g.ghost.getTime() > 20);
        // The ghost replays the saved run alongside the new one, so after 20 time units the two
        // clocks may differ by at most 2.
        assertEquals(game.ghost.getTime(), game.player.getTime(), 2);
        Driver.key(game, Driver.RIGHT_SOFT);
        Driver.waitFor(game, g -> g.getTopFormId() == 17);
        Driver.tapText(game, 79);
        // Quitting from the pause menu gives results in state 8, with condition 29 false and text
        // 157 left empty.
        Driver.waitFor(game, g -> g.getTopFormId() == 15 && g.state == 8);
        assertFalse(game.checkCondition(29));
        assertEquals("", Texts.get(157));
    }

    @Test
    public void aScorePageRanksTheScoreByItsThresholds() throws Exception {
        Game game = Driver.toMain(true);
        startPage(game, 40);
        Driver.run(game, 1);
        Driver.waitFor(game, g -> g.getTopFormId() == 15);
        int score = game.player.getScore();
        assertTrue(score > 0);
        // Higher score is better: score ≥ column 4 ranks 3, ≥ column 5 ranks 2, ≥ column 6 ranks
        // 1.
        int rank = score >= Resources.getCell(189, 6, 4) ? 3 : score >= Resources.getCell(189, 6, 5) ? 2 : score >= Resources.getCell(189, 6, 6) ? 1 : 0;
        // A run that did not end in state 3 must get rank 0 whatever its score.
        assertEquals(game.player.getState() == 3 ? rank : 0, game.rank);
    }

    @Test
    public void aSpellPageNeedsItsSpellsCastAsWellAsTheScore() throws Exception {
        Game game = Driver.toMain(true);
        Driver.startTraining(game, 41);
        Driver.run(game, 2);
        Driver.waitFor(game, g -> g.getTopFormId() == 15);
        int used = 0;
        for (int i = 0; i < 12; i++) {
            // Bit i is set once spell i has been cast at least once.
            used |= game.player.getSpellCounts()[i] > 0 ? 1 << i : 0;
        }
        assertTrue(used != 0);
        int score = game.player.getScore();
        int rank = 0;
        for (int tier = 1; tier <= 3; tier++) {
            // Tier t needs score ≥ column 7 - t and every spell in the mask at column 11 - t. Used
            // 0b101 meets mask 0b100 but not 0b010. Tiers rise, so the highest tier met is kept.
            int spells = Resources.getCell(189, 3, 11 - tier);
            rank = score >= Resources.getCell(189, 3, 7 - tier) && (spells & ~used) == 0 ? tier : rank;
        }
        assertEquals(game.player.getState() == 3 ? rank : 0, game.rank);
    }
}
