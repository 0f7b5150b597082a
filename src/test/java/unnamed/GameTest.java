package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameTest {
    @Test
    public void aRunPlayedByKeysFinishesAndItsReplayAndGhostPlayTheSameRun() throws Exception {
        Game game = Driver.toMain(true);
        Driver.startTraining(game);
        Driver.run(game);
        Driver.waitFor(game, g -> g.getTopFormId() == 15);
        Player run = game.player;
        assertEquals(3, run.getState());
        assertTrue(game.levelIndex > 0);
        assertTrue(Texts.get(157).startsWith(Texts.get(89)));

        Driver.tapText(game, 77);
        Driver.waitFor(game, g -> g.getTopFormId() == 33);
        Driver.tapText(game, 83);
        Driver.waitFor(game, g -> g.state == 10);
        Player replay = game.player;
        Driver.waitFor(game, g -> g.state == 8 && g.getTopFormId() == 33);
        assertEquals(run.getTime(), replay.getTime());
        assertEquals(run.getScore(), replay.getScore());
        assertEquals(run.x, replay.x);

        Driver.tapText(game, 86);
        Driver.waitFor(game, g -> g.getTopFormId() == 13);
        Driver.tapText(game, 64);
        Driver.waitFor(game, g -> g.currentFormId == 5);
        Driver.tapText(game, 76);
        Driver.waitFor(game, g -> g.state == 9);
        Player ghost = game.ghost;
        assertNotNull(ghost);
        Driver.key(game, '0');
        Driver.waitFor(game, g -> g.getTopFormId() == 15);
        assertEquals(4, game.player.getState());
        Driver.waitFor(game, g -> g.ghost.getTime() > 0);
    }
}
