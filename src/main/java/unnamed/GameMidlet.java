/*
 * Entry MIDlet that creates the Game once and forwards start, pause and destroy to it. destroyApp
 * locks the game, so it cannot run in the middle of a loop tick.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

// 启动类: MicroEmulator 载入它, 它建出游戏并转交生命周期
public class GameMidlet extends MIDlet {
    private Game game;

    protected void startApp() {
        if (game == null) {
            game = new Game();
        }
        game.startApp(this);
    }

    protected void pauseApp() {
        game.onPause();
    }

    protected void destroyApp(boolean unconditional) {
        synchronized (game) {
            game.onDestroy();
        }
    }
}
