/*
 * Abstract game screen on top of MenuScreen that turns menu actions into a numbered state machine
 * (splash, menus, play, replay viewing, pause, results). It also runs the per-tick simulation and
 * scoring, keeps progress and per-page records, and paints the in-game HUD and touch buttons. Menu
 * actions arrive through onAction and often change state through setState, while updateTick moves
 * the splash states on by their timers. During states 9 (play) and 10 (replay) updateTick steps
 * the players and world at a speed-dependent rate. When a run finishes, updateRank turns the
 * result into a rank, stars and statistics stored in resource tables 171 and 192 and in pageStats,
 * and saveProgress/savePageData write them to stores 1 and 2. start() must run before play,
 * because it loads those records and the glyph bytes and lays out the buttons that updateTick and
 * paintHud read.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * Subclasses only implement updateWorld; every tick updateTick calls it with either 1024 or the
 * leftover step fraction.
 */
public abstract class GameScreen extends MenuScreen {
    private long startTime;
    /**
     * Seven ints per page for 50 pages, 350 in all. Slot 1 holds the best rank (also read as the
     * page's stars), slot 2 counts runs started, slot 3 holds the best score or time, slot 4
     * counts restarts from the pause form, and slot 5 counts event-16 hits.
     */
    private int[] pageStats;
    /**
     * Replay bytes of each page's record run; replaced only when newRecord is set, and saved with
     * the page data in store 2.
     */
    private byte[][] bestReplays;
    /**
     * Replay bytes of the most recent finished run per page; kept in memory only and never written
     * to a store.
     */
    private byte[][] lastReplays;
    private boolean watchingRun;
    private boolean watchingDemo;
    /**
     * Values 1 to 12 as handled in setState; 8 is the menu state, 9 is live play, 10 is watching a
     * replay or demo, and 11 is paused.
     */
    public int state;
    /**
     * Set by action 40 to the state that should stop waiting; the splash states 1, 3, 6 and 7
     * treat a match as "timer done".
     */
    private int skippedState;
    public int lastState;
    public int lastAction;
    public Player[] players;
    public Player player;
    public Player ghost;
    public World world;
    public int selectedIndex = -1;
    public int spawnStart;
    public int spawnEnd;
    /**
     * Set once the current run has been ranked, so that checkFinished and the level-end branch
     * call updateRank at most once per run.
     */
    private boolean scored;
    /**
     * Guards the level-end bookkeeping in updateTick so that replays are stored only once per run;
     * setupPage clears it.
     */
    private boolean levelEnded;
    /**
     * Frames left for the achievement notice; while it is above zero, checkAchievement only counts
     * it down.
     */
    private int noticeTimer;
    /**
     * Row of table 192 that checkAchievement tests next; it wraps from 24 back to 0.
     */
    private int achievementIndex;
    private boolean trainingPage;
    /**
     * Spell bits lent by a training page (the page's goal masks); isSpellUnlocked ORs them with
     * the earned spells.
     */
    private int trainingSpells;
    /**
     * The three step fields are fixed point with 1024 as one simulation step per tick; the
     * accumulator keeps the remaining fraction between ticks.
     */
    private int stepDelta;
    private int stepAccumulator;
    private int tickCount;
    public int offsetX;
    public int offsetY;
    /**
     * Whole steps to run this tick; the step loop leaves it at -1, so a tick whose accumulator
     * stays below 1024 runs no step.
     */
    private int pendingSteps;
    /**
     * currentPage is the page being played and is only updated by setupRun while playing;
     * pageIndex below is the page last opened in the menus.
     */
    private int currentPage;
    private int introTextId;
    public int rank;
    private boolean newRecord;
    private boolean hasRecord;
    private int starsGained;
    private int unlockedSpells;
    private int unlockedRunners;
    /**
     * Total stars earned; each row of table 190 unlocks once starCount reaches its column 3.
     */
    private int starCount;
    /**
     * Row widgets built by addStars for the result form 15; onFormCreated moves them into the form
     * and clears this field.
     */
    private Vector unlockRows;
    private boolean hasNextUnlock;
    private int pageIndex;
    private int pageType;
    private int lastGroup = -1;
    private int lastEntry;
    public int levelType;
    /**
     * Page used by the attract demo, or -1 when no demo is running; isPlaying is false whenever it
     * is 0 or more.
     */
    public int demoPage = -1;
    public boolean debugPanelLow;
    private int chosenRunner;
    private int shownRunner;
    private int viewWidth;
    private int viewHeight;
    public int viewCenterX;
    public int viewCenterY;
    /**
     * Five parallel arrays over the same 12 touch buttons: hit rectangle, enabled flag, pressed
     * flag, report kind (1, 2 or 3, see onPointer) and the key bit mask to report.
     */
    private Rect[] buttons;
    private boolean[] buttonEnabled;
    private boolean[] buttonPressed;
    private int[] buttonIds;
    private int[] buttonFlags;
    private boolean reopenSummary;
    public Rect viewRect;
    /**
     * State saved by action 33 before the options form opens; action 34 restores it when the form
     * closes.
     */
    private int pendingState = -1;
    private int lastControlMode = -1;
    /**
     * Control mode that onFormClosed reapplies after the resume prompt (form 5); showResumePrompt
     * sets it to 2.
     */
    private int resumeMode = -1;
    private boolean pausedInGame = false;
    /**
     * When true, onFormClosed ignores exactly one close of form 5, 12, 13 or 17 and resets the
     * flag.
     */
    private boolean skipNext = false;
    private int storeCount = 4;
    /**
     * Text ids assigned in order to successive unlock rows built in one addStars call.
     */
    private int[] unlockTextIds = {30, 31, 32, 33};
    private static final int[] groupTitleIds = {34, 35, 36};
    private static final int[] spellTextIds = {303, 304, 305, 306};
    private StringBuffer fpsText = new StringBuffer();
    private int[] glyphOffsetX = new int[9];
    private int[] glyphOffsetY = new int[9];
    private int shakeAmount;
    private int[] vertexOrder = new int[3];
    private Vertex[] vertices = new Vertex[3];
    /**
     * Glyph cell sizes in 10-bit fixed point for the score digits and the smaller combo digits;
     * 6144 is 6 px and 4096 is 4 px before onSizeChanged rescales them.
     */
    private int cellSize = 6144;
    private int cellSizeAlt = 4096;
    private int shownScore = 0;
    private int shownCombo = 0;
    /**
     * Progress of the score roll animation from 0 to 1024; at 1024 or more the new score is drawn
     * without animation.
     */
    private int scrollProgress = 1024;
    /**
     * Digit buffers that swap roles on each score change, so the previous digits remain available
     * for the roll; counts give how many leading chars are valid.
     */
    private char[] oldDigits = new char[9];
    private char[] newDigits = new char[9];
    private int oldDigitCount = 0;
    private int newDigitCount = 3;
    private char[] comboDigits = new char[9];
    private int comboDigitCount = 0;
    private int[] comboColors = {-1, -16724746, -8192, -49024};
    /**
     * Byte pairs of grid point indices (0 to 8) that drawGlyph reads as line segments; loaded in
     * start().
     */
    private byte[] glyphData;
    /**
     * Y of the charge bars, vertically centred in the bottom button row by layoutButtons.
     */
    private int hudY;
    /**
     * Stars still missing for the next unlock, computed by openPage and shown as star icons in the
     * page detail form.
     */
    private int starsToNext;

    /**
     * Advances world animation by the given fraction of a step, in 1/1024 units.
     */
    protected abstract void updateWorld(int step);

    /**
     * Registers the screen's texts and labels, reserves two player slots (the runner and an
     * optional second one) and one last-replay slot for each of the 50 pages.
     */
    public GameScreen() {
        initTexts(206);
        labelBack = 175;
        labelOk = 199;
        labelCancel = 148;
        labelMenu = 0;
        players = new Player[2];
        lastReplays = new byte[50][];
        viewRect = new Rect();
    }

    /**
     * Recomputes the view rectangle, its centre, the button layout and the glyph sizes whenever
     * the screen size changes; resource 12 is loaded before layout uses it.
     */
    public void onSizeChanged(int width, int height) {
        super.onSizeChanged(width, height);
        viewRect.copyFrom(super.screenRect);
        viewWidth = viewRect.getWidth();
        viewHeight = viewRect.getHeight();
        viewCenterX = viewRect.getCenterX();
        viewCenterY = viewRect.getCenterY();
        Resources.load(12);
        layoutButtons();
        // 以 240 像素屏幕为基准的缩放比例 (10 位定点)
        int scale = (Math.min(width, height) << 10) / 240;
        // Example: a 320x480 screen gives scale = 320*1024/240 = 1365, so cellSize = 1365*6144>>10
        // = 8190 (about 8 px) and cellSizeAlt = 5460.
        cellSize = scale * 6144 >> 10;
        cellSizeAlt = scale * 4096 >> 10;
        // Floors both sizes at 4096 (4 px); a 128-pixel screen would otherwise give 546*6144>>10 =
        // 3276.
        cellSize = Math.max(4096, cellSize);
        cellSizeAlt = Math.max(4096, cellSizeAlt);
        updateHudScale();
    }

    /**
     * Places all 12 touch buttons relative to viewRect and sprite sizes. It does nothing until
     * resource 145 is loaded, so start() calls it again after ensureLoaded(145).
     */
    private void layoutButtons() {
        if (Resources.isLoaded(145)) {
            // The arrays are created once and reused on later resizes, so pressed and enabled
            // flags survive a relayout.
            if (buttons == null) {
                buttons = new Rect[12];
                buttonEnabled = new boolean[12];
                buttonPressed = new boolean[12];
                buttonIds = new int[12];
                buttonFlags = new int[12];
                for (int i = 0; i < 12; i++) {
                    buttons[i] = new Rect();
                }
            }
            int buttonWidth = Resources.spriteWidth(2);
            int buttonHeight = Resources.spriteHeight(2);
            int barHeight = Resources.spriteHeight(5);
            Rect target = viewRect;
            // The bottom button row ends at 988/1024 of the view height. Example: height 480 and
            // button height 40 give 480*988>>10 = 463, so topY = top + 423.
            int topY = target.top + (target.getHeight() * 988 >> 10) - buttonHeight;
            // Centres the charge bar sprite vertically inside the bottom button row.
            hudY = topY + (buttonHeight - barHeight >> 1);
            int leftEdge = target.left + (target.getWidth() * 200 >> 10);
            int leftX = target.getCenterX() - buttonWidth / 2 - 1;
            // Puts the third button as far right of the centre button as the first is to its left.
            // Example: width 320, button 40: leftEdge 62, leftX 139, gap term 139-62-40-3 = 34,
            // rightX = 216, which leaves a 37 px gap on both sides of the centre button.
            int rightX = leftX + buttonWidth + 1 + (leftX - leftEdge - buttonWidth - 3) + 2;
            buttons[0].set(leftEdge, topY, buttonWidth, buttonHeight);
            buttons[1].set(leftX, topY, buttonWidth, buttonHeight);
            buttons[2].set(rightX, topY, buttonWidth, buttonHeight);
            buttonFlags[0] = 1040;
            buttonFlags[1] = 129;
            buttonFlags[2] = 8196;
            buttonIds[0] = 1;
            buttonIds[1] = 1;
            buttonIds[2] = 1;

            int centerX = target.getCenterX();
            int padY = target.top + (target.getHeight() - buttonHeight) / 2;
            // The left and right pad buttons sit radius away from the centre horizontally; the up
            // and down ones use the space below, capped at the same radius.
            int radius = Math.min(target.getWidth(), target.getHeight()) / 4;
            int offset;
            if ((offset = target.bottom - buttonHeight * 2 - padY) > radius) {
                offset = radius;
            }
            int arrowWidth = Resources.spriteWidth(6);
            int arrowHeight = Resources.spriteHeight(6);
            buttons[3].set(0, 0, arrowWidth, arrowHeight);
            buttons[3].setCenter(centerX - radius, padY);
            buttons[4].set(0, 0, arrowWidth, arrowHeight);
            buttons[4].setCenter(centerX + radius, padY);
            buttons[5].set(0, 0, arrowWidth, arrowHeight);
            buttons[5].setCenter(centerX, padY - offset);
            buttons[6].set(0, 0, arrowWidth, arrowHeight);
            buttons[6].setCenter(centerX, padY + offset);

            buttons[0].scale(1500, 1500);
            buttons[1].scale(1500, 1500);
            buttons[2].scale(1500, 1500);
            buttons[3].scale(1500, 1500);
            buttons[4].scale(1500, 1500);
            buttons[5].scale(1500, 1500);
            buttons[6].scale(1500, 1500);

            // Play button centred halfway between the view's left side and leftEdge, on the bottom
            // row; the special button below mirrors it on the right.
            Rect playButton = buttons[8];
            playButton.set(0, 0, buttonWidth, buttonHeight);
            playButton.scale(1500, 1500);
            playButton.setCenter(leftEdge >> 1, topY);

            Rect specialButton = buttons[9];
            specialButton.set(0, 0, buttonWidth, buttonHeight);
            specialButton.scale(1500, 1500);
            specialButton.setCenter(target.right - (leftEdge >> 1), topY);

            int sideWidth = Resources.spriteWidth(10);
            int sideHeight = Resources.spriteHeight(10);
            int sideY = target.getCenterY() - buttonHeight / 4 * 3;
            int sideLeftX = target.left + sideWidth;
            int sideRightX = target.right - sideWidth * 2;

            Rect leftArrowButton = buttons[10];
            leftArrowButton.set(0, 0, sideWidth, sideHeight);
            leftArrowButton.expand(sideWidth, 0, sideWidth, 0);
            leftArrowButton.scale(1500, 1500);
            leftArrowButton.setCenter(sideLeftX, sideY);

            Rect rightArrowButton = buttons[11];
            rightArrowButton.set(0, 0, sideWidth, sideHeight);
            rightArrowButton.expand(sideWidth, 0, sideWidth, 0);
            rightArrowButton.scale(1500, 1500);
            rightArrowButton.setCenter(sideRightX, sideY);

            int musicIconWidth = Resources.getWidth(113);
            int musicIconHeight = Resources.getHeight(113);
            Rect musicButton = buttons[7];
            musicButton.set(0, 0, musicIconWidth << 1, musicIconHeight << 1);
            int headerHeight = Texts.getFontHeight(0) + 2 * Resources.getCell(149, 8, 16);
            musicButton.scale(1500, 1500);
            // Music button aligned to the right edge of the special button and vertically centred
            // in a header one font line plus twice the table-149 padding high.
            musicButton.setCenter(buttons[9].right - musicIconWidth / 2, super.contentRect.top + (headerHeight >> 1));

            // Flags are key bit masks and ids choose how onPointer reports a touch: 1 sets them as
            // pressed and held at once, 2 as pressed on touch and held on release, 3 as triggered.
            buttonFlags[10] = 520;
            buttonFlags[11] = 2050;
            buttonFlags[8] = 8196;
            buttonFlags[9] = 1040;
            buttonFlags[7] = 262144;
            buttonIds[10] = 2;
            buttonIds[11] = 2;
            buttonIds[8] = 2;
            buttonIds[9] = 1;
            buttonIds[7] = 3;
            buttonFlags[3] = 520;
            buttonFlags[5] = 129;
            buttonFlags[4] = 2050;
            buttonFlags[6] = 8196;
            buttonIds[3] = 1;
            buttonIds[5] = 1;
            buttonIds[4] = 1;
            buttonIds[6] = 1;

            // 方向键向屏幕中心收拢三分之一
            int baseX = target.getCenterX();
            int baseY = target.getCenterY();
            int[] padButtons = {3, 4, 5, 6};
            for (int i = 0; i < padButtons.length; i++) {
                int index = padButtons[i];
                int btnX = buttons[index].getCenterX();
                int btnY = buttons[index].getCenterY();
                // Example: view centre x 160 and a left pad button centred at 80 give moveX = 80/3
                // = 26, so its centre moves to 106.
                int moveX = (baseX - btnX) / 3;
                int moveY = (baseY - btnY) / 3;
                buttons[index].move(moveX, moveY);
            }
        }
    }

    protected final void onInit() {
        super.onInit();
    }

    /**
     * Builds the four store names from the first prefix once, only if none are set; a prefix equal
     * to "NULL" or null becomes empty. Index 0 holds options, 1 progress (loadProgress), 2 page
     * records (loadPageData).
     */
    protected final void initStorage() {
        if (Resources.getStoreNames() == null) {
            String[] ids = new String[storeCount];
            String id = storePrefixes[0];
            if ("NULL".equals(id) || id == null) {
                id = "";
            }
            ids[0] = id + "_opt";
            ids[1] = id + "";
            ids[2] = id + "_his";
            ids[3] = id + "";
            Resources.setStoreNames(ids);
        }
    }

    /**
     * Reads the platform link before state 1, which setState immediately turns into splash state
     * 2.
     */
    protected final void onStart() {
        super.onStart();
        Platform.url = Platform.getUrl(Application.instance.midlet);
        setState(1);
    }

    /**
     * Only for in-game states (above 7) that become visible again: the control mode follows
     * whether the current form was opened from form 6.
     */
    public final void onShow(boolean shown) {
        super.onShow(shown);
        if (state > 7 && shown) {
            if (formParents[currentFormId] == 6) {
                setControlMode(1);
                return;
            }
            setControlMode(0);
        }
    }

    /**
     * Switches to a new state and runs its entry actions. The loop lets state 12 hand over to
     * state 8 after saving without nested calls, re-running the guards for the new value.
     */
    private void setState(int type) {
        while (true) {
            // Splash states (7 or less) are refused while the current form has flag 4 set, so a
            // form that asks for it is not replaced by a splash screen.
            if (type <= 7 && currentFormId >= 0 && hasFormFlag(currentFormId, 4)) {
                return;
            }
            if (type == state) {
                return;
            }
            // Assigned before the switch, so the nested setState(2) in case 1 sees a different
            // state and is not refused as a repeat.
            this.state = type;
            switch (type) {
                case 1:
                    setState(2);
                    return;
                case 2:
                    showScreen(0, 1);
                    startTimer(0, 2500);
                    return;
                case 4:
                    setFormValue(3, -1 - menuSelection);
                    showScreen(3, 1);
                    return;
                case 5:
                    showScreen(4, 1);
                    return;
                case 6:
                    showScreen(1, 1);
                    startTimer(0, 2500);
                    return;
                case 7:
                    showScreen(2, 1);
                    this.startTime = System.currentTimeMillis();
                    startTimer(1, 6000);
                    return;
                case 9:
                    setInputMode(1);
                    setControlMode(2);
                    return;
                case 10:
                    setInputMode(2);
                    setControlMode(1);
                    return;
                case 11:
                    if (soundPlayer != null) {
                        soundPlayer.pause();
                    }
                    return;
                // End of a run. A live run saves both stores and shows the result form 15 on top
                // of form 33. A replay only saves progress and returns either to the summary (if
                // it was started from form 33) or to the page's menu screen.
                case 12:
                    if (isPlaying()) {
                        saveProgress();
                        savePageData();
                        if (33 != currentFormId) {
                            // Makes the current form the parent of 33 so closing the result
                            // returns there; the old form widget is closed and dropped first.
                            formParents[33] = (byte) currentFormId;
                            super.closeFormWidget();
                            currentFormId = 33;
                            if (super.form != null) {
                                super.form = null;
                            }
                        }
                        openForm(15);
                    } else {
                        saveProgress();
                        if (reopenSummary) {
                            openForm(33);
                        } else {
                            openPage(currentPage);
                            setupRun(0, currentPage);
                            showScreen(13, -1);
                        }
                    }
                    // Continues the loop with state 8, so the end-of-run state never stays active.
                    type = 8;
                    continue;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Dispatches on the action type; value carries the page, group, runner or row packed into the
     * action id. Types not handled here go to MenuScreen.
     */
    public final void onAction(int actionId) {
        int value = Action.getValue(actionId);
        switch (Action.getType(actionId)) {
            case 15:
                super.onAction(actionId);
                if (state == 5) {
                    setState(6);
                    return;
                }
                break;
            case 16:
                super.onAction(actionId);
                setFormValue(3, getFormSelection());
                if (state == 4) {
                    setState(5);
                    return;
                }
                // Any other selection is passed on as action 19 and handled by the default branch
                // (MenuScreen).
                onAction(19);
                return;
            // Start playing. With option 4 set and form 13 on top, the resume prompt opens
            // instead. Otherwise form 25 opens and play starts when form 13 is on top; if not,
            // form 13 opens first.
            case 26: {
                int formId = getTopFormId();
                if (getOption(4) == 1 && formId == 13) {
                    showResumePrompt(2);
                    return;
                }
                openForm(25);
                if (formId == 13) {
                    setState(9);
                    break;
                }
                openForm(13);
                return;
            }
            case 27:
                openForm(13);
                return;
            // Opening a page from the list: sets up a play run on it and shows the training intro
            // (form 29) for training pages, else the page menu (form 13).
            case 28:
                openPage(value);
                setupRun(0, pageIndex);
                if (trainingPage) {
                    openForm(29);
                    return;
                }
                openForm(13);
                return;
            // Replay viewing (watch-run modes 1 and 2, demo mode 3); reopenSummary remembers
            // whether the summary form 33 was on top, so state 12 can return to it.
            case 29:
            case 30:
            case 31: {
                reopenSummary = false;
                if (getTopFormId() == 33) {
                    reopenSummary = true;
                    closeForm();
                }
                int mode = 0;
                if (actionId == 29) {
                    mode = 1;
                }
                if (actionId == 31) {
                    mode = 2;
                }
                if (actionId == 30) {
                    mode = 3;
                }
                setupRun(mode, pageIndex);
                openForm(25);
                setState(10);
                addStat(14, 1);
                return;
            }
            // Next page: if it belongs to a new group, the list entry whose column 3 equals action
            // (44, group) is selected, so the menu follows into that group; then the page opens as
            // action 28.
            case 32: {
                int nextPage = nextAvailablePage(currentPage);
                int group;
                // Also returns here when nextAvailablePage gives -1, because getCell is then
                // called with row -1.
                if ((group = Resources.getCell(189, nextPage, 2)) != lastGroup) {
                    lastGroup = group;
                    int entryTable = Resources.getValue(formLayout, 0);
                    int totalEntries = Resources.getHeight(entryTable);
                    int targetEntry = Action.make(44, group);
                    int found = -1;
                    for (int i = 0; i < totalEntries; i++) {
                        if (targetEntry == Resources.getCell(entryTable, i, 3)) {
                            found = i;
                            break;
                        }
                    }
                    lastEntry = found;
                    selectFormItem(lastEntry, 18);
                }
                onAction(Action.make(28, nextPage));
                return;
            }
            // Opens the options form (16) and parks the current state in pendingState while paused
            // in state 11.
            case 33:
                openForm(16);
                pendingState = state;
                setState(11);
                return;
            // Leaving the options form. Without a remembered mode it uses 2 under the result forms
            // (15, 33) and 1 elsewhere, applies it, and restores the parked state if there is one.
            case 34: {
                int baseForm = getBaseFormId();
                if (lastControlMode == -1) {
                    if (baseForm != 15 && baseForm != 33) {
                        lastControlMode = 1;
                    } else {
                        lastControlMode = 2;
                    }
                }
                applyMode(lastControlMode, 201);
                setControlMode(lastControlMode);
                closeForm();
                if (pendingState != -1) {
                    setState(pendingState);
                    pendingState = -1;
                    return;
                }
                break;
            }
            // In-game pause. skipNext makes onFormClosed ignore the next close, and the pause form
            // 17 opens with item 25 selected.
            case 35:
                stopInput();
                skipNext = true;
                pausedInGame = true;
                openForm(17);
                selectFormItem(17, 25);
                setState(11);
                onAction(23);
                return;
            // Pause request from input or onPause; once the run is scored during play it uses the
            // full pause path of action 35.
            case 36:
                if (isPlaying() && scored) {
                    onAction(35);
                    return;
                }
                setState(11);
                openForm(17);
                return;
            // Resume into play (9) or replay (10). With option 4 set and a pause during play, the
            // resume prompt comes first.
            case 37: {
                int resumeState = isPlaying() ? 9 : 10;
                if (getOption(4) == 1 && pausedInGame && resumeState == 9) {
                    showResumePrompt(2);
                    return;
                }
                super.onAction(19);
                if (getOption(4) != 0) {
                    if (resumeState == 9) {
                        showHint(2);
                    } else {
                        showHint(1);
                    }
                }
                setState(resumeState);
                return;
            }
            // Restart the current page. Only a restart from the pause form counts in stat 8 and
            // page slot 4 and stops the sound; either way the run is set up afresh in menu state
            // 8.
            case 38:
                if (getTopFormId() == 17) {
                    addStat(8, 1);
                    incrementPageStat(4, 1);
                    if (soundPlayer != null) {
                        soundPlayer.stop();
                    }
                }
                closeForm();
                openPage(currentPage);
                setupRun(0, currentPage);
                setState(8);
                openForm(25);
                openForm(13);
                return;
            case 39:
                setState(8);
                showScreen(6, -1);
                return;
            case 40:
                if (checkCondition(5)) {
                    skippedState = state;
                    return;
                }
                break;
            case 41:
                openForm(26);
                return;
            // Demo actions 42, 44 and 45: start the attract demo (44 restricts it to the chosen
            // group through lastGroup) and switch to demo input and control mode 1.
            case 42:
                if (demoPage < 0) {
                    startDemo();
                }
                setInputMode(2);
                setControlMode(1);
                return;
            case 44:
                lastGroup = value;
                lastEntry = getTopFormId();
                Texts.set(44, Texts.get(Resources.getCell(107, lastGroup, 0)));
                startDemo();
                setInputMode(2);
                setControlMode(1);
                return;
            case 45:
                setState(8);
                showScreen(lastEntry, -1);
                startDemo();
                setInputMode(2);
                setControlMode(1);
                return;
            case 46: {
                int option = getOption(0);
                if (!isRunnerUnlocked(option)) {
                    option = 0;
                }
                setFormValue(12, option);
                return;
            }
            // Fills the runner preview's three rows of five stars. Each row compares the shown
            // runner's stat with the other runners in table 186; column 3 uses the square root of
            // column 3 times column 4.
            case 47: {
                shownRunner = value;
                if (getTopFormId() == 12) {
                    Widget statsList = getRootWidget().find(58);
                    int[] columns = {4, 3, 5};
                    for (int i = 0; i < 3; i++) {
                        Widget statRow = statsList.getChild(i);
                        int column = columns[i];
                        int maxValue = Integer.MIN_VALUE;
                        int minValue = Integer.MAX_VALUE;
                        int levelValue = 0;
                        for (int level = 0; level < 4; level++) {
                            int stat = Resources.getCell(186, level, column);
                            if (column == 3) {
                                stat = MathUtil.sqrt(stat * Resources.getCell(186, level, 4));
                            }
                            if (stat > maxValue) {
                                maxValue = stat;
                            }
                            if (stat < minValue) {
                                minValue = stat;
                            }
                            if (level == shownRunner) {
                                levelValue = stat;
                            }
                        }
                        // Maps the lowest runner to 1 star and the highest to 5. Example: min 10,
                        // max 30, value 20 gives 1 + 4*10/20 = 3 stars.
                        int filled = 1 + 4 * (levelValue - minValue) / (maxValue - minValue);
                        Widget stars = statRow.find(61);
                        int star;
                        for (star = 0; star < filled; star++) {
                            stars.getChild(star).setImage(Resources.frameId(1, 0));
                        }
                        for (; star < 5; star++) {
                            stars.getChild(star).setImage(Resources.frameId(1, 1));
                        }
                    }
                    onAction(23);
                }
                return;
            }
            case 48:
                onAction(Action.make(49, value));
                return;
            // Confirms the previewed runner as option 0 and sets up the run; the intro form 29
            // opens if the page has an intro text (id 0 or more), else play starts through action
            // 26.
            case 49: {
                chosenRunner = shownRunner;
                setOption(0, chosenRunner);
                setupRun(0, pageIndex);
                boolean introShown;
                if (introTextId >= 0) {
                    openForm(29);
                    introShown = true;
                } else {
                    introShown = false;
                }
                if (!introShown) {
                    onAction(Action.make(26, pageIndex));
                    return;
                }
                break;
            }
            // Progress reset: deleting stores 1 and 2 and reloading makes loadProgress and
            // loadPageData fall back to their defaults.
            case 50:
                Resources.deleteStore(1);
                Resources.deleteStore(2);
                setOption(0, 0);
                loadProgress();
                loadPageData();
                closeForm();
                return;
            case 51:
                closeForm();
                setState(12);
                return;
            case 52:
                closeForm();
                return;
            case 53:
                return;
            // Focusing an achievement row adds a detail panel once; the find(20) check stops a
            // second panel from being added on refocus.
            case 54: {
                int row = Action.getValue(actionId);
                Widget item = getRootWidget().find(35).getRow(row);
                if (item.find(20) == null) {
                    // The description (column 1) is shown only if column 6 is 1 or the row was
                    // reached (column 5 non-zero); otherwise text 262 replaces it.
                    int revealed = (Resources.getCell(192, row, 6) == 1 ? 1 : 0) | (Resources.getCell(192, row, 5) != 0 ? 1 : 0);
                    int textId = Resources.getCell(192, row, 1);
                    if (revealed == 0) {
                        textId = 262;
                    }
                    Widget panel = new Widget();
                    panel.load(149, 20);
                    panel.setLayout(0);
                    panel.setAnchor(20);

                    Widget icon = new Widget();
                    icon.load(149, 26);
                    icon.setAnchor(4);
                    icon.setSize(Texts.getFontHeight(4), 1);
                    icon.setPadding(24);
                    icon.setColor(-7117306);
                    icon.setHighlighted(true);

                    Widget text = new Widget();
                    text.load(149, 16);
                    text.setAnchor(4);
                    text.setPadding(4);
                    text.setColor(-11911904);
                    text.setHighlighted(true);
                    text.setText(textId);

                    panel.add(icon);
                    panel.add(text);
                    item.add(panel);
                    onAction(23);
                }
                return;
            }
            // Blurring the row removes the panel that action 54 added.
            case 55: {
                int row = Action.getValue(actionId);
                Widget item = getRootWidget().find(35).getRow(row);
                Widget panel;
                if ((panel = item.find(20)) != null) {
                    item.remove(panel);
                }
                return;
            }
            // Star rewards from ranks never apply on training pages.
            case 56:
                if (!trainingPage) {
                    addStars(value);
                    return;
                }
                break;
            case 57: {
                String[] info = new String[6];
                info[0] = Texts.get(-1);
                info[1] = Texts.get(-1);
                info[2] = Texts.get(-1);
                info[3] = Texts.get(-1);
                info[4] = Texts.get(-1);
                info[5] = Texts.get(-1);
                Texts.get(-1).toLowerCase();
                return;
            }
            case 58:
                if (Platform.hasBrowser()) {
                    openForm(7);
                    return;
                }
                openForm(8);
                return;
            // Opens the stored link and stops the application; if opening throws, the screen just
            // carries on.
            case 59: {
                String url = Platform.url;
                try {
                    Launcher.open(getHost(), url);
                    stop();
                    break;
                } catch (Exception e) {
                    return;
                }
            }
            case 60:
                openForm(-1);
                return;
            default:
                super.onAction(actionId);
                break;
        }
    }

    /**
     * Remembers the mode so that action 34 can restore it after the options form.
     */
    public final void setControlMode(int type) {
        this.lastControlMode = type;
        super.setControlMode(type);
    }

    /**
     * With option 4 on: closing the resume prompt (form 5) starts play, and closing form 12, 13 or
     * 17 while form 5 is current reapplies the saved resume mode and reopens form 25.
     */
    protected final void onFormClosed(int formId, int keyId) {
        if (options[4] == 1) {
            if (skipNext) {
                skipNext = false;
            } else if (formId == 5) {
                setState(9);
            } else if (formId == 12 || formId == 13 || formId == 17) {
                if (currentFormId == 5) {
                    applyMode(resumeMode, 201);
                    resumeMode = -1;
                    openForm(25);
                }
            }
        }
        super.onFormClosed(formId, keyId);
    }

    /**
     * Clears the pause marker, stops input and shows the resume prompt (form 5); the resume itself
     * happens in onFormClosed.
     */
    private synchronized void showResumePrompt(int event) {
        pausedInGame = false;
        resumeMode = 2;
        stopInput();
        openForm(5);
    }

    /**
     * Changes the star total and, when it grows, builds one result row for each unlock row of
     * table 190 that the new total reaches. Each row shows what is unlocked and the stars that
     * cover the step from the previous threshold.
     */
    private void addStars(int diff) {
        unlockRows = null;
        int target;
        // Star totals never go below zero.
        if ((target = this.starCount + diff) < 0) {
            target = 0;
        }
        int start;
        if (target > this.starCount && (start = findNextUnlock()) >= 0) {
            int iconIndex = 0;
            int required = starsRequired(start);
            int shown = this.starCount;
            // Example: starCount 10, diff 5 and thresholds 12, 15, 18 from the first locked row:
            // two rows are built, with 2 and 3 stars, and the loop stops at 18 > 15.
            for (; required <= target && start < 49; required = starsRequired(start)) {
                if (unlockRows == null) {
                    unlockRows = new Vector();
                }
                int kind = -1;
                String name = "";
                int unlockPage;
                // Columns 0, 1 and 2 unlock a page, a runner and a spell; when a row has several,
                // the later column overwrites kind and name, so the spell wins.
                if ((unlockPage = Resources.getCell(190, start, 0)) > 0) {
                    int group = Resources.getCell(189, unlockPage, 2);
                    int number = Resources.getCell(189, unlockPage, 3);
                    // Page 21 is labelled with number 6 whatever column 3 of the page table holds.
                    if (unlockPage == 21) {
                        number = 6;
                    }
                    kind = 5;
                    name = Texts.get(Resources.getCell(107, group, 0)) + "-" + number;
                }
                int option;
                if ((option = Resources.getCell(190, start, 1)) > 0) {
                    unlockedRunners |= 1 << option;
                    int optionName = Resources.getCell(186, option, 0);
                    kind = 6;
                    name = Texts.get(optionName);
                }
                int spell;
                if ((spell = Resources.getCell(190, start, 2)) > 0) {
                    unlockedSpells |= 1 << spell;
                    int spellName = Resources.getCell(170, spell, 0);
                    kind = 7;
                    name = Texts.get(spellName);
                }
                Widget entry = new Widget();
                entry.loadTemplate(149, 150, 10);
                entry.find(52).setText(unlockTextIds[iconIndex]);
                Texts.setParam(kind, name);
                Texts.setRef(unlockTextIds[iconIndex], kind);
                // Stars drawn on this row are the distance from the previous threshold (or the old
                // total) to this row's threshold.
                int gained = required - shown;
                shown += gained;
                Widget starList = entry.find(73);
                for (int i = 0; i < gained; i++) {
                    Widget star = new Widget();
                    star.load(149, 54);
                    starList.add(star);
                }
                unlockRows.addElement(entry);
                iconIndex++;
                if (++start >= 49) {
                    break;
                }
            }
        }
        // The new total is also recorded in stat 1, whose update rule comes from table 171 (see
        // addStat).
        this.starCount = target;
        addStat(1, this.starCount);
    }

    /**
     * First unlock row whose requirement is above the current total, or -1 when all 49 rows are
     * reached.
     */
    private int findNextUnlock() {
        int start = -1;
        for (int i = 0; i < 49; i++) {
            if (starsRequired(i) > starCount) {
                start = i;
                break;
            }
        }
        return start;
    }

    // 解锁该项所需的星星总数
    private static int starsRequired(int entry) {
        return Resources.getCell(190, entry, 3);
    }

    /**
     * Adds content that depends on game data to forms as they are built: the page detail (root id
     * 8), the result (15), the runner preview (12), the spell list (31) and the intro (29).
     */
    protected final void onFormCreated(Widget root, int formId) {
        super.onFormCreated(root, formId);
        if (formId == 6) {
            root.find(8).setSize(0, Texts.getFontHeight(0));
        } else if (root.getId() == 8) {
            Widget title = root.find(6);
            Widget starList = root.findDescendant(44);
            if (!hasRecord) {
                starList.setMode(2);
            }
            for (int i = 0; i < starsToNext; i++) {
                Widget star = new Widget();
                star.load(149, 54);
                starList.add(star);
            }
            Widget goal = new Widget();
            goal.load(149, 52);
            starList.add(goal);
            if (pageType == 3) {
                Widget rows = root.findRelative(48, -1);
                for (int i = 0; i < 3; i++) {
                    Widget row = rows.getChild(i);
                    Widget slot = row.find(52);
                    Widget spells = createSpellRow(i, -1);
                    row.replace(slot.getIndex(), spells);
                }
            }
            Widget footer;
            // The first layout pass measures the content; half of the vertical space left between
            // title and footer, minus 2, goes to spacer 57, which centres the rows.
            if ((footer = root.find(22)) != null) {
                root.layout(super.contentRect, this);
                Widget rows = root.find(48);
                int space;
                if ((space = footer.getBounds().top - title.getBounds().bottom - rows.getBounds().getHeight()) > 0) {
                    root.find(57).setSize(viewWidth, (space >> 1) - 2);
                }
            }
        } else if (formId == 15) {
            Widget result = root.find(67);
            if (checkCondition(23)) {
                if (starsGained > 0) {
                    Widget stars = root.find(63);
                    for (int i = 0; i < starsGained; i++) {
                        Widget star = new Widget();
                        star.load(149, 54);
                        stars.add(star);
                    }
                    if (unlockRows != null) {
                        Widget unlocks = root.find(65);
                        for (int i = 0; i < unlockRows.size(); i++) {
                            unlocks.add((Widget) unlockRows.elementAt(i));
                        }
                        Widget more;
                        if ((more = root.find(66)) != null) {
                            Widget marker = new Widget();
                            marker.load(149, 44);
                            more.add(marker);
                        }
                    }
                    unlockRows = null;
                }
                result.setText(158);
                Widget banner = root.find(68);
                banner.setColor(-1072947132);
                banner.setHighlighted(true);
            } else {
                Widget banner = root.find(68);
                result.setText(159);
                banner.setColor(-1057030144);
                Widget hint = new Widget();
                hint.load(149, 70);
                hint.setText(90);
                Widget hintRow = banner.find(71);
                if (levelType == 3) {
                    Widget spells = createSpellRow(0, unusedSpells(player));
                    spells.setAnchor(3);
                    hintRow.add(spells);
                    hintRow.setLayout(2);
                    hintRow.setAnchor(3);
                    hintRow.setPadding(0);
                    hint.setAnchor(6);
                    hint.setMargin(6);
                    hint.setPadding(0);
                    hint.setInsets(10, 0);
                }
                hintRow.add(hint);
                banner.setHighlighted(true);
            }
        } else if (formId == 12) {
            Widget list = root.find(58);
            int[] labels = {330, 331, 332};
            for (int i = 0; i < 3; i++) {
                Widget row = new Widget();
                row.loadTemplate(149, 150, 6);
                list.add(row);
                row.setLabel(labels[i]);
            }
        } else if (formId == 31) {
            int shownGroups = 0;
            int index = 0;
            for (int spell = 0; spell < 12; spell++) {
                if (isSpellUnlocked(spell)) {
                    for (int group = 0; group < 3; group++) {
                        // Adds a title for every group whose first spell index is at or below this
                        // spell and that has no title yet, so titles appear in group order even if
                        // an earlier group has no unlocked spell.
                        if (spell >= group << 2 && (shownGroups & 1 << group) == 0) {
                            Widget header = new Widget();
                            header.load(149, 36);
                            header.setAnchor(3);
                            header.setLayout(2);
                            Widget groupTitle = new Widget();
                            groupTitle.load(149, 30);
                            groupTitle.setText(groupTitleIds[group]);
                            groupTitle.setAnchor(3);
                            groupTitle.setMargin(3);
                            header.add(groupTitle);
                            index = addRow(root, header, index);
                            shownGroups |= 1 << group;
                        }
                    }
                    Widget row = new Widget();
                    row.load(149, 36);
                    row.setLayout(2);
                    row.setFocusable(false);

                    Widget background = new Widget();
                    background.load(149, 26);
                    row.add(background);

                    Widget frame = new Widget();
                    frame.load(149, 27);
                    // The mask values 1, 3 and 7 mean one, two or three group titles shown, giving
                    // frames 2, 3 and 4.
                    if (shownGroups == 1) {
                        frame.setImage(Resources.frameId(2, 2));
                    }
                    if (shownGroups == 3) {
                        frame.setImage(Resources.frameId(3, 2));
                    }
                    if (shownGroups == 7) {
                        frame.setImage(Resources.frameId(4, 2));
                    }
                    row.add(frame);

                    Widget name = new Widget();
                    name.load(149, 30);
                    // spell & 3 is the position within the group of four, which picks a name text
                    // shared across groups.
                    name.setText(spellTextIds[spell & 3]);
                    name.setAnchor(10);
                    row.add(name);

                    Widget icon = new Widget();
                    icon.load(149, 27);
                    icon.setImage(Resources.frameId(13, spell));
                    row.add(icon);

                    Widget costs = new Widget();
                    costs.load(149, 20);
                    costs.setLayout(4);
                    costs.setAnchor(20);

                    Widget firstCost = new Widget();
                    firstCost.load(149, 30);
                    firstCost.setStyle(4);
                    firstCost.setText(Resources.getCell(170, spell, 0));
                    costs.add(firstCost);

                    Widget secondCost = new Widget();
                    secondCost.load(149, 30);
                    secondCost.setStyle(4);
                    secondCost.setText(Resources.getCell(170, spell, 1));
                    costs.add(secondCost);
                    row.add(costs);

                    index = addRow(root, row, index);
                }
            }
        } else if (formId == 29) {
            root.find(6).setText(308);
            root.find(15).setText(introTextId);
        }

        // 宽屏时加宽列表按钮
        if ((viewWidth << 10) / viewHeight > 1540 && root.getId() == 13) {
            int width = viewWidth * 3 / 4;
            Widget[] wideButtons = new Widget[10];
            int count = root.collect(15, wideButtons, 0);
            for (int i = 0; i < count; i++) {
                wideButtons[i].setSize(width, 0);
            }
        }
    }

    /**
     * Builds rows for the statistics list (table 171) and the achievements list (table 192), and
     * decorates the page list (189) with star icons and titles.
     */
    protected final void onListCreated(Widget root, int listId) {
        if (listId == 171) {
            int layout = Resources.getValue(formLayout, 3);
            int image = Resources.getValue(formLayout, 4);
            int rows = Resources.getHeight(listId);
            int index = 0;
            for (int row = 0; row < rows; row++) {
                int nameId = Resources.getCell(listId, row, 0);
                int amount = Resources.getCell(listId, row, 4);
                int valueId = Resources.getCell(listId, row, 3);
                int format = Resources.getCell(listId, row, 2);
                int flags;
                // Statistics with bit 0 of column 5 set are not listed.
                if (((flags = Resources.getCell(listId, row, 5)) & 1) == 0) {
                    switch (format) {
                        case 6:
                            // Distances are scaled by 1380/1024 before formatting. Example: 1000
                            // becomes 1347.
                            Texts.set(valueId, Texts.formatDistance(amount * 1380 >> 10));
                            break;
                        case 7:
                            Texts.set(valueId, Texts.formatTime(amount));
                            break;
                        case 8:
                            Texts.set(valueId, Texts.formatNumber(amount));
                            break;
                        default:
                            Texts.set(valueId, String.valueOf(amount));
                            break;
                    }
                    Widget item = new Widget();
                    item.loadTemplate(layout, image, 34);
                    Widget name = item.getChild(0);
                    Widget text = item.getChild(1);
                    name.setInsets(8, 0);
                    text.setInsets(8, 0);
                    name.setText(nameId);
                    text.setText(valueId);
                    index = addRow(root, item, index);
                }
            }
            return;
        }
        // Achievement rows get focus and blur actions 54 and 55 with their row index; those add
        // and remove the detail panel.
        if (listId == 192) {
            int layout = Resources.getValue(formLayout, 3);
            int image = Resources.getValue(formLayout, 4);
            int rows = Resources.getHeight(listId);
            int index = 0;
            for (int row = 0; row < rows; row++) {
                int nameId = Resources.getCell(listId, row, 0);
                int valueId = Resources.getCell(listId, row, 2);
                int visible = Resources.getCell(listId, row, 3);
                int reached = Resources.getCell(listId, row, 5);
                Widget item = new Widget();
                item.loadTemplate(layout, image, 34);
                item.setFocusable(true);
                item.setFocusAction(Action.make(54, row));
                item.setBlurAction(Action.make(55, row));
                Widget name = item.getChild(0);
                Widget text = item.getChild(1);
                // A reached row shows text 153 and a hidden one text 160. Otherwise, if the row's
                // condition is of type 16 (a stat threshold), it shows the current stat value
                // against the threshold.
                if (reached != 0) {
                    Texts.set(valueId, Texts.get(153));
                } else if (visible == 0) {
                    Texts.set(valueId, Texts.get(160));
                } else {
                    int condition = Resources.getCell(listId, row, 4);
                    if (Action.getType(condition) == 16) {
                        Texts.set(valueId, Texts.format(Resources.getCell(171, Action.getRow(condition), 4), Action.getThreshold(condition)));
                    }
                }
                name.setInsets(8, 0);
                text.setInsets(8, 0);
                name.setText(nameId);
                text.setText(valueId);
                index = addRow(root, item, index);
            }
            return;
        }
        // Page list entries open with action 28. Locked pages keep frame 4 of sprite 0; available
        // ones take the image for their star count from table 146 column 1.
        if (listId == 189) {
            Widget list = root.find(22);
            int count = list.getChildCount();
            for (int i = 0; i < count; i++) {
                Widget item = list.getChild(i);
                int action = item.getAction();
                if (Action.getType(action) == 28) {
                    int page = Action.getValue(action);
                    int frame = Resources.frameId(0, 4);
                    if (isPageAvailable(page)) {
                        frame = Resources.getCell(146, getPageStars(page), 1);
                    }
                    Widget icon;
                    if ((icon = item.getSlot(0)) != null) {
                        item.getNeighbor(icon.getSlotIndex()).setLayout(2);
                        icon.setImage(frame);
                    }
                    Widget label;
                    if ((label = item.getSlot(1)).getTextId() < 0) {
                        label.setText(pageTitleId(page));
                    }
                }
            }
        }
    }

    /**
     * Post-layout adjustments: spell list indents, centring of the result summary line, and equal
     * label widths in forms 13 and 14.
     */
    protected final void onFormLayout(int formId) {
        if (formId == 31) {
            Widget root = super.form;
            Widget list = root.find(35);
            list.reset();
            list.setAnchor(3);
            int width = list.getBounds().getWidth();
            int space = super.contentRect.getWidth() - width;
            // One tenth of the spare width indents each full row; the rest, halved, pads the cost
            // column, so rows with more than three children centre.
            int indent = space / 10;
            int rest = space - indent;
            int count = list.getChildCount();
            for (int i = 0; i < count; i++) {
                Widget row = list.getChild(i);
                row.setPadding(4);
                if (row.getChildCount() > 3) {
                    row.getChild(0).setSize(indent, 1);
                    row.getChild(3).setInsets(rest >> 1, 0);
                }
            }
            root.layout(root.getBounds(), this);
            return;
        }
        if (formId != 13 && formId != 14) {
            if (formId == 15) {
                Widget root = super.form;
                root.layout(root.getBounds(), this);
                Widget bar;
                if ((bar = root.find(79)) != null) {
                    bar.setSize(screenWidth, bar.getBounds().getHeight());
                    Widget group;
                    if ((group = root.find(76)) != null) {
                        Widget first = group.find(77);
                        first.layout(first.getBounds(), this);
                        int width = 0 + first.getBounds().getWidth();
                        Widget second = group.find(80);
                        second.layout(second.getBounds(), this);
                        width += second.getBounds().getWidth();
                        Widget caption = root.find(78);
                        caption.layout(caption.getBounds(), this);
                        width += Texts.textWidth(157, caption.getStyle());
                        // Centres the summary group. Example: screen width 320 and parts 40 + 40 +
                        // 100 wide give (320-180)/2 = 70 px of padding.
                        int pad = screenWidth - width >> 1;
                        Widget spacer = group.find(26);
                        spacer.setSize(pad, spacer.getBounds().getHeight());
                        spacer.layout(spacer.getBounds(), this);
                    }
                    root.layout(root.getBounds(), this);
                }
            }
            return;
        }
        // Gives every label of type 50 the widest label's width plus 4, so the columns line up.
        Widget root = super.form;
        Widget[] labels = new Widget[3];
        int count = root.collect(50, labels, 0);
        int maxWidth = 0;
        for (int i = 0; i < count; i++) {
            int width;
            if ((width = labels[i].getBounds().getWidth()) > maxWidth) {
                maxWidth = width;
            }
        }
        maxWidth += 4;
        for (int i = 0; i < count; i++) {
            labels[i].setSize(maxWidth, 0);
        }
        onAction(23);
    }

    /**
     * Keeps a list button's look in step with focus. Icon style 1 is normal, 2 selected and 3
     * disabled; the label gets an indent of viewWidth/24 while selected.
     */
    private void updateButton(Widget button, boolean isSelected) {
        switch (button.getType()) {
            case 24:
            case 28:
            case 29: {
                Widget icon = button.getChild(0);
                Widget label = button.find(26);
                if (!button.isEnabled()) {
                    icon.setStyle(3);
                } else {
                    icon.setStyle(1);
                }
                if (isSelected) {
                    if (icon.getStyle() == 1) {
                        icon.setStyle(2);
                    }
                    button.setHighlighted(true);
                    label.setSize(viewWidth / 24, 0);
                } else {
                    if (icon.getStyle() == 2) {
                        icon.setStyle(1);
                    }
                    button.setHighlighted(false);
                    label.setSize(0, 0);
                }
                onAction(23);
                return;
            }
            // Rows of type 36 get a highlight colour and become focusable only in forms 10, 11 and
            // 31, and never the list containers with id 35 or 36.
            case 36:
                if (currentFormId != 11 && currentFormId != 31 && currentFormId != 10) {
                    break;
                }
                if (button.getId() != 36 && button.getId() != 35) {
                    button.setColor(-1334006);
                    button.setHighlighted(isSelected);
                    button.setFocusable(true);
                }
                break;
            default:
                break;
        }
    }

    protected final void onFocus(Widget widget) {
        super.onFocus(widget);
        updateButton(widget, true);
    }

    protected final void onBlur(Widget widget) {
        super.onBlur(widget);
        updateButton(widget, false);
    }

    protected final void onPress(Widget widget) {
        super.onPress(widget);
        updateButton(widget, true);
    }

    /**
     * Publishes the app version and three fixed numbers as texts. When resumed while paused (state
     * 11), page texts are rebuilt because texts may have been reloaded.
     */
    protected final void onMidletStart() {
        super.onMidletStart();
        Texts.setParam(0, ((MIDlet) midlet).getAppProperty("MIDlet-Version"));
        Texts.set(300, String.valueOf(7000));
        Texts.set(301, String.valueOf(15000));
        Texts.set(302, String.valueOf(25000));
        if (state == 11) {
            if (isPlaying()) {
                Texts.setRef(155, pageTitleId(currentPage));
            }
            openPage(currentPage);
        }
        Player.reloadTexts();
    }

    /**
     * Ranks a finished run from 0 to 3. A non-negative argument is used as the rank directly and
     * skips the record text; -1 derives it from the page's thresholds (columns 6, 5, 4 = low, mid,
     * high).
     */
    private void updateRank(int rank, Player target) {
        boolean scoreBased = false;
        boolean timeBased = false;
        this.rank = 0;
        if (rank >= 0) {
            this.rank = rank;
        } else {
            int low = Resources.getCell(189, currentPage, 6);
            int mid = Resources.getCell(189, currentPage, 5);
            int high = Resources.getCell(189, currentPage, 4);
            switch (levelType) {
                case 0:
                case 1: {
                    timeBased = true;
                    int time = target.getTime();
                    // Time pages rank lower times higher. Example: high 30, mid 40, low 50 and
                    // time 45 give rank 1.
                    this.rank = time <= high ? 3 : time <= mid ? 2 : time <= low ? 1 : 0;
                    break;
                }
                case 2:
                    scoreBased = true;
                    this.rank = rankFor(target, low, mid, high);
                    break;
                case 3: {
                    scoreBased = true;
                    int lowMask = Resources.getCell(189, currentPage, 10);
                    int midMask = Resources.getCell(189, currentPage, 9);
                    // Page type 3 also needs every spell in that tier's mask (columns 8, 9, 10) to
                    // have been used; see reachesGoal.
                    this.rank = reachesGoal(target, high, Resources.getCell(189, currentPage, 8)) ? 3 : reachesGoal(target, mid, midMask) ? 2 : reachesGoal(target, low, lowMask) ? 1 : 0;
                    break;
                }
                case 4:
                    scoreBased = true;
                    this.rank = rankFor(target, low, mid, high);
                    break;
                case 5:
                    scoreBased = true;
                    this.rank = rankFor(target, low, mid, high);
                    break;
                default:
                    break;
            }
            newRecord = false;
            StringBuffer text = new StringBuffer();
            if (scoreBased) {
                int score = target.getScore();
                appendNewRecord(score, 1, text);
                text.append(score);
            } else if (timeBased) {
                int time = target.getTime();
                appendNewRecord(time, -1, text);
                text.append(formatScore(0, time));
            }
            Texts.set(157, text.toString());
        }
        // Stars are awarded only for an improvement over the page's best rank. Example: from rank
        // 1 to rank 3 gives table146[3][2] - table146[1][2] stars, and the best rank becomes 3.
        int base = currentPage * 7;
        int previous = pageStats[base + 1];
        int current = this.rank;
        this.starsGained = 0;
        if (current > previous) {
            if (!trainingPage) {
                int before = Resources.getCell(146, previous, 2);
                this.starsGained = Resources.getCell(146, current, 2) - before;
                onAction(Action.make(56, starsGained));
            }
            pageStats[base + 1] = this.rank;
        }
        updateStats(this.rank);
    }

    /**
     * Counts the finished run by page type and rank, then recomputes the percentage stats (2 to 4
     * and 0) from the current totals.
     */
    private void updateStats(int rank) {
        switch (levelType) {
            case 0:
            case 1:
                addStat(10, 1);
                break;
            case 4:
                addStat(11, 1);
                break;
            case 5:
                addStat(12, 1);
                break;
            default:
                addStat(9, 1);
                break;
        }
        addStat(7, 1);
        if (rank == 0) {
            addStat(15, 1);
        } else if (rank == 1) {
            addStat(16, 1);
        } else if (rank == 2) {
            addStat(17, 1);
        } else if (rank == 3) {
            addStat(18, 1);
        }
        if (newRecord) {
            addStat(13, 1);
        }
        int totalStars = 0;
        int off = 0;
        for (int page = 0; page < 50; page++) {
            // Slot 1 of each page block is its best rank, which is also its star count.
            totalStars += pageStats[off + 1];
            off += 7;
        }
        addStat(2, totalStars * 100 / 150);  // 150  = 3 * 50, 全部三星的得分
        // Each sweep tests all 24 achievements; once one fires, noticeTimer is 90 and the
        // remaining calls of the sweep only count it down.
        for (int i = 0; i < 24; i++) {
            achievementIndex = i;
            checkAchievement();
        }
        int reached = 0;
        for (int i = 0; i < 24; i++) {
            if (Resources.getCell(192, i, 5) != 0) {
                reached++;
            }
        }
        // Achievement share over 23 rows, capped at 100 because 24 rows exist.
        addStat(3, Math.min(100, reached * 100 / 23));
        int unlocked = -1;
        for (int i = 0; i < 49; i++) {
            if (starsRequired(i) >= starCount) {
                unlocked = i;
                break;
            }
        }
        int progress = unlocked;
        if (unlocked < 0) {
            progress = 49;
        }
        // Unlock progress over 49 rows; -1 (every row reached) counts as 49. Stat 0 combines all
        // three parts out of 222 = 49 + 23 + 150.
        addStat(4, progress * 100 / 49);
        addStat(0, (progress + reached + totalStars) * 100 / 222);
        for (int i = 0; i < 24; i++) {
            achievementIndex = i;
            checkAchievement();
        }
        achievementIndex = 0;
    }

    /**
     * delta 1 means higher is better and -1 lower is better, and a best of 0 means no record.
     * Example (time): best 500, value 450 gives -500 < -450, so 450 is stored as the new record.
     */
    private void appendNewRecord(int value, int delta, StringBuffer text) {
        int best;
        if ((best = getBestScore(currentPage)) == 0 || best * delta < value * delta) {
            pageStats[3 + currentPage * 7] = value;
            newRecord = true;
        }
        if (newRecord) {
            text.append(Texts.get(89));
            text.append(" ");
        }
    }

    /**
     * Highest threshold the score reaches; a score equal to a threshold counts as reaching it.
     */
    private static int rankFor(Player target, int low, int mid, int high) {
        int score;
        if ((score = target.getScore()) >= high) {
            return 3;
        }
        if (score >= mid) {
            return 2;
        }
        if (score >= low) {
            return 1;
        }
        return 0;
    }

    // 返回未使用过的法术位掩码
    private static int unusedSpells(Player target) {
        int used = 0;
        int[] counts = target.getSpellCounts();
        for (int i = 0; i < 12; i++) {
            if (counts[i] > 0) {
                used |= 1 << i;
            }
        }
        // The complement also sets every bit from 12 up, so callers have to AND it with a mask of
        // real spells.
        return ~used;
    }

    /**
     * Fails if any required spell is still unused. Example: required 0b101 and used 0b001 leave
     * bit 2 set in the unused mask, so the goal is missed.
     */
    private boolean reachesGoal(Player target, int score, int requiredSpells) {
        if ((unusedSpells(target) & requiredSpells) != 0) {
            return false;
        }
        if (target.getScore() < score) {
            return false;
        }
        return true;
    }

    /**
     * Earned spells, training-page spells and debug flag 1 all make a spell available.
     */
    public final boolean isSpellUnlocked(int spell) {
        int bit = 1 << spell;
        return ((unlockedSpells | trainingSpells) & bit) == bit || isDebugFlag(1);
    }

    /**
     * Clears all five combo key bits, so one press produces one combo and no other combo key
     * carries over to the next tick.
     */
    private void consumeComboKeys() {
        consumeKey(129);
        consumeKey(520);
        consumeKey(8196);
        consumeKey(2050);
        consumeKey(1040);
    }

    /**
     * Runs once per frame: advances the splash states, then either the menu world or the
     * play/replay simulation, then updates debug texts.
     */
    protected final void updateTick() {
        switch (state) {
            case 1:
                if (skippedState == state) {
                    setState(2);
                }
                break;
            // Splash state 2 waits on condition 5, sending action 9 until it holds.
            case 2:
                if (!checkCondition(5)) {
                    onAction(9);
                    break;
                }
                setState(3);
                break;
            // After the first splash, start() loads the saved data; then the flow goes either to
            // state 4 (condition 6) or to state 5 with the menu selection.
            case 3:
                if (!isTimerDone(0) && skippedState != state) {
                    break;
                }
                start();
                if (checkCondition(6)) {
                    setState(4);
                    break;
                }
                setFormValue(3, menuSelection);
                setState(5);
                break;
            case 6:
                if (!isTimerDone(0) && skippedState != state) {
                    break;
                }
                setState(7);
                break;
            case 7:
                if (!isTimerDone(1) && skippedState != state) {
                    break;
                }
                restartLevel();
                break;
            default:
                break;
        }
        int formId;
        // Form 6 loads three resources once its transition has finished (1024).
        if ((formId = currentFormId) == 6) {
            if (transition >= 1024) {
                Resources.load(123);
                Resources.load(52);
                Resources.load(12);
            }
        }
        // Entering form 6 or 18 after a group was chosen starts the group demo once; lastGroup is
        // reset to -1 to stop repeats.
        if ((formId == 6 || formId == 18) && lastGroup >= 0) {
            lastGroup = -1;
            startDemo();
        }
        // Framed forms cover the game, so nothing is simulated while one is open.
        if (!isFramedForm(super.form)) {
            if (state != 9 && state != 10 && demoPage < 0) {
                updateWorld(1024);
            } else {
                Player second;
                if ((second = players[1]) != null) {
                    boolean visible;
                    if ((visible = options[2] != 0) != second.isVisible()) {
                        second.setVisible(visible);
                    }
                }
                // Button enabled flags are recomputed every tick from the player, before onPointer
                // and paintHud read them.
                buttonEnabled[0] = getChargeLevel(0) == 2;
                buttonEnabled[1] = getChargeLevel(1) == 2;
                buttonEnabled[2] = getChargeLevel(2) == 2;
                buttonEnabled[9] = (player.getFlags() & 1) != 0 && player.canUseSpecial();
                buttonEnabled[8] = isPlaying() && !player.isBusy();
                buttonEnabled[10] = true;
                buttonEnabled[11] = true;
                boolean dpad = player.getMode() == 1;
                buttonEnabled[3] = dpad;
                buttonEnabled[5] = dpad;
                buttonEnabled[4] = dpad;
                buttonEnabled[6] = dpad;
                buttonEnabled[7] = true;
                // During play, combo keys are checked in a fixed priority. The three main keys
                // clear all combo keys, while the two boost-only keys are consumed one at a time.
                if (state == 9) {
                    Player current = player;
                    int comboBits = 0;
                    if (current.canCombo()) {
                        if (consumeKey(1040)) {
                            comboBits = 1024;
                            consumeComboKeys();
                        } else if (consumeKey(129)) {
                            comboBits = 64;
                            consumeComboKeys();
                        } else if (consumeKey(8196)) {
                            comboBits = 128;
                            consumeComboKeys();
                        } else if (current.isBoosting()) {
                            if (consumeKey(520)) {
                                comboBits = 256;
                            } else if (consumeKey(2050)) {
                                comboBits = 512;
                            }
                        }
                    }
                    current.setCombo(comboBits);
                }
                // Speed in 1024ths of a step per tick. Example: speed 1536 runs 1 step with 512
                // left, then 2 steps with 0 left, so the average is 1.5 steps per tick.
                stepDelta = player.getSpeed();
                stepAccumulator += stepDelta;
                if (stepAccumulator >= 1024) {
                    pendingSteps = stepAccumulator >> 10;
                    stepAccumulator &= 0x3ff;
                    stepDelta = MathUtil.clamp(stepDelta, 1433, 1433);
                }
                updateWorld(1024);
                // Each step applies held keys, updates both players against the world, then
                // handles level end, events and achievements.
                while (--pendingSteps >= 0) {
                    tickCount++;
                    Player current = player;
                    if (state == 9) {
                        if (!checkFinished(current)) {
                            if (isFireDown()) {
                                current.pressKey(2);
                            }
                            if (isUpDown()) {
                                current.pressKey(4);
                            }
                            if (isSlowDown()) {
                                current.pressKey(16);
                            }
                            if (isKillDown()) {
                                current.pressKey(32);
                            }
                        }
                        Player other;
                        if ((other = ghost) != null) {
                            checkFinished(other);
                        }
                    } else if (state == 10) {
                        checkFinished(current);
                    } else if (demoPage >= 0) {
                        Player demo = player;
                        if (demo.isDemoOver()) {
                            startDemo();
                        } else if (demo.isDone()) {
                            startDemo();
                        } else if (demo.advanceTo(spawnEnd) < 0) {
                            startDemo();
                        }
                    }
                    int count = players.length;
                    for (int i = 0; i < count; i++) {
                        Player each;
                        if ((each = players[i]) != null) {
                            each.update(world);
                        }
                    }
                    Player active = player;
                    // First tick after the runner reaches state 3 during play: rank once and store
                    // the replay as the last run, and as the best run if it set a record.
                    if (!levelEnded && active.getState() == 3 && isPlaying()) {
                        if (!levelEnded) {
                            Player finished = player;
                            if (finished.getState() != 3) {
                                finished.endLevel();
                            }
                            if (!scored) {
                                updateRank(-1, finished);
                            }
                            if (finished.hasReplay()) {
                                finished.setReplayDirty(false);
                                byte[] replay = finished.getReplay();
                                lastReplays[currentPage] = replay;
                                if (newRecord) {
                                    bestReplays[currentPage] = replay;
                                }
                            }
                        }
                        levelEnded = true;
                    }
                    // Event 16 starts the HUD shake at 255 and is counted globally and per page;
                    // event 8 records combo, hit and level totals.
                    if (state == 9) {
                        if (active.hasEvent(16)) {
                            shakeAmount = 255;
                            addStat(6, 1);
                            incrementPageStat(5, 1);
                        }
                        if (active.hasEvent(8)) {
                            addStat(21, active.getMaxCombo(true));
                            addStat(19, active.getHits(true));
                            addStat(20, active.getLevel());
                        }
                        if (active.getState() == 2) {
                            addStat(22, active.getScoreGain());
                        }
                        if (active.needsCleanup()) {
                            active.cleanup();
                        }
                        int checkpoint;
                        // Checkpoint indices are bucketed into stats 25 (below 4), 26 (below 8)
                        // and 27 (the rest).
                        if ((checkpoint = active.getCheckpoint()) >= 0) {
                            addStat(5, 1);
                            if (checkpoint < 4) {
                                addStat(25, 1);
                            } else if (checkpoint < 8) {
                                addStat(26, 1);
                            } else {
                                addStat(27, 1);
                            }
                        }
                    }
                    // Play tests one achievement per step in rotation, replays only achievement
                    // 19; either way, player state 3 or 4 ends the run through state 12.
                    switch (state) {
                        case 9:
                        case 10:
                            if (state == 9) {
                                checkAchievement();
                            }
                            if (state == 10) {
                                achievementIndex = 19;
                                checkAchievement();
                            }
                            if (active.getState() != 3 && active.getState() != 4) {
                                continue;
                            }
                            setState(12);
                            continue;
                        default:
                            continue;
                    }
                }
                updateWorld(stepAccumulator);
            }
        }
        if (isDebugFlag(0)) {
            fpsText.setLength(0);
            fpsText.append(drawTime);
            fpsText.append('(');
            fpsText.append(updateTime);
            fpsText.append(')');
            Texts.set(322, fpsText.toString());
        }
        if (isDebugFlag(5)) {
            Texts.set(-1, String.valueOf(Runtime.getRuntime().freeMemory()));
        }
        super.updateTick();
    }

    /**
     * Pauses whatever is active. The resume prompt, on screen or as an overlay, uses action 35;
     * play and replay use action 36. Other forms in state 8 open the options form unless it is
     * already current.
     */
    public final synchronized void onPause() {
        handled: {
            if (state == 8) {
                if (currentFormId == 5) {
                    onAction(35);
                    break handled;
                }
                if (overlayFormId == 5) {
                    onAction(35);
                    break handled;
                }
            }
            if (state != 9 && state != 10) {
                if (state == 8 && currentFormId != 16) {
                    stopInput();
                    onAction(33);
                }
            } else {
                stopInput();
                onAction(36);
            }
        }
        if (state == 9 || state == 11) {
            pausedInGame = true;
        }
    }

    /**
     * Tests one achievement row per call. Columns: 0 notice text, 4 condition, 5 seconds since
     * startTime when reached (0 means not reached). A newly met row shows its notice for 90 calls.
     */
    private void checkAchievement() {
        if (noticeTimer <= 0) {
            int[] table = Resources.getTable(192);
            int off = achievementIndex * 7;
            if (table[off + 5] == 0 && checkCondition(table[off + 4])) {
                noticeTimer = 90;
                long delta = System.currentTimeMillis() - startTime;
                int seconds = (int) (delta / 1000L);
                Resources.setCell(192, achievementIndex, 5, seconds);
                int textId = Resources.getCell(192, achievementIndex, 0);
                Widget notice;
                if ((notice = super.form.find(74)) != null) {
                    notice.setLabel(textId);
                    notice.setLayout(4);
                }
            }
            achievementIndex++;
            if (achievementIndex >= 24) {
                achievementIndex = 0;
            }
            return;
        }
        noticeTimer--;
    }

    /**
     * Resources are released before saving; saving reads the page stats and resource tables.
     */
    public void onDestroy() {
        releaseResources();
        saveProgress();
        savePageData();
        super.onDestroy();
    }

    /**
     * Demo covers the pages of the chosen group that have a built-in replay (column 11 at 0 or
     * more); with no such page or no group, all 50 pages are used.
     */
    private void startDemo() {
        watchingRun = false;
        watchingDemo = false;
        int first = Integer.MAX_VALUE;
        int last = Integer.MIN_VALUE;
        if (lastGroup >= 0) {
            for (int page = 0; page < 50; page++) {
                int group = Resources.getCell(189, page, 2);
                int replay;
                if ((replay = Resources.getCell(189, page, 11)) >= 0 && group == lastGroup) {
                    if (page < first) {
                        first = page;
                    }
                    if (page > last) {
                        last = page;
                    }
                }
            }
        }
        if (first <= last) {
            playDemo(first, last);
            return;
        }
        playDemo(0, 49);
    }

    // 在区间内随机选一个带演示数据的关卡, 到末尾后从头再找一遍
    private int findDemoPage(int from, int to) {
        int found = -1;
        // Example: range 3 to 7 with random start 6 checks 6 and 7, wraps once, checks 3 to 7, and
        // returns -1 if none has a replay.
        int page = MathUtil.random(from, to + 1);
        int wrapped = 0;
        while (found < 0) {
            if (loadBuiltInReplay(page) != null) {
                found = page;
                continue;
            }
            if (++page <= to) {
                continue;
            }
            if (wrapped != 0) {
                break;
            }
            page = from;
            wrapped++;
        }
        return found;
    }

    /**
     * Falls back to the full page range when the requested range has no demo.
     */
    private void playDemo(int from, int to) {
        demoPage = findDemoPage(from, to);
        if (demoPage < 0) {
            demoPage = findDemoPage(0, 49);
        }
        setupPage(demoPage, 3, -1, -1);
        applyPageMode(demoPage);
    }

    /**
     * Answers the data-driven conditions used by forms and achievements; the type and argument are
     * packed the same way as actions.
     */
    public final boolean checkCondition(int condition) {
        int arg = Action.getValue(condition);
        switch (Action.getType(condition)) {
            case 9:
                return watchingRun;
            case 10:
                return watchingDemo;
            case 13:
                return lastReplays[currentPage] != null;
            case 14:
                return bestReplays[currentPage] != null;
            case 15:
                return loadBuiltInReplay(currentPage) != null;
            case 8:
                return state > 3;
            case 11:
                if (overlayFormId == 3 && overlayFormId == arg) {
                    return state != 11;
                }
                return overlayFormId == arg;
            case 12:
                return noticeTimer > 0;
            case 16: {
                int row = Action.getRow(condition);
                int threshold = Action.getThreshold(condition);
                return Resources.getCell(171, row, 4) >= threshold;
            }
            case 17:
                return hasRecord;
            case 18:
                return hasAvailablePage(arg);
            case 19:
                return isPageAvailable(arg);
            case 20: {
                int count = 0;
                for (int i = 0; i < 4; i++) {
                    if (isRunnerUnlocked(i)) {
                        count++;
                    }
                }
                return !trainingPage && count > 1;
            }
            case 21:
                return isRunnerUnlocked(arg);
            case 22:
                return nextAvailablePage(currentPage) >= 0;
            case 23:
                return rank != 0;
            case 24:
                return rank == 0;
            case 25:
                return unlockRows != null;
            case 26:
                return hasNextUnlock;
            case 27:
                return rank == arg;
            case 28:
                return getPageStars(arg) > 0;
            case 29:
                return newRecord;
            case 30:
                return Platform.url != null && !Platform.url.equals("none");
            default:
                return super.checkCondition(condition);
        }
    }

    public final byte[] getBestReplay(int page) {
        return bestReplays[page];
    }

    public final byte[] getLastReplay(int page) {
        return lastReplays[page];
    }

    /**
     * Column 11 of the page table names the resource with the built-in replay; -1 means the page
     * has none.
     */
    public static byte[] loadBuiltInReplay(int page) {
        int resource;
        if ((resource = Resources.getCell(189, page, 11)) >= 0) {
            return Resources.loadBytes(resource);
        }
        return null;
    }

    private int getPageStars(int page) {
        return pageStats[1 + page * 7];
    }

    /**
     * Only the page directly after the given one is considered; the result is -1 past page 49 or
     * when that page is locked.
     */
    private int nextAvailablePage(int page) {
        if (++page < 50 && isPageAvailable(page)) {
            return page;
        }
        return -1;
    }

    /**
     * Column 14 points to an unlock row; the page is open once starCount reaches that row's
     * threshold, or always with debug flag 1.
     */
    private boolean isPageAvailable(int page) {
        int requiredEntry;
        if ((requiredEntry = Resources.getCell(189, page, 14)) < 0) {
            return true;
        }
        int required = Resources.getCell(190, requiredEntry, 3);
        boolean reached = starCount >= required;
        boolean debug = isDebugFlag(1);
        if (!reached && !debug) {
            return false;
        }
        return true;
    }

    /**
     * Column 1 of table 171 chooses the update rule: 3 keeps the maximum, 4 overwrites, any other
     * value adds. The sum is formed in a long so it can be capped at Integer.MAX_VALUE.
     */
    private static void addStat(int row, int amount) {
        int mode = Resources.getCell(171, row, 1);
        long oldValue = Resources.getCell(171, row, 4);
        switch (mode) {
            case 3:
                if (amount > oldValue) {
                    oldValue = amount;
                }
                break;
            case 4:
                oldValue = amount;
                break;
            default:
                oldValue += amount;
                break;
        }
        // Example: 2147483600 + 100 overflows an int but here is capped to 2147483647.
        if (oldValue > Integer.MAX_VALUE) {
            oldValue = Integer.MAX_VALUE;
        }
        Resources.setCell(171, row, 4, (int) oldValue);
    }

    /**
     * Modes: 0 play, 1 and 2 watch a stored run, 3 watch the built-in demo. Only a live run
     * changes currentPage, the page type and the per-page run count.
     */
    private void setupRun(int mode, int page) {
        demoPage = -1;
        watchingRun = mode == 2 || mode == 1;
        watchingDemo = mode == 3;
        if (isPlaying()) {
            this.currentPage = page;
            levelType = Resources.getCell(189, page, 0);
            Texts.setRef(155, pageTitleId(this.currentPage));
            incrementPageStat(2, 1);
        }
        if (!isPlaying()) {
            setupPage(page, mode, -1, -1);
        } else {
            int firstOption = options[0];
            int secondOption = options[1];
            // Pages of group 0 are always played with runner option 0.
            if (Resources.getCell(189, page, 2) == 0) {
                firstOption = 0;
            }
            setupPage(page, mode, firstOption, secondOption);
            player.setPage(this.currentPage);
        }
        applyPageMode(page);
    }

    /**
     * Page types 4 and 5 set player variants 2 and 4 (the rest -1), and page 6 adds flag 2048, on
     * both the runner and the ghost.
     */
    private void applyPageMode(int page) {
        int type = Resources.getCell(189, page, 0);
        int variant = -1;
        if (type == 4) {
            variant = 2;
        } else if (type == 5) {
            variant = 4;
        }
        player.setVariant(variant);
        if (this.ghost != null) {
            this.ghost.setVariant(variant);
        }
        if (page == 6) {
            player.addFlag(2048);
            if (this.ghost != null) {
                this.ghost.addFlag(2048);
            }
        }
    }

    /**
     * Clears per-run flags. For live runs it also sets training spells and texts, and for every
     * run the spawn range that checkFinished uses as the finish point.
     */
    public void setupPage(int page, int mode, int firstOption, int secondOption) {
        noticeTimer = 0;
        trainingSpells = 0;
        scored = false;
        levelEnded = false;
        watchingDemo = mode == 3;
        if (isPlaying()) {
            newRecord = false;
            Texts.set(157, "");
            int openGroups = 0;
            for (int group = 0; group < 6; group++) {
                if (hasAvailablePage(group)) {
                    openGroups |= 1 << group;
                }
            }
            trainingPage = Resources.getCell(189, page, 2) == 0;
            // Training pages lend every spell from all three goal masks.
            if (trainingPage) {
                trainingSpells |= Resources.getCell(189, page, 10);
                trainingSpells |= Resources.getCell(189, page, 9);
                trainingSpells |= Resources.getCell(189, page, 8);
                Texts.setRef(141, Resources.getCell(189, page, 12));
                Texts.setRef(142, Resources.getCell(189, page, 13));
            }
        }
        // Spawn range comes from the level's spawn table (table 177 column 7); without a spawn
        // reference both ends are -1.
        int levelRef = Resources.getCell(189, page, 1);
        int spawnRef = Resources.getCell(189, page, 7);
        int spawnTable = Resources.getCell(177, levelRef, 7);
        if (spawnRef >= 0) {
            spawnStart = Resources.getCell(spawnTable, spawnRef, 0);
            spawnEnd = Resources.getCell(spawnTable, spawnRef, 1);
            return;
        }
        spawnStart = -1;
        spawnEnd = -1;
    }

    /**
     * True if any page of the group passes condition 19 (isPageAvailable).
     */
    private boolean hasAvailablePage(int group) {
        for (int i = 0; i < 50; i++) {
            if (group == Resources.getCell(189, i, 2)) {
                if (checkCondition(Action.make(19, i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds one to slot `type` of the current page's seven-int block.
     */
    private void incrementPageStat(int type, int value) {
        int index = currentPage * 7 + type;
        pageStats[index]++;
    }

    /**
     * Prepares the texts for a page's detail view: title, threshold texts, record and the next
     * unlock (kinds 2 to 4, the later column winning as in addStars).
     */
    private void openPage(int page) {
        this.pageIndex = page;
        pageType = Resources.getCell(189, page, 0);
        trainingPage = Resources.getCell(189, page, 2) == 0;
        if (trainingPage) {
            Texts.setRef(333, Resources.getCell(189, page, 15));
        }
        introTextId = Resources.getCell(189, page, 12);
        Texts.set(28, Texts.get(pageTitleId(page)));
        int low = Resources.getCell(189, page, 6);
        int mid = Resources.getCell(189, page, 5);
        int high = Resources.getCell(189, page, 4);
        setScoreText(90, pageType, low);
        setScoreText(91, pageType, mid);
        setScoreText(92, pageType, high);
        int best = getBestScore(page);
        hasRecord = best > 0;
        if (hasRecord) {
            Texts.setParam(9, formatScore(pageType, best));
        }
        starsToNext = 0;
        hasNextUnlock = false;
        int next;
        if (!trainingPage && (next = findNextUnlock()) >= 0) {
            starsToNext = starsRequired(next) - starCount;
            int kind = -1;
            String name = "";
            hasNextUnlock = true;
            int unlockPage;
            if ((unlockPage = Resources.getCell(190, next, 0)) > 0) {
                int group = Resources.getCell(189, unlockPage, 2);
                int number = Resources.getCell(189, unlockPage, 3);
                if (unlockPage == 21) {
                    number = 6;
                }
                kind = 2;
                name = Texts.get(Resources.getCell(107, group, 0)) + "-" + number;
            }
            int option;
            if ((option = Resources.getCell(190, next, 1)) > 0) {
                int optionName = Resources.getCell(186, option, 0);
                kind = 3;
                name = Texts.get(optionName);
            }
            int spell;
            if ((spell = Resources.getCell(190, next, 2)) > 0) {
                int spellName = Resources.getCell(170, spell, 0);
                kind = 4;
                name = Texts.get(spellName);
            }
            Texts.setParam(kind, name);
            Texts.setRef(29, kind);
        }
    }

    /**
     * Tier 0 reads column 10 (low goal) and tier 2 reads column 8 (high goal); the mask limits the
     * icons, with -1 keeping all.
     */
    private Widget createSpellRow(int tier, int mask) {
        int spells = Resources.getCell(189, currentPage, 10 - tier) & mask;
        Widget row = new Widget();
        row.load(149, 50);
        for (int i = 0; i < 12; i++) {
            if ((spells >> i & 1) != 0) {
                Widget icon = new Widget();
                icon.load(149, 55);
                icon.setImage(Resources.frameId(13, i));
                row.add(icon);
            }
        }
        return row;
    }

    /**
     * Title text depends only on the page type; unknown types give -1.
     */
    private static int pageTitleId(int page) {
        switch (Resources.getCell(189, page, 0)) {
            case 0:
                return 39;
            case 1:
                return 38;
            case 2:
                return 40;
            case 3:
                return 41;
            case 4:
                return 42;
            case 5:
                return 43;
            default:
                return -1;
        }
    }

    /**
     * A run finishes when the player is not done and advanceTo(spawnEnd) returns a negative value.
     * The player stops and leaves the world, and only the live runner is ranked, once.
     */
    private boolean checkFinished(Player target) {
        if (!target.isDone() && target.advanceTo(spawnEnd) < 0) {
            target.stop();
            if (isPlaying() && !scored && target == player) {
                updateRank(-1, target);
                scored = true;
            }
            target.leave(world);
            return true;
        }
        return false;
    }

    private int getBestScore(int page) {
        return pageStats[page * 7 + 3];
    }

    /**
     * Time values are multiplied by 60 (61440>>10) before formatting. Example: 125 becomes 7500.
     */
    private String formatScore(int type, int value) {
        if (isTimeMode(type)) {
            return Texts.formatTime(value * 61440 >> 10);
        }
        return String.valueOf(value);
    }

    /**
     * A zero threshold shows as empty; time thresholds get their last character replaced by '0'.
     */
    private void setScoreText(int textId, int type, int value) {
        if (value == 0) {
            Texts.set(textId, "");
            return;
        }
        String str = formatScore(type, value);
        if (isTimeMode(type)) {
            str = str.substring(0, str.length() - 1) + "0";
        }
        Texts.set(textId, str);
    }

    /**
     * Bit n of unlockedRunners unlocks runner n; debug flag 1 unlocks all.
     */
    private boolean isRunnerUnlocked(int option) {
        if ((unlockedRunners & 1 << option) == 0 && !isDebugFlag(1)) {
            return false;
        }
        return true;
    }

    /**
     * Loading order matters: records first, then sound, keys, the random seed, resource 145 and
     * glyph bytes; layoutButtons needs resource 145.
     */
    public void start() {
        loadProgress();
        loadPageData();
        soundPlayer.prepare(201);
        resetKeys();
        MathUtil.setSeed((int) System.currentTimeMillis());
        Resources.ensureLoaded(145);
        glyphData = Resources.loadBytes(9);
        layoutButtons();
    }

    /**
     * A full reset selects runner 0, option 1 = 0, and turns options 2 and 4 on.
     */
    protected final void onReset(boolean selected) {
        super.onReset(selected);
        if (selected) {
            setOption(0, 0);
            setOption(1, 0);
            setOption(2, 1);
            setOption(4, 1);
        }
    }

    /**
     * Store 2 format: ushort, 350 ints of pageStats, ushort record count, then for each record an
     * int marker, a page byte, an int length and the replay bytes. A read error stops with
     * whatever was read so far.
     */
    private void loadPageData() {
        pageStats = new int[350];
        bestReplays = new byte[50][];
        DataInputStream stream;
        if ((stream = Resources.openStore(2)) != null) {
            try {
                stream.readUnsignedShort();
                Resources.readInts(stream, pageStats);
                byte[][] records = bestReplays;
                int count = stream.readUnsignedShort();
                if (records == null) {
                    records = new byte[50][];
                }
                for (int i = 0; i < count; i++) {
                    stream.readInt();
                    int page = stream.readUnsignedByte();
                    byte[] data = new byte[stream.readInt()];
                    Resources.readFully(stream, data);
                    records[page] = data;
                }
            } catch (Exception e) {
                return;
            } finally {
                Resources.closeInput(stream);
            }
        }
    }

    /**
     * Defaults: runner 0 and spells 0, 1, 4 and 8 unlocked, no stars. Store 1 holds spell bits,
     * runner bits, stars, 28 stat ints and 24 achievement bytes; a count that differs is skipped
     * rather than read.
     */
    private void loadProgress() {
        unlockedRunners = 1;
        unlockedSpells = 0;
        unlockedSpells |= 1;
        unlockedSpells |= 2;
        unlockedSpells |= 0x10;
        unlockedSpells |= 0x100;
        starCount = 0;
        DataInputStream stream;
        if ((stream = Resources.openStore(1)) != null) {
            try {
                unlockedSpells |= stream.readInt();
                unlockedRunners |= stream.readInt();
                starCount |= stream.readInt();
                int statCount;
                // Stats are only restored when exactly 28 are stored; otherwise they are skipped
                // and the table keeps its current values.
                if ((statCount = stream.readUnsignedShort()) != 28) {
                    Resources.skip(stream, statCount << 2);
                } else {
                    for (int i = 0; i < statCount; i++) {
                        Resources.setCell(171, i, 4, stream.readInt());
                    }
                }
                int reachedCount;
                if ((reachedCount = stream.readUnsignedShort()) != 24) {
                    Resources.skip(stream, reachedCount);
                } else {
                    for (int i = 0; i < reachedCount; i++) {
                        Resources.setCell(192, i, 5, stream.readByte());
                    }
                }
            } catch (Exception e) {
                return;
            } finally {
                Resources.closeInput(stream);
            }
        } else {
            for (int i = 0; i < 28; i++) {
                Resources.setCell(171, i, 4, 0);
            }
            for (int i = 0; i < 24; i++) {
                Resources.setCell(192, i, 5, 0);
            }
        }
    }

    /**
     * Returns to the menu state and screen 6, refreshing the HUD scale in table 149.
     */
    public void restartLevel() {
        setState(8);
        showScreen(6, 1);
        updateHudScale();
    }

    /**
     * Sets a table 149 value to viewWidth*20/480, so a 480 px view gives 20 and a 240 px view
     * gives 10.
     */
    private void updateHudScale() {
        if (Resources.isLoaded(149)) {
            Resources.setCell(149, 26, 18, viewWidth * 20 / 480);
        }
    }

    /**
     * Writes store 1 in the layout loadProgress reads; skipped until pageStats exists, so nothing
     * is saved before start() has loaded data.
     */
    private void saveProgress() {
        if (Resources.canSave() && pageStats != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(140);
            DataOutputStream s = new DataOutputStream(bytes);
            try {
                s.writeInt(unlockedSpells);
                s.writeInt(unlockedRunners);
                s.writeInt(starCount);
                s.writeShort(28);
                for (int i = 0; i < 28; i++) {
                    s.writeInt(Resources.getCell(171, i, 4));
                }
                s.writeShort(24);
                for (int i = 0; i < 24; i++) {
                    s.writeByte(Resources.getCell(192, i, 5));
                }
            } catch (Exception e) {
            } finally {
                Resources.closeOutput(s);
            }
            writeRecord(1, bytes.toByteArray());
        }
    }

    /**
     * Writes store 2 in the layout loadPageData reads; len only sizes the buffer in advance.
     */
    private void savePageData() {
        if (Resources.canSave() && pageStats != null) {
            int len = 1 + (pageStats.length << 2);
            len++;
            for (int i = 0; i < 50; i++) {
                if (bestReplays[i] != null) {
                    // 标记 4B, 页号 1B, 长度 4B, 数据
                    len += bestReplays[i].length + 5 + 4;
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(len);
            DataOutputStream s = new DataOutputStream(bytes);
            try {
                s.writeShort(50);
                int length = pageStats.length;
                for (int i = 0; i < length; i++) {
                    s.writeInt(pageStats[i]);
                }
                int count = 0;
                for (int i = 0; i < 50; i++) {
                    if (bestReplays[i] != null) {
                        count++;
                    }
                }
                s.writeShort(count);
                for (int i = 0; i < 50; i++) {
                    if (bestReplays[i] != null) {
                        s.writeInt(1313822035);
                        s.writeByte(i);
                        s.writeInt(bestReplays[i].length);
                        s.write(bestReplays[i]);
                    }
                }
            } catch (Exception e) {
            } finally {
                Resources.closeOutput(s);
            }
            writeRecord(2, bytes.toByteArray());
        }
    }

    /**
     * Any replay or demo mode makes this false; stars, stats and records only change while it is
     * true.
     */
    public final boolean isPlaying() {
        return !watchingRun && !watchingDemo && demoPage < 0;
    }

    // 字形由 3x3 网格点之间的线段组成, 坐标为 10 位定点
    private void drawGlyphRun(Painter graphics, char[] buffer, int len, int width, int height, int x, int y, int anchor) {
        for (int i = 0; i < 3; i++) {
            // Grid points sit at 0, half and full cell size. Example: width 6144 (6 px) gives x
            // offsets 0, 3 and 6 for columns 0 to 2; point index is row*3 + column.
            int p = i * width >> 11;
            glyphOffsetX[i] = p;
            glyphOffsetX[i + 3] = p;
            glyphOffsetX[i + 6] = p;
        }
        for (int i = 0; i < 3; i++) {
            int p = i * height >> 11;
            glyphOffsetY[i * 3] = p;
            glyphOffsetY[i * 3 + 1] = p;
            glyphOffsetY[i * 3 + 2] = p;
        }
        // Characters advance by 1.5 cells. Anchor bit 1 centres the run, bit 8 right-aligns it,
        // bit 2 centres it vertically and 0x20 puts it above y. Example: 3 chars of 6144 are 27648
        // wide with a 3072 trailing gap, so centring moves the start 12 px left.
        int advance = width * 1536 >> 10;
        int startX = x << 10;
        int startY = y << 10;
        if ((anchor & 1) != 0) {
            startX -= (len * width * 1536 >> 10) - (advance - width) >> 1;
        } else if ((anchor & 8) != 0) {
            startX -= (len * width * 1536 >> 10) - (advance - width);
        }
        if ((anchor & 2) != 0) {
            startY -= height >> 1;
        } else if ((anchor & 0x20) != 0) {
            startY -= height + 1;
        }
        for (int i = 0; i < len; i++) {
            drawGlyph(graphics, buffer[i], startX >> 10, startY >> 10);
            startX += advance;
        }
    }

    private void drawGlyph(Painter graphics, char ch, int x, int y) {
        int offStart = 0;
        int offEnd = 0;
        switch (ch) {
            case '+':
                offStart = 242;
                offEnd = 245;
                break;
            case ',':
            case '-':
                offStart = 246;
                offEnd = 247;
                break;
            case '.':
                offStart = 240;
                offEnd = 241;
                break;
            case '0':
                offStart = 102;
                offEnd = 109;
                break;
            case '1':
                offStart = 64;
                offEnd = 69;
                break;
            case '2':
                offStart = 190;
                offEnd = 199;
                break;
            case '3':
                offStart = 200;
                offEnd = 207;
                break;
            case '4':
                offStart = 208;
                offEnd = 213;
                break;
            case '5':
                offStart = 138;
                offEnd = 147;
                break;
            case '6':
                offStart = 214;
                offEnd = 223;
                break;
            case '7':
                offStart = 224;
                offEnd = 227;
                break;
            case '8':
                offStart = 8;
                offEnd = 17;
                break;
            case '9':
                offStart = 228;
                offEnd = 235;
                break;
            case ':':
                offStart = 236;
                offEnd = 239;
                break;
            case 'A':
            case 'a':
                offStart = 0;
                offEnd = 7;
                break;
            case 'B':
            case 'b':
                offStart = 8;
                offEnd = 17;
                break;
            case 'C':
            case 'c':
                offStart = 18;
                offEnd = 23;
                break;
            case 'D':
            case 'd':
                offStart = 24;
                offEnd = 33;
                break;
            case 'E':
            case 'e':
                offStart = 34;
                offEnd = 41;
                break;
            case 'F':
            case 'f':
                offStart = 42;
                offEnd = 47;
                break;
            case 'G':
            case 'g':
                offStart = 48;
                offEnd = 57;
                break;
            case 'H':
            case 'h':
                offStart = 58;
                offEnd = 63;
                break;
            case 'I':
            case 'i':
                offStart = 64;
                offEnd = 69;
                break;
            case 'J':
            case 'j':
                offStart = 70;
                offEnd = 75;
                break;
            case 'K':
            case 'k':
                offStart = 76;
                offEnd = 83;
                break;
            case 'L':
            case 'l':
                offStart = 84;
                offEnd = 87;
                break;
            case 'M':
            case 'm':
                offStart = 88;
                offEnd = 95;
                break;
            case 'N':
            case 'n':
                offStart = 96;
                offEnd = 101;
                break;
            case 'O':
            case 'o':
                offStart = 102;
                offEnd = 109;
                break;
            case 'P':
            case 'p':
                offStart = 110;
                offEnd = 117;
                break;
            case 'Q':
            case 'q':
                offStart = 118;
                offEnd = 127;
                break;
            case 'R':
            case 'r':
                offStart = 128;
                offEnd = 137;
                break;
            case 'S':
            case 's':
                offStart = 138;
                offEnd = 147;
                break;
            case 'T':
            case 't':
                offStart = 148;
                offEnd = 151;
                break;
            case 'U':
            case 'u':
                offStart = 152;
                offEnd = 157;
                break;
            case 'V':
            case 'v':
                offStart = 158;
                offEnd = 165;
                break;
            case 'W':
            case 'w':
                offStart = 166;
                offEnd = 173;
                break;
            case 'X':
            case 'x':
                offStart = 174;
                offEnd = 177;
                break;
            case 'Y':
            case 'y':
                offStart = 178;
                offEnd = 183;
                break;
            case 'Z':
            case 'z':
                offStart = 184;
                offEnd = 189;
                break;
            default:
                break;
        }
        // Each pair of bytes is one line between two grid points.
        while (offStart < offEnd) {
            byte from = glyphData[offStart++];
            byte to = glyphData[offStart++];
            graphics.drawLine(glyphOffsetX[from] + x, glyphOffsetY[from] + y, glyphOffsetX[to] + x, glyphOffsetY[to] + y);
        }
    }

    /**
     * Draws the score or time, combo lines, charge bars, bonus and spell icons, and the touch
     * buttons. The top part only runs during play; the music button is always drawn.
     */
    public final void paintHud(Painter graphics) {
        if (isPlaying()) {
            graphics.save();
            if (state == 9) {
                Player current;
                if ((current = this.player).getState() == 2) {
                    if (shakeAmount > 0) {
                        // Shake amplitude is 5*shake/256: 255 gives 4 px, and at 8 less per frame
                        // the shake lasts about 32 frames.
                        int amplitude = 5 * shakeAmount >> 8;
                        graphics.translate(MathUtil.random(-amplitude, amplitude), MathUtil.random(-amplitude, amplitude));
                        shakeAmount -= 8;
                    }
                } else {
                    shakeAmount = 0;
                }
                Player shown = player;
                if (isTimeMode(levelType)) {
                    char[] digits = Texts.formatTime(shown.getTime() * 61440 >> 10).toCharArray();
                    int len = digits.length;
                    graphics.setColor(-1);
                    drawGlyphRun(graphics, digits, len, cellSize, cellSize, viewCenterX, 5, 17);
                } else {
                    int score;
                    // On a score change the buffers swap, so the previous digits become the old
                    // row of the roll and the roll restarts at 0.
                    if ((score = shown.getScore()) != shownScore) {
                        shownScore = score;
                        scrollProgress = 0;
                        char[] tmp = oldDigits;
                        oldDigits = newDigits;
                        oldDigitCount = newDigitCount;
                        newDigits = tmp;
                        newDigitCount = toDigits(score, newDigits);
                        // toDigits writes right-aligned, so the digits are moved to the start of
                        // the buffer.
                        System.arraycopy(newDigits, 9 - newDigitCount, newDigits, 0, newDigitCount);
                        // When the digit count grows, the old digits are shifted right and the new
                        // leading places become blanks, so the columns line up; when it shrinks,
                        // the leading places are blanked instead.
                        if (oldDigitCount != newDigitCount) {
                            int grown;
                            if ((grown = newDigitCount - oldDigitCount) > 0) {
                                System.arraycopy(oldDigits, 0, oldDigits, grown, oldDigitCount);
                                for (int i = 0; i < grown; i++) {
                                    oldDigits[i] = '\u00ff';
                                }
                            } else {
                                for (int i = 0; i < newDigitCount; i++) {
                                    oldDigits[i] = '\u00ff';
                                }
                            }
                        }
                    }
                    graphics.setColor(-1);
                    if (scrollProgress >= 1024) {
                        drawGlyphRun(graphics, newDigits, newDigitCount, cellSize, cellSize, viewCenterX, 5, 17);
                    } else {
                        // 只为设置字形网格, 不绘制字符
                        drawGlyphRun(graphics, newDigits, 0, cellSize, cellSize, 0, 0, 0);
                        // The roll is clipped to the digit row; each digit draws its old glyph
                        // and, one row pitch below, its new glyph.
                        int left = (viewCenterX << 10) - ((newDigitCount * cellSize * 1536 >> 10) - (cellSize >> 1) >> 1);
                        int advance = cellSize * 1536 >> 10;
                        int rowHeight = advance >> 10;
                        graphics.pushClip();
                        graphics.setClip(left >> 10, 5, newDigitCount * advance >> 10, cellSize >> 10);
                        int stagger = 1024 / newDigitCount;
                        for (int i = 0; i < newDigitCount; i++) {
                            int digitX = left + i * advance >> 10;
                            // Offset starts at a full row and falls to 0, moving both glyphs up by
                            // one row. Later digits subtract more stagger, so the right-hand
                            // digits finish first.
                            int digitY = MathUtil.clamp(rowHeight * (1024 - scrollProgress - i * stagger) / 341, 0, rowHeight) + (5 - rowHeight);
                            drawGlyph(graphics, oldDigits[i], digitX, digitY);
                            drawGlyph(graphics, newDigits[i], digitX, digitY + rowHeight);
                        }
                        graphics.popClip();
                        // At 128 per frame the roll takes 8 frames to reach 1024.
                        scrollProgress += 128;
                    }
                    graphics.setColor(-1);
                    int combo;
                    if ((combo = shown.getCombo()) > 0) {
                        if (combo != shownCombo) {
                            shownCombo = combo;
                            comboDigitCount = toDigits(combo, comboDigits);
                            System.arraycopy(comboDigits, 9 - comboDigitCount, comboDigits, 0, comboDigitCount);
                        }
                        int comboY = 5 + ((cellSize >> 10) + 4);
                        graphics.setColor(-16724746);
                        drawGlyphRun(graphics, comboDigits, comboDigitCount, cellSizeAlt, cellSizeAlt, viewCenterX, comboY, 17);
                        int lineY = comboY + ((cellSizeAlt >> 10) + 4);
                        int lineCount = shown.getComboLineCount();
                        int first = shown.getComboStart();
                        char[][] lines = shown.getComboLines();
                        int[] levels = shown.getComboLevels();
                        for (int i = 0; i < lineCount; i++) {
                            int index = (first + i) % 3;
                            char[] line = lines[index];
                            int level;
                            int size;
                            // Combo lines are a ring of three. Level -1 is normal size, level 0 is
                            // 1 px smaller, and level n is (3+2n)/3 times larger (level 1 is 5/3,
                            // level 3 is 3x). Colours use the level clamped to 0 to 3.
                            if ((level = levels[index]) == -1) {
                                size = cellSize;
                            } else if (level == 0) {
                                size = cellSize - 1024;
                            } else {
                                size = cellSize * (3 + level * 2) / 3;
                            }
                            graphics.setColor(comboColors[level < 0 ? 0 : level > 3 ? 3 : level]);
                            drawGlyphRun(graphics, line, line.length, size, size, viewCenterX, lineY, 17);
                        }
                        shown.tickCombo();
                    }
                }
                if (!scored) {
                    graphics.setColor(-1);
                    if ((current.getFlags() & 1) != 0) {
                        Rect view = this.viewRect;
                        graphics.pushClip();
                        graphics.setColor(-1);
                        int charge = player.getCharge();
                        int pending = player.getPendingCharge();
                        int buttonWidth = Resources.spriteWidth(2);
                        int leftEdge = view.left + (view.getWidth() * 200 >> 10);
                        int firstStart = leftEdge + buttonWidth + 1;
                        int leftX = view.getCenterX() - buttonWidth / 2 - 1;
                        int secondStart = leftX + buttonWidth + 1;
                        int barLength = leftX - leftEdge - buttonWidth - 2;
                        int firstEnd = firstStart + barLength;
                        int secondEnd = secondStart + barLength;
                        // Charge fills two bars of 1024 each, and pending charge extends past the
                        // filled part. Example: charge 1536 and pending 256 fill the first bar,
                        // half the second, and show 256 pending in the second.
                        int firstFull = MathUtil.clamp(charge, 0, 1024);
                        int secondFull = MathUtil.clamp(charge, 1024, 2048) - 1024;
                        int firstPending = MathUtil.clamp(charge + pending, firstFull, 1024) - firstFull;
                        int fullWidth = firstFull * barLength >> 10;
                        fillRun(graphics, 5, 2, firstStart, hudY, fullWidth);
                        int barX = firstStart + fullWidth;
                        if (firstPending > 0) {
                            int pendingWidth = firstPending * barLength >> 10;
                            fillRun(graphics, 5, 1, barX, hudY, pendingWidth);
                            barX += pendingWidth;
                        }
                        fillRun(graphics, 5, 0, barX, hudY, firstEnd - barX);
                        int secondPending = MathUtil.clamp(charge + pending, secondFull, 2048) - secondFull - 1024;
                        int secondWidth = secondFull * barLength >> 10;
                        fillRun(graphics, 5, 2, secondStart, hudY, secondWidth);
                        barX = secondStart + secondWidth;
                        if (secondPending > 0) {
                            int pendingWidth = secondPending * barLength >> 10;
                            fillRun(graphics, 5, 1, barX, hudY, pendingWidth);
                            barX += pendingWidth;
                        }
                        fillRun(graphics, 5, 0, barX, hudY, secondEnd - barX);
                        Rect button = buttons[0];
                        graphics.drawFrame(2, button.getCenterX(), button.getCenterY(), getChargeLevel(0), 3);
                        button = buttons[1];
                        graphics.drawFrame(3, button.getCenterX(), button.getCenterY(), getChargeLevel(1), 3);
                        button = buttons[2];
                        graphics.drawFrame(4, button.getCenterX(), button.getCenterY(), getChargeLevel(2), 3);
                        graphics.setClip(0, 0, getScreenWidth(), getScreenHeight());
                        graphics.popClip();
                        Player bonusOwner;
                        // Bonus icons are centred with 4 px gaps, read from a three-entry ring
                        // starting at bonusStart.
                        if ((bonusOwner = this.player).bonusCount > 0) {
                            int iconSize = Resources.spriteWidth(9);
                            int iconY = hudY - 5 - iconSize;
                            int total = bonusOwner.bonusCount * iconSize + (bonusOwner.bonusCount - 1 << 2);
                            int startX = viewCenterX - (total - iconSize >> 1);
                            for (int i = 0; i < bonusOwner.bonusCount; i++) {
                                graphics.drawSprite(9, startX + i * (iconSize + 4) - 1, iconY, bonusOwner.bonusFrames[(bonusOwner.bonusStart + i) % 3]);
                            }
                        }
                        // In mode 1 the four pad buttons show the spells of the current spell page
                        // (four per page).
                        if (this.player.getMode() == 1) {
                            graphics.pushClip();
                            drawSpellIcon(graphics, player.spellPage << 2, 3);
                            drawSpellIcon(graphics, (player.spellPage << 2) + 1, 4);
                            drawSpellIcon(graphics, (player.spellPage << 2) + 2, 5);
                            drawSpellIcon(graphics, (player.spellPage << 2) + 3, 6);
                            graphics.popClip();
                        }
                    }
                }
            }
            graphics.restore();
        }
        // Side arrows, play and special buttons are drawn only while a live run is unscored; the
        // special button also needs player flag 1.
        if (isPlaying() && !scored) {
            if (buttonEnabled[10]) {
                Rect left = buttons[10];
                graphics.drawFrame(10, left.getCenterX(), left.getCenterY(), 1, 3);
                Rect right = buttons[11];
                graphics.drawFrame(10, right.getCenterX() + 15, right.getCenterY(), 0, 3);
            }
            Rect play = buttons[8];
            int playFrame = buttonEnabled[8] ? 0 : 1;
            graphics.drawFrame(12, play.getCenterX(), play.getCenterY(), playFrame, 3);
            if ((this.player.getFlags() & 1) != 0) {
                Rect special = buttons[9];
                int specialFrame = buttonEnabled[9] ? 0 : 1;
                graphics.drawFrame(11, special.getCenterX(), special.getCenterY(), specialFrame, 3);
            }
        }
        Rect music = buttons[7];
        graphics.drawImage(113, music.getCenterX(), music.getCenterY(), 3);
    }

    /**
     * Splash states fill the screen. Framed forms get a grey box with a translucent band between
     * header and footer.
     */
    protected final void paintBackground(Painter graphics, Widget root, int layer) {
        if (state <= 7) {
            int previous = graphics.setColor(layer == 0 ? -1 : -9408411);
            graphics.fillRect(super.screenRect.left, super.screenRect.top, super.screenRect.getWidth(), super.screenRect.getHeight());
            graphics.setColor(previous);
        }
        if (isFramedForm(root)) {
            Rect bounds = root.getBounds();
            int x = bounds.left;
            int y = bounds.top;
            int width = bounds.getWidth();
            int height = bounds.getHeight();
            graphics.setColor(-4276546);
            graphics.fillRect(x, y, width, height);
            graphics.setColor(-1);
            Widget header = root.findRelative(6, 1);
            Widget footer = root.find(10);
            int top = y;
            int right = x + width;
            int bottom = y + height;
            if (header != null) {
                top = header.getBounds().bottom;
            }
            if (footer != null) {
                bottom = footer.getBounds().top;
            }
            graphics.setColor(-1620021147);
            graphics.fillRect(x, top, right - x, bottom - top);
        }
        graphics.setColor(-1);
    }

    /**
     * Forms 5, 7, 11, 13 and 15 get a frame and stop the simulation in updateTick.
     */
    private static boolean isFramedForm(Widget root) {
        if (root == null) {
            return false;
        }
        int id = root.getId();
        return id == 5 || id == 7 || id == 11 || id == 13 || id == 15;
    }

    /**
     * Fills a triangle given in 10-bit fixed point with horizontal lines, walking two edges from
     * the top vertex: top-middle and top-bottom, then middle-bottom for the lower half.
     */
    public final void fillTriangle(Painter graphics, Vertex v0, Vertex v1, Vertex v2) {
        Vertex[] sorted = this.vertices;
        sorted[0] = v0;
        sorted[1] = v1;
        sorted[2] = v2;
        int[] order = this.vertexOrder;
        // 按 y 排序: order[0] 最上, order[2] 最下
        if (v0.y < v1.y) {
            if (v0.y < v2.y) {
                order[0] = 0;
            } else {
                order[0] = 2;
            }
        } else if (v1.y < v2.y) {
            order[0] = 1;
        } else {
            order[0] = 2;
        }
        if (v0.y > v1.y) {
            if (v0.y > v2.y) {
                order[2] = 0;
            } else {
                order[2] = 2;
            }
        } else if (v1.y > v2.y) {
            order[2] = 1;
        } else {
            order[2] = 2;
        }
        // Indices 0 to 2 sum to 3, so the middle is what remains. If top and bottom got the same
        // index (all three y equal) the result is negative and nothing is drawn.
        order[1] = 3 - (order[0] + order[2]);
        if (order[1] < 0) {
            return;
        }
        Vertex top = sorted[order[0]];
        Vertex middle = sorted[order[1]];
        Vertex bottom = sorted[order[2]];
        int topX = top.x;
        int topY = top.y;
        int middleX = middle.x;
        int middleY = middle.y;
        int bottomX = bottom.x;
        int bottomY = bottom.y;
        // Rows are rounded up to whole pixels, so an edge starting at y 1.2 begins drawing on row
        // 2.
        int row0 = topY + 1023 >> 10;
        int row1 = middleY + 1023 >> 10;
        int row2 = bottomY + 1023 >> 10;
        if (row0 >= row1 && row0 >= row2) {
            return;
        }
        // Per-row x steps in fixed point. Example: top (0,0), middle (10,10) and bottom (0,20) in
        // pixels give dx1 = 1024 (1 px per row) and dx2 = 0.
        int dx1 = row1 != row0 ? (middleX - topX) / (row1 - row0) : 0;
        int dx2 = row2 != row0 ? (bottomX - topX) / (row2 - row0) : 0;
        if (dx1 == 0 && dx2 == 0 && row1 != row0) {
            return;
        }
        int cx0 = topX;
        int cx1 = topX;
        // A flat top skips the upper half and starts the edges at the middle and top x.
        if (row1 == row0) {
            cx0 = middleX;
            cx1 = topX;
        } else {
            for (int y = row0; y < row1; y++) {
                graphics.drawLine(cx0 >> 10, y, cx1 >> 10, y);
                cx0 += dx1;
                cx1 += dx2;
            }
        }
        // For the example above, dx3 = -1024, so rows 10 to 19 walk the middle edge back to x 0.
        if (row2 != row1) {
            int dx3 = (bottomX - middleX) / (row2 - row1);
            for (int y = row1; y < row2; y++) {
                graphics.drawLine(cx0 >> 10, y, cx1 >> 10, y);
                cx0 += dx3;
                cx1 += dx2;
            }
        }
    }

    /**
     * Vertices are in 10-bit fixed point; the outline is drawn in whole pixels.
     */
    public static void drawTriangleOutline(Painter graphics, Vertex v0, Vertex v1, Vertex v2) {
        int e1x = v0.x >> 10;
        int e1y = v0.y >> 10;
        int e2x = v1.x >> 10;
        int e2y = v1.y >> 10;
        int e3x = v2.x >> 10;
        int e3y = v2.y >> 10;
        graphics.drawLine(e1x, e1y, e2x, e2y);
        graphics.drawLine(e2x, e2y, e3x, e3y);
        graphics.drawLine(e3x, e3y, e1x, e1y);
    }

    /**
     * Sprite 6 means no charges left, 7 means charged, and sprite 8 is the locked icon drawn at
     * frame 0.
     */
    private void drawSpellIcon(Painter graphics, int spell, int buttonIndex) {
        int sprite;
        int frame;
        if (isSpellUnlocked(spell)) {
            sprite = player.spellCharges[spell] <= 0 ? 6 : 7;
            frame = spell;
        } else {
            sprite = 8;
            frame = 0;
        }
        Rect button = buttons[buttonIndex];
        graphics.drawSprite(sprite, button.left, button.top, frame);
    }

    /**
     * Level n needs n*1024 charge: 2 when charged, 1 when pending charge covers it, 0 otherwise or
     * while boosting. Level 0 always gives 2 when the player has charge.
     */
    private int getChargeLevel(int level) {
        if (player.hasCharge() && !player.isBoosting()) {
            int needed = level << 10;
            if (player.getCharge() >= needed) {
                return 2;
            }
            if (player.getPendingCharge() >= needed) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Tiles the bar sprite across the width inside a clip; nothing is drawn when clipRect reports
     * an empty area.
     */
    private static void fillRun(Painter graphics, int sprite, int frame, int x, int y, int width) {
        int tileWidth = Resources.spriteWidth(5);
        int tileHeight = Resources.spriteHeight(5);
        graphics.pushClip();
        if (graphics.clipRect(x, y, width, tileHeight)) {
            int end = x + width;
            for (; x < end; x += tileWidth) {
                graphics.drawSprite(5, x, y, frame);
            }
        }
        graphics.popClip();
    }

    /**
     * Page types 0 and 1 are timed and use lower-is-better ranking and time formatting.
     */
    public static boolean isTimeMode(int type) {
        switch (type) {
            case 0:
            case 1:
                return true;
            default:
                return false;
        }
    }

    // 数字右对齐写入 val[0..8], 返回位数
    private static int toDigits(int value, char[] val) {
        // Writes digits from index 8 downwards. Example: 305 fills indices 6 to 8 with '3','0','5'
        // and returns 3; 0 gives '0' with count 1.
        int count = 1;
        for (int k = 8; k >= 0; k--) {
            val[k] = (char) ('0' + value % 10);
            if ((value /= 10) <= 0) {
                break;
            }
            count++;
        }
        return count;
    }

    /**
     * Touch handling for the in-game buttons after MenuScreen has had the event. Type 1 is a press
     * and type 3 a release; debug flag 7 lets taps at the top or bottom edge move the debug panel.
     */
    protected final boolean onPointer(int type, int x, int y) {
        if (super.onPointer(type, x, y)) {
            return true;
        }
        if (isDebugFlag(7) && type == 1) {
            if (y < super.contentRect.top + 10) {
                debugPanelLow = false;
            }
            if (y > super.contentRect.bottom - 10) {
                debugPanelLow = true;
            }
        }
        if (state != 9 && state != 10) {
            return false;
        }
        int first = 0;
        int last = 11;
        // Replays and demos only accept the music button (index 7).
        if (!isPlaying()) {
            last = 7;
            first = 7;
        }
        for (int i = first; i <= last; i++) {
            // On release, buttons of kind 2 now report their keys as held; every pressed flag is
            // cleared.
            if (type == 3 && buttonPressed[i]) {
                if (buttonIds[i] == 2) {
                    keyState |= buttonFlags[i];
                }
                buttonPressed[i] = false;
            }
            if (buttonEnabled[i]) {
                // The first enabled button hit by a press reports its keys and stops the search.
                switch (buttonIds[i]) {
                    case 1:
                        if (type == 1 && buttons[i].contains(x, y)) {
                            int keys = buttonFlags[i];
                            keyPressed |= keys;
                            keyState |= keys;
                            buttonPressed[i] = true;
                            return true;
                        }
                        break;
                    case 2:
                        if (type == 1 && buttons[i].contains(x, y)) {
                            keyPressed |= buttonFlags[i];
                            buttonPressed[i] = true;
                            return true;
                        }
                        break;
                    case 3:
                        if (type == 1 && buttons[i].contains(x, y)) {
                            keyTriggered |= buttonFlags[i];
                            buttonPressed[i] = true;
                            return true;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return false;
    }

    /**
     * During play or replay the pause key mask sends action 36 before normal input handling.
     */
    protected final void processInput() {
        if ((state == 9 || state == 10) && isKeyDown(1310720)) {
            onAction(36);
        }
        super.processInput();
    }

    /**
     * On forms 3 and 12, key 16 is turned into soft key -6.
     */
    protected final void processMenuInput() {
        if (currentFormId == 3 && consumeKey(16)) {
            simulateKey(-6);
        }
        if (currentFormId == 12 && consumeKey(16)) {
            simulateKey(-6);
        }
        super.processMenuInput();
    }

    public static Application instance() {
        return Application.lookup("");
    }

    /**
     * Maps a widget type to the id of the container it belongs in, falling back to the root when
     * that container is absent.
     */
    protected final Widget findContainer(Widget root, Widget item) {
        Widget container = root;
        switch (item.getType()) {
            case 6:
            case 9:
                container = root.findRelative(5, -1);
                break;
            case 15:
            case 42:
                container = root.findRelative(12, -1);
                break;
            case 24:
            case 29:
                container = root.findRelative(22, -1);
                break;
            case 27:
            case 28:
                container = root.findRelative(22, -1);
                break;
            case 36:
                container = root.findRelative(35, -1);
                break;
            case 49:
            case 51:
            case 56:
                container = root.findRelative(48, -1);
                break;
            case 67:
            case 68:
            case 79:
                container = root.findRelative(66, -1);
                break;
            case 69:
            case 70:
            case 71:
                container = root.findRelative(68, -1);
                break;
            case 76:
                container = root.findRelative(79, -1);
                break;
            case 77:
            case 78:
                container = root.findRelative(76, -1);
                break;
            default:
                break;
        }
        if (container == null) {
            return root;
        }
        return container;
    }

    protected final Widget findFooter(Widget root) {
        return root.findRelative(10, -1);
    }

    /**
     * List index 1 uses form 14; every other index uses form 13.
     */
    protected final int getListForm(int itemIndex) {
        switch (itemIndex) {
            case 1:
                return 14;
            default:
                return 13;
        }
    }
}
