/*
 * Drives Game from launch through the splash and forms 4, 1 and 2 to form 6, once by keys and once
 * by taps. It also checks that the option 3 answer given on a launch started with true is still
 * set on a later launch started with false.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void keysLeadFromSplashToMainScreenAndTheSoundAnswerIsKept() throws Exception {
        Game game = Driver.start(true);
        Driver.waitFor(game, g -> g.currentFormId == 0);
        Driver.waitFor(game, g -> g.currentFormId == 4);
        assertEquals(1, game.getFormSelection());
        Driver.key(game, Driver.UP);
        // From selection 1, UP then FIRE stores option 3 = 0.
        Driver.key(game, Driver.FIRE);
        Driver.waitFor(game, g -> g.currentFormId == 1);
        assertEquals(0, game.getOption(3));
        Driver.key(game, Driver.LEFT_SOFT);
        Driver.waitFor(game, g -> g.currentFormId == 2);
        Driver.key(game, Driver.LEFT_SOFT);
        Driver.waitFor(game, g -> g.currentFormId == 6 && g.demoPage >= 0);
        assertEquals(8, game.state);
        game.stop();

        // The second launch passes false; it must restore option 3 = 0, and its selection starts
        // at 0 rather than the 1 seen on the first launch.
        Game again = Driver.start(false);
        Driver.waitFor(again, g -> g.currentFormId == 4);
        assertEquals(0, again.getOption(3));
        assertEquals(0, again.getFormSelection());
    }

    @Test
    public void tapsLeadFromSplashToMainScreen() throws Exception {
        Game game = Driver.start(true);
        Driver.waitFor(game, g -> g.currentFormId == 4);
        // Tapping text 73 on form 4 stores option 3 = 1 instead.
        Driver.tapText(game, 73);
        Driver.waitFor(game, g -> g.currentFormId == 1);
        assertEquals(1, game.getOption(3));
        Driver.tapText(game, 75);
        Driver.waitFor(game, g -> g.currentFormId == 2);
        Driver.tapText(game, 75);
        Driver.waitFor(game, g -> g.currentFormId == 6);
        assertTrue(game.state == 8);
    }
}
