/*
 * Base canvas that runs the MIDlet lifecycle and a fixed-rate loop. startApp sets up the display
 * once and calls onInit, initStorage and onStart in that order. It then starts a thread that,
 * every TICK ms, runs processInput and updateTick under the canvas lock and repaints. Key events
 * become bit masks through keyBit and are kept in three sets: heldKeys for keys physically held,
 * keyState for what the loop treats as down, and keyPressed as a latch that consumeKey clears.
 * Subclasses supply draw and override the empty hooks.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// MIDlet 的画布与主循环: 生命周期钩子, 每 TICK 毫秒一次 processInput / updateTick / 绘制, 按键位与触摸
public abstract class Application extends Canvas implements Runnable {
    public static final int TICK = 30;
    /**
     * Set by startApp; lookup ignores its name argument and returns this one instance.
     */
    public static Application instance;
    public Object midlet;
    public Rect screenRect = new Rect();
    public Rect contentRect = new Rect();
    public int screenWidth;
    public int drawTime;
    public int updateTime;
    // 键位: 上 1|128, 右 2|2048, 下 4|8192, 左 8|512, 确定 16|1024, 数字键 n 为 1 << (5 + n),
    // * 1 << 15, # 1 << 16, 左软键 1 << 17, 右软键 1 << 18, 清除键 1 << 20
    public int keyState;
    public int keyPressed;
    public int keyTriggered;
    private int heldKeys;
    private boolean pointerDown;
    /**
     * Deadlines in ms for startTimer, so valid timer ids are 0 to 3.
     */
    private final long[] timers = new long[4];
    private final Painter painter = new Painter();
    private boolean started;
    private volatile boolean running;
    private int debugFlags;

    public static Application lookup(String name) {
        return instance;
    }

    public Object getHost() {
        return midlet;
    }

    // MIDlet.startApp 调用: 首次 onInit, initStorage, onStart; 每次 onMidletStart
    public synchronized void startApp(MIDlet host) {
        if (!started) {
            started = true;
            midlet = host;
            instance = this;
            setFullScreenMode(true);
            Display.getDisplay(host).setCurrent(this);
            String flags = host.getAppProperty("Debug-Flags");
            // A Debug-Flags property that is not a number makes parseInt throw here.
            debugFlags = flags == null ? 0 : Integer.parseInt(flags.trim());
            // Sizes are set before onInit, so contentRect is ready when subclasses build their
            // first forms.
            onSizeChanged(getWidth(), getHeight());
            onInit();
            initStorage();
            onStart();
            running = true;
            new Thread(this).start();
        }
        // Runs on every startApp, including a resume after pauseApp; the setup above runs only
        // once.
        onMidletStart();
    }

    public void stop() {
        onDestroy();
        ((MIDlet) midlet).notifyDestroyed();
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            // Key and pointer handlers synchronize on the canvas too, so the key bits cannot
            // change in the middle of an update.
            synchronized (this) {
                processInput();
                updateTick();
                keyTriggered = 0;
                // keyPressed also ORs its bit into keyState, so a key pressed and released between
                // two ticks still reads as down for one tick. After the tick keyState falls back
                // to the held keys, except while the pointer is down, when it is kept.
                keyState = heldKeys | (pointerDown ? keyState : 0);
            }
            updateTime = (int) (System.currentTimeMillis() - start);
            repaint();
            serviceRepaints();
            // Sleeps for the rest of the 30 ms tick and at least 1 ms; for example, 12 ms of work
            // and painting leaves 18 ms.
            long rest = TICK - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
                // An interrupt ends the loop thread.
                return;
            }
        }
    }

    protected void paint(Graphics graphics) {
        long start = System.currentTimeMillis();
        painter.begin(graphics);
        draw(painter);
        drawTime = (int) (System.currentTimeMillis() - start);
    }

    protected abstract void draw(Painter painter);

    protected void onInit() {
    }

    protected void initStorage() {
    }

    protected void onStart() {
    }

    protected void onMidletStart() {
    }

    public void onShow(boolean shown) {
    }

    public void onSizeChanged(int width, int height) {
        screenWidth = width;
        screenRect.set(0, 0, width, height);
        // Keeps a strip at the bottom, one font-0 line plus 4 px tall, for the soft-key bar.
        contentRect.set(0, 0, width, height - Texts.getFontHeight(0) - 4);
    }

    public void onPause() {
    }

    // 结束主循环
    public void onDestroy() {
        running = false;
    }

    protected void processInput() {
    }

    protected void updateTick() {
    }

    protected boolean onPointer(int type, int x, int y) {
        return false;
    }

    protected void showNotify() {
        onShow(true);
    }

    protected void hideNotify() {
        onShow(false);
    }

    protected synchronized void sizeChanged(int width, int height) {
        onSizeChanged(width, height);
    }

    public int getScreenWidth() {
        return screenRect.getWidth();
    }

    public int getScreenHeight() {
        return screenRect.getHeight();
    }

    public void startTimer(int id, int ms) {
        timers[id] = System.currentTimeMillis() + ms;
    }

    public boolean isTimerDone(int id) {
        return System.currentTimeMillis() >= timers[id];
    }

    public boolean isDebugFlag(int flag) {
        // Tests bit flag of the Debug-Flags number; for example, flags 130 turns on bits 1 and 7.
        return (debugFlags >> flag & 1) != 0;
    }

    private int keyBit(int keyCode) {
        // Digits map to bits 5 to 14 ('0' gives 1 << 5, '9' gives 1 << 14), and -6, -7 and -8 map
        // to left soft, right soft and clear. Other keys fall back to their game action, and keys
        // with no mapping give 0, so they change nothing.
        if (keyCode >= '0' && keyCode <= '9') {
            return 1 << (5 + keyCode - '0');
        }
        switch (keyCode) {
            case '*':
                return 1 << 15;
            case '#':
                return 1 << 16;
            case -6:
                return 1 << 17;
            case -7:
                return 1 << 18;
            case -8:
                return 1 << 20;
            default:
                break;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case RIGHT:
                return 2;
            case DOWN:
                return 4;
            case LEFT:
                return 8;
            case FIRE:
                return 16;
            default:
                return 0;
        }
    }

    protected synchronized void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        // heldKeys follows the physical key, while keyState and the keyPressed latch are cleared
        // only by the loop or by consumeKey.
        heldKeys |= bit;
        keyState |= bit;
        keyPressed |= bit;
    }

    protected synchronized void keyReleased(int keyCode) {
        heldKeys &= ~keyBit(keyCode);
    }

    protected synchronized void pointerPressed(int x, int y) {
        pointerDown = true;
        onPointer(1, x, y);
    }

    protected synchronized void pointerDragged(int x, int y) {
        onPointer(2, x, y);
    }

    protected synchronized void pointerReleased(int x, int y) {
        pointerDown = false;
        onPointer(3, x, y);
    }

    // 模拟一次按键 (按下即松开)
    public void simulateKey(int keyCode) {
        // Sets only the latch, so consumeKey sees the key once but isKeyDown does not.
        keyPressed |= keyBit(keyCode);
    }

    public boolean consumeKey(int mask) {
        // True if any bit of mask is latched, and then all of mask's bits are cleared, so one
        // press is handled once even when the mask covers two keys.
        if ((keyPressed & mask) == 0) {
            return false;
        }
        keyPressed &= ~mask;
        return true;
    }

    public boolean isKeyDown(int mask) {
        // keyTriggered is cleared after each tick.
        return ((keyState | keyTriggered) & mask) != 0;
    }

    public void resetKeys() {
        keyPressed = 0;
        keyTriggered = 0;
    }

    // 连同按住的键一起清除
    public void stopInput() {
        resetKeys();
        keyState = 0;
        heldKeys = 0;
    }

    public boolean isFireDown() {
        // 1040 = FIRE (16) or digit 5 (1 << 10).
        return isKeyDown(1040);
    }

    public boolean isUpDown() {
        // 129 = UP (1) or digit 2 (1 << 7).
        return isKeyDown(129);
    }

    public boolean isSlowDown() {
        // 8196 = DOWN (4) or digit 8 (1 << 13).
        return isKeyDown(8196);
    }

    public boolean isKillDown() {
        // 32 is digit 0 (1 << 5).
        return isKeyDown(32);
    }
}
