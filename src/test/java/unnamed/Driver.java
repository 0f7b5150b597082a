/*
 * Runs the real MIDlet inside a headless emulator on a daemon thread and drives it the way a
 * player would. start copies the JAD with some properties replaced and can wipe the record store
 * first. waitFor polls a condition while holding the game's lock, and key and tap hold each press
 * for a few ticks so the game loop sees both edges. The higher helpers chain these calls to get
 * from launch to the main screen, into a training race, and through a whole race under a simple
 * bot.
 */
package unnamed;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.microemu.app.Headless;

// 像模拟器那样启动 MIDlet (Headless, 系统类加载器, 文件记录仓库), 再按键与触摸
final class Driver {
    /**
     * Device key codes handed directly to keyPressed and keyReleased.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    private Driver() {
    }

    // fresh 为真时先清空记录仓库; settings 为替换 JAD 属性的 "名称: 值" 行
    static Game start(boolean fresh, String... settings) throws Exception {
        // Deleting the emulator's file-based record store gives a first-run state; without this,
        // saved progress and options carry over into the next launch.
        if (fresh) {
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        StringBuilder jad = new StringBuilder();
        for (String line : new String(Files.readAllBytes(Paths.get("target/game.jad")), "UTF-8").split("\n")) {
            for (String setting : settings) {
                // Each setting replaces any line starting with its name up to and including the
                // colon. A setting not found in the JAD is not added, and one without a colon
                // matches every line, because the prefix is then empty.
                if (line.startsWith(setting.substring(0, setting.indexOf(':') + 1))) {
                    line = setting;
                }
            }
            jad.append(line).append('\n');
        }
        Files.write(Paths.get("target/test.jad"), jad.toString().getBytes("UTF-8"));
        // Application.instance is static and outlives earlier launches in the same JVM, so the new
        // launch is detected by the value changing.
        final Application before = Application.instance;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[]{"--usesystemclassloader", "--rms", "file", "--propertiesjad",
                        new File("target/test.jad").getAbsolutePath(), "--resizableDevice", "240", "320", "unnamed.GameMidlet"});
            }
        });
        // Daemon so the emulator thread does not keep the JVM alive once the tests finish.
        thread.setDaemon(true);
        thread.start();
        // Waits at most 500 × 20 ms, about 10 s, then returns whatever GameScreen.instance()
        // holds, without failing.
        for (int i = 0; i < 500 && (Application.instance == before || Application.instance == null); i++) {
            Thread.sleep(20);
        }
        return (Game) GameScreen.instance();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    // 启动后回答声音问题并跳过两个定时画面, 到主画面
    static Game toMain(boolean fresh, String... settings) throws Exception {
        Game game = start(fresh, settings);
        waitFor(game, g -> g.currentFormId == 4);
        key(game, LEFT_SOFT);
        waitFor(game, g -> g.currentFormId == 1);
        key(game, FIRE);
        waitFor(game, g -> g.currentFormId == 2);
        key(game, FIRE);
        waitFor(game, g -> g.currentFormId == 6 && g.demoPage >= 0);
        return game;
    }

    interface Check {
        boolean ok(Game game);
    }

    static void waitFor(Game game, Check check) throws Exception {
        // Gives up after 4000 polls of 10 ms, about 40 s. The check runs while holding the game's
        // monitor, so it reads fields without racing code that synchronizes on the game.
        for (int i = 0; i < 4000; i++) {
            synchronized (game) {
                if (check.ok(game)) {
                    return;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out; state " + game.state + " form " + game.currentFormId + "/" + game.overlayFormId);
    }

    static void key(Game game, int keyCode) throws Exception {
        game.keyPressed(keyCode);
        // Three ticks after each edge lets the game loop handle the press and the release as
        // separate updates.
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

    // 点最上层表单中显示文本 textId 的项
    static void tapText(Game game, int textId) throws Exception {
        Widget item;
        int scroll;
        // The item and scroll are read together under the lock, and the tap happens after the lock
        // is released, so the tap's sleeps do not hold the monitor.
        synchronized (game) {
            item = find(game.form, textId);
            if (item == null) {
                throw new AssertionError("no item " + textId + " in form " + game.getTopFormId());
            }
            scroll = game.form.scroll;
        }
        Rect box = item.getBounds();
        // Bounds are in form coordinates; subtracting the form's scroll gives the screen point.
        tap(game, box.getCenterX(), box.getCenterY() - scroll);
    }

    /**
     * Depth-first, parent before children; returns the first match, or null when nothing in the
     * tree shows textId.
     */
    static Widget find(Widget widget, int textId) {
        if (widget.getTextId() == textId) {
            return widget;
        }
        for (int i = 0; i < widget.getChildCount(); i++) {
            Widget found = find(widget.getChild(i), textId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // 从主画面开始训练页 0 (Race) 的一局
    static void startTraining(Game game) throws Exception {
        startTraining(game, 39);
    }

    // 从主画面开始标题为 titleId 的第一个训练页的一局
    static void startTraining(Game game, int titleId) throws Exception {
        tapText(game, 64);
        waitFor(game, g -> g.currentFormId == 18);
        tapText(game, 93);
        waitFor(game, g -> g.currentFormId == 19);
        tapText(game, titleId);
        waitFor(game, g -> g.getTopFormId() == 29);
        tapText(game, 103);
        waitFor(game, g -> g.getTopFormId() == 13);
        tapText(game, 64);
        waitFor(game, g -> g.currentFormId == 5);
        tapText(game, 76);
        waitFor(game, g -> g.state == 9);
    }

    // 像玩家一样按上键跳过岩石 (飞鸟附近不跳), 直到这一局不再进行. style 1: 空中按确定键做花样;
    // style 2: 另外跳去吃宝石攒充能, 攒满在地面按确定键冲刺, 冲刺中轮流按四个方向施法
    static void run(Game game, int style) throws Exception {
        boolean holding = false;
        int[] spells = {-3, -4, UP, DOWN};
        // Runs until the game leaves state 9 and polls about every 2 ms; round paces the spell
        // taps.
        for (int round = 0; true; round++) {
            boolean jump = false;
            synchronized (game) {
                if (game.state != 9) {
                    break;
                }
                Player player = game.player;
                // While boosting, style 2 taps one spell every 30 rounds, cycling -3, -4, UP, DOWN
                // at rounds 0, 30, 60, 90. Otherwise FIRE is sent when a combo is possible above
                // height 20 (style 1 or 2) or a special is ready (style 2); && binds before ||.
                int tap = player.isBoosting() ? style == 2 && round % 30 == 0 ? spells[round / 30 % 4] : 0
                        : style > 0 && player.canCombo() && player.y > 20 << 10 || style == 2 && player.canUseSpecial() ? FIRE : 0;
                if (tap != 0) {
                    game.keyPressed(tap);
                    game.keyReleased(tap);
                }
                World world = game.world;
                int x = player.x >> 10;
                for (int i = 0; i < world.count; i++) {
                    int ahead = world.obstacleX[i] - x;
                    int kind = world.obstacleKind[i];
                    // Jump for a rock 3..25 units ahead, or, in style 2, for a gem 21..44 units
                    // ahead.
                    jump |= kind == 0 && ahead > 2 && ahead < 26 || style == 2 && kind == 1 && ahead > 20 && ahead < 45;
                }
                for (int i = 0; i < world.count; i++) {
                    int ahead = world.obstacleX[i] - x;
                    // Any bird 1..49 units ahead cancels the jump, whatever the loop above
                    // decided.
                    if (world.obstacleKind[i] == 2 && ahead > 0 && ahead < 50) {
                        jump = false;
                    }
                }
            }
            // UP is sent only when the decision changes, so it is held down for as long as a jump
            // is wanted.
            if (jump != holding) {
                if (jump) {
                    game.keyPressed(UP);
                } else {
                    game.keyReleased(UP);
                }
                holding = jump;
            }
            Thread.sleep(2);
        }
        // UP is released in case the race ended while it was held, so it does not stay pressed for
        // the next step.
        game.keyReleased(UP);
    }
}
