/*
 * Holds each key long enough for the game loop to set and clear its bit in keyState, with
 * Debug-Flags 1 exposing the frame-time text. It then taps the on-screen pause button, whose
 * bounds come from a private field, to reach pause through the pointer path.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// 按键成为 GameScreen 用的键位, 触摸成为 onPointer; 主循环量出帧时间
public class InputTest {
    @Test
    public void keysAndTapsReachTheGame() throws Exception {
        Game game = Driver.toMain(true, "Debug-Flags: 1");
        assertTrue(Texts.get(322).matches("\\d+\\(\\d+\\)"));
        Driver.startTraining(game);
        // Each pair is a key code and the keyState bit it should set; the direction keys and the
        // number keys map to different bits.
        int[][] keys = {{Driver.UP, 1}, {'2', 128}, {Driver.FIRE, 16}, {'5', 1024}, {Driver.DOWN, 4}, {'8', 8192}};
        for (int[] key : keys) {
            game.keyPressed(key[0]);
            Thread.sleep(4 * Application.TICK);
            assertEquals(key[1], game.keyState & key[1]);
            game.keyReleased(key[0]);
            Thread.sleep(4 * Application.TICK);
            assertEquals(0, game.keyState & key[1]);
        }
        game.keyPressed(Driver.UP);
        // UP is held until the player leaves the ground, so the pause tap below happens mid-jump.
        Driver.waitFor(game, g -> g.player.y > 0);
        game.keyReleased(Driver.UP);
        Rect pause = buttons(game)[7];
        Driver.tap(game, pause.getCenterX(), pause.getCenterY());
        Driver.waitFor(game, g -> g.state == 11 && g.getTopFormId() == 17);
    }

    private static Rect[] buttons(Game game) throws Exception {
        // Reflection reads GameScreen's private buttons array; index 7 is the one the tap expects
        // to pause the game.
        java.lang.reflect.Field field = GameScreen.class.getDeclaredField("buttons");
        field.setAccessible(true);
        return (Rect[]) field.get(game);
    }
}
