package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsToMainScreen() throws Exception {
        Game game = Driver.start();
        Driver.waitFor(game, g -> g.currentFormId == 4);
        Driver.key(game, -6);
        Driver.waitFor(game, g -> g.currentFormId == 1);
        Driver.key(game, -6);
        Driver.waitFor(game, g -> g.currentFormId == 2);
        Driver.key(game, -6);
        Driver.waitFor(game, g -> g.currentFormId == 6);
        assertEquals(8, game.state);
    }
}
