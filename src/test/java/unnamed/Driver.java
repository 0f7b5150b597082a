package unnamed;

import java.io.File;

import org.microemu.app.Headless;

// 像模拟器那样启动 MIDlet (Headless, 系统类加载器), 然后按键与触摸
final class Driver {
    static final String JAD = new File("target/game.jad").getAbsolutePath();

    private Driver() {
    }

    static Game start() throws Exception {
        Application before = Application.instance;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[]{"--usesystemclassloader", "--propertiesjad", JAD, "unnamed.GameMidlet"});
            }
        });
        thread.setDaemon(true);
        thread.start();
        for (int i = 0; i < 500 && (Application.instance == before || Application.instance == null); i++) {
            Thread.sleep(20);
        }
        return (Game) GameScreen.instance();
    }

    interface Check {
        boolean ok(Game game);
    }

    static void waitFor(Game game, Check check) throws Exception {
        for (int i = 0; i < 1500; i++) {
            synchronized (game) {
                if (check.ok(game)) {
                    return;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out; state " + game.state + " form " + game.currentFormId + "/" + game.overlayFormId);
    }

    static void key(Game game, int keyCode) throws Exception {
        game.keyPressed(keyCode);
        Thread.sleep(3 * Application.TICK);
        game.keyReleased(keyCode);
        Thread.sleep(3 * Application.TICK);
    }

    static void tap(Game game, int x, int y) throws Exception {
        game.pointerPressed(x, y);
        Thread.sleep(3 * Application.TICK);
        game.pointerReleased(x, y);
        Thread.sleep(3 * Application.TICK);
    }
}
