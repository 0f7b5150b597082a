/*
 * Simulates one runner in fixed point with 10 fractional bits, advancing one step per update call,
 * and either records each step's input byte or replays bytes from a stored run so the same run
 * plays out again. update folds the keys and any pending combo into one byte, and step applies it:
 * jump or boost, movement and gravity, obstacle and checkpoint crossings, then combo expiry.
 * Pickups, tricks and spells all score through addScore, which also feeds a three-slot ring of
 * display lines that the caller ages with tickCombo and trims with needsCleanup and cleanup.
 * Per-step outputs (events, scoreGain, checkpoint) are cleared at the start of each step, so they
 * must be read after each update.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

// 跑者: 每步按输入移动, 跳跃, 拾取与碰撞; 录下每步的输入字节, 回放同样的字节得到同一局.
// 回放数据: 4 字节头 (跑者, 法术掩码高低字节, 关卡), 之后每步 1 字节: 位 0 确定, 1 上, 2 慢, 3 放弃, 4-6 组合键
public class Player {
    private static final String[] trickNames = new String[4];
    public int spellPage;
    /**
     * Casts left for each spell. Each spell whose bit is set in the mask starts with 3.
     */
    public int[] spellCharges = new int[12];
    public int bonusCount;
    /**
     * Ring of the last three spells cast. It starts at bonusStart and holds bonusCount entries.
     */
    public int[] bonusFrames = new int[3];
    public int bonusStart;
    /**
     * Position in fixed point. x >> 10 is the whole-unit coordinate compared with obstacle and
     * checkpoint positions, and y is the height above the ground, with 0 meaning on the ground.
     */
    int x;
    int y;
    int prevX;
    int prevY;
    /**
     * One flag per world obstacle. A flag is set when that obstacle is picked up, or passed
     * through while boosting.
     */
    boolean[] taken;
    private int vy;
    private final int speed;
    private final int jump;
    private final int gravity;
    private final int option;
    private final int spellMask;
    /**
     * 2 while running, 3 after endLevel, 4 after giving up or a third crash. update does nothing
     * unless the state is 2.
     */
    private int state = 2;
    private int time;
    private int score;
    private int scoreGain;
    private int combo;
    private int comboTimer;
    private int chainMax;
    private int hits;
    private int level;
    private int crashes;
    /**
     * Charge in units of 1/1024, capped at 2048 (two full units). A boost spends 1024.
     * pendingCharge flows into it at most 32 per step.
     */
    private int charge;
    private int pendingCharge;
    private int boost;
    private int trickTimer;
    private int slowTimer;
    private int flags;
    /**
     * Trick score multiplier. Values of 0 or below count as 1.
     */
    private int variant = -1;
    private int page;
    /**
     * Bits set during the current step: 8 means a combo ended, 16 means a crash.
     */
    private int events;
    /**
     * Index of the checkpoint crossed in this step, or -1 if none.
     */
    private int checkpoint = -1;
    /**
     * Key bits gathered since the last step: 1 confirm, 2 up, 4 slow, 8 give up.
     */
    private int keys;
    private int pendingCombo;
    private final int[] spellCounts = new int[12];
    private boolean visible = true;
    private boolean dirty;
    private boolean over;
    private byte[] input;
    private int cursor;
    private ByteArrayOutputStream record;
    /**
     * Ring of up to three score texts, starting at lineStart. lineLevels and lineAges run in
     * parallel with it.
     */
    private final char[][] lines = new char[3][];
    private final int[] lineLevels = new int[3];
    private final int[] lineAges = new int[3];
    private int lineStart;
    private int lineCount;

    // replay 为空时录制, 否则回放它 (跑者与法术取自它的头)
    public Player(World world, int runner, int spells, byte[] replay) {
        if (replay != null) {
            runner = replay[0];
            spells = (replay[1] & 0xFF) << 8 | replay[2] & 0xFF;
            input = replay;
            cursor = 4;
        } else {
            record = new ByteArrayOutputStream();
        }
        option = runner;
        spellMask = spells;
        speed = Resources.getCell(186, runner, 4) << 10;
        jump = Resources.getCell(186, runner, 5) << 10;
        gravity = Resources.getCell(186, runner, 3) << 10;
        for (int i = 0; i < 12; i++) {
            // For example, mask 0x005 gives 3 casts each to spells 0 and 2, and none to the rest.
            spellCharges[i] = (spells >> i & 1) * 3;
        }
        x = world.start << 10;
        prevX = x;
        taken = new boolean[world.count];
        world.players.addElement(this);
    }

    public static void reloadTexts() {
        for (int i = 0; i < trickNames.length; i++) {
            trickNames[i] = Texts.get(309 + i);
        }
    }

    public void pressKey(int key) {
        // Key codes 2, 4 and 16 set bits 1, 2 and 4. Any other code sets the give-up bit 8.
        keys |= key == 2 ? 1 : key == 4 ? 2 : key == 16 ? 4 : 8;
    }

    // 一次性的组合键 (64, 128, 256, 512, 1024), 留到下一步
    public void setCombo(int bits) {
        if (bits != 0) {
            pendingCombo = bits;
        }
    }

    public void update(World world) {
        if (state != 2) {
            return;
        }
        int in;
        if (input != null) {
            // When playback runs past the last byte, over is set but state stays 2. isDone
            // therefore stays false, and only isDemoOver reports the end.
            if (cursor >= input.length) {
                over = true;
                return;
            }
            in = input[cursor++];
        } else {
            int code = 0;
            // Finds the smallest code with pendingCombo <= 32 << code: 64 gives 1, 128 gives 2,
            // and 1024 gives 5. step turns the code back into 32 << code.
            while (pendingCombo > 32 << code) {
                code++;
            }
            in = keys | (pendingCombo == 0 ? 0 : code) << 4;
            // The byte is written before it is applied, so playback feeds step exactly the input
            // this run saw.
            record.write(in);
            dirty = true;
        }
        // Cleared after every step, so each press affects only one step.
        keys = 0;
        pendingCombo = 0;
        step(world, in);
    }

    private void step(World world, int in) {
        time++;
        scoreGain = 0;
        // Per-step outputs are reset first, so readers see only this step's results.
        events = 0;
        checkpoint = -1;
        if (slowTimer > 0) {
            slowTimer--;
        }
        // Giving up ends the run before any movement.
        if ((in & 8) != 0) {
            state = 4;
            return;
        }
        if ((in >> 4 & 7) != 0) {
            // For example, code 3 in bits 4 to 6 becomes the combo value 32 << 3 = 256.
            combo(32 << (in >> 4 & 7));
        }
        // 确定键在地面上: 攒满一格就冲刺, 否则起跳; 上键起跳
        if ((in & 1) != 0 && canUseSpecial()) {
            // A boost lasts 90 steps and costs one full unit (1024) of charge.
            boost = 90;
            charge -= 1024;
        } else if ((in & 3) != 0 && y == 0) {
            vy = jump;
        }
        // For example, speed 4096 becomes 4096 * 3 / 2 = 6144 while boosting, and the slow key
        // halves that to 3072.
        int velocity = boost > 0 ? speed * 3 / 2 : speed;
        if ((in & 4) != 0) {
            velocity >>= 1;
        }
        if (boost > 0) {
            boost--;
        }
        if (trickTimer > 0) {
            trickTimer--;
        }
        prevX = x;
        prevY = y;
        // Position moves before gravity changes vy, so a jump rises by the full jump value on its
        // first step.
        x += velocity;
        y += vy;
        vy -= gravity;
        // Landing clamps y to the ground and zeroes vy, which lets the next jump start.
        if (y <= 0) {
            y = 0;
            vy = 0;
        }
        // Pending charge arrives at most 32 per step. For example, 100 pending arrives as 32, 32,
        // 32 and then 4.
        int gain = Math.min(pendingCharge, 32);
        pendingCharge -= gain;
        charge = Math.min(2048, charge + gain);
        // Crossings test the half-open range (from, to] in whole units. Each obstacle therefore
        // fires once as x passes it, however far one step moves.
        int from = prevX >> 10;
        int to = x >> 10;
        for (int i = 0; i < world.count; i++) {
            if (world.obstacleX[i] > from && world.obstacleX[i] <= to) {
                touch(i, world.obstacleKind[i]);
            }
        }
        for (int i = 0; i < 12; i++) {
            // When several checkpoints fall within one step, the highest index wins.
            int mark = world.checkpointX(i);
            if (mark > from && mark <= to) {
                checkpoint = i;
            }
        }
        // A combo ends 45 steps after its last score unless another score refreshes it.
        if (comboTimer > 0 && --comboTimer == 0) {
            endCombo();
        }
    }

    // 障碍表 123: 列 0 高度, 1 半径, 2 分数, 3 充能, 4 为 1 时是拾取物
    private void touch(int index, int kind) {
        // Contact happens only when the height in whole units is within the radius of the
        // obstacle's height. For example, height 10 with radius 3 hits at heights 8 through 12.
        if (Math.abs((y >> 10) - Resources.getCell(123, kind, 0)) >= Resources.getCell(123, kind, 1)) {
            return;
        }
        // Hitting a non-pickup without a boost is a crash: 20 steps of slow motion, the combo
        // ends, and the third crash ends the run. The obstacle is not marked taken.
        if (Resources.getCell(123, kind, 4) == 0 && boost == 0) {
            events |= 16;
            crashes++;
            slowTimer = 20;
            endCombo();
            if (crashes >= 3) {
                state = 4;
            }
            return;
        }
        // Pickups, and obstacles passed while boosting, are marked taken and score. Only the
        // obstacles count as hits.
        taken[index] = true;
        if (Resources.getCell(123, kind, 4) == 0) {
            hits++;
        }
        pendingCharge += Resources.getCell(123, kind, 3);
        addScore(Resources.getCell(123, kind, 2), "", -1);
    }

    private void combo(int bits) {
        // While boosting, combo values cast spells from the current page instead of doing tricks.
        // The value 1024 moves to the next of three pages.
        if (boost > 0) {
            if (bits == 1024) {
                spellPage = (spellPage + 1) % 3;
                return;
            }
            // Values 256, 512 and 64 map to slots 0, 1 and 2, and any other value maps to slot 3.
            // For example, page 1 with 512 gives spell 1 * 4 + 1 = 5.
            int spell = spellPage * 4 + (bits == 256 ? 0 : bits == 512 ? 1 : bits == 64 ? 2 : 3);
            if (spellCharges[spell] > 0) {
                spellCharges[spell]--;
                spellCounts[spell]++;
                // Each cast extends the boost by 30 steps and adds the spell to the three-slot
                // ring, overwriting the oldest entry when the ring is full.
                boost += 30;
                bonusFrames[(bonusStart + bonusCount) % 3] = spell;
                if (bonusCount == 3) {
                    bonusStart = (bonusStart + 1) % 3;
                } else {
                    bonusCount++;
                }
                addScore(100, trickNames[3], level);
            }
            return;
        }
        // Outside a boost, values 1024, 64 and 128 are tricks 0, 1 and 2. Trick n needs n * 1024
        // charge but does not spend it.
        int trick = bits == 1024 ? 0 : bits == 64 ? 1 : bits == 128 ? 2 : -1;
        if (trick < 0 || !canCombo() || charge < trick << 10) {
            return;
        }
        // Blocks another trick for 8 steps. For example, trick 2 with variant 3 has base 50 * 3 *
        // 3 = 450 before the combo multiplier.
        trickTimer = 8;
        addScore(50 * (trick + 1) * (variant > 0 ? variant : 1), trickNames[trick], level);
    }

    private void addScore(int base, String name, int lineLevel) {
        // A new chain starts back at level 0, because level otherwise keeps its value from the
        // last chain.
        if (combo == 0) {
            level = 0;
        }
        // The multiplier uses the level reached before this score. The 6th to 10th scores in a
        // chain earn 2x, the 11th to 20th earn 3x, and from the 21st on they earn 4x.
        int gained = base * (1 + level);
        score += gained;
        scoreGain += gained;
        combo++;
        comboTimer = 45;
        chainMax = Math.max(chainMax, combo);
        level = combo < 5 ? 0 : combo < 10 ? 1 : combo < 20 ? 2 : 3;
        // Appends to the ring. When three lines already exist, the oldest is overwritten and
        // lineStart moves forward.
        int index = (lineStart + lineCount) % 3;
        if (lineCount == 3) {
            lineStart = (lineStart + 1) % 3;
        } else {
            lineCount++;
        }
        lines[index] = (name + "+" + gained).toCharArray();
        lineLevels[index] = lineLevel;
        lineAges[index] = 0;
    }

    private void endCombo() {
        if (combo > 0) {
            events |= 8;
            combo = 0;
            comboTimer = 0;
        }
    }

    public int advanceTo(int end) {
        // Whole units left before end, or -1 once end is reached or playback has run out.
        return over || x >> 10 >= end ? -1 : end - (x >> 10);
    }

    public int getState() {
        return state;
    }

    public boolean isDone() {
        return state != 2;
    }

    public boolean isDemoOver() {
        return over;
    }

    public void stop() {
        endCombo();
        endLevel();
    }

    public void endLevel() {
        state = 3;
    }

    public void leave(World world) {
        world.players.removeElement(this);
    }

    public boolean canCombo() {
        // Tricks need the running state and either a boost, or being in the air with no trick
        // still in progress.
        return state == 2 && (boost > 0 || y > 0 && trickTimer == 0);
    }

    public boolean canUseSpecial() {
        // Flag bit 1 enables boosting, which also needs a full unit of charge, no boost already
        // active, and contact with the ground.
        return (flags & 1) != 0 && boost == 0 && charge >= 1024 && y == 0;
    }

    public boolean hasCharge() {
        return (flags & 1) != 0;
    }

    public boolean isBoosting() {
        return boost > 0;
    }

    public boolean isBusy() {
        return trickTimer > 0;
    }

    // 1: 方向键施放法术
    public int getMode() {
        return boost > 0 ? 1 : 0;
    }

    // 1024 为每帧一步; 撞上后短暂慢动作
    public int getSpeed() {
        return slowTimer > 0 ? 256 : 512;
    }

    public int getFlags() {
        return flags;
    }

    public void addFlag(int flag) {
        flags |= flag;
    }

    public void setVariant(int value) {
        variant = value;
    }

    public void setPage(int value) {
        page = value;
    }

    public int getTime() {
        return time;
    }

    public int getScore() {
        return score;
    }

    public int getScoreGain() {
        return scoreGain;
    }

    public int getCombo() {
        return combo;
    }

    /**
     * Returns the value and optionally clears it, so the caller can read and reset in one call.
     */
    public int getMaxCombo(boolean reset) {
        int value = chainMax;
        if (reset) {
            chainMax = 0;
        }
        return value;
    }

    public int getHits(boolean reset) {
        int value = hits;
        if (reset) {
            hits = 0;
        }
        return value;
    }

    public int getLevel() {
        return level;
    }

    public int getCharge() {
        return charge;
    }

    public int getPendingCharge() {
        return pendingCharge;
    }

    public int[] getSpellCounts() {
        return spellCounts;
    }

    public boolean hasEvent(int mask) {
        return (events & mask) != 0;
    }

    public int getCheckpoint() {
        return checkpoint;
    }

    public char[][] getComboLines() {
        return lines;
    }

    public int[] getComboLevels() {
        return lineLevels;
    }

    public int getComboStart() {
        return lineStart;
    }

    public int getComboLineCount() {
        return lineCount;
    }

    public void tickCombo() {
        // Ages every shown line by one tick. needsCleanup then reports once the oldest passes 30
        // ticks, and it checks only the oldest line each time.
        for (int i = 0; i < lineCount; i++) {
            lineAges[(lineStart + i) % 3]++;
        }
    }

    public boolean needsCleanup() {
        return lineCount > 0 && lineAges[lineStart] > 30;
    }

    /**
     * Call only after needsCleanup returns true. It drops the oldest line.
     */
    public void cleanup() {
        lineStart = (lineStart + 1) % 3;
        lineCount--;
    }

    public boolean hasReplay() {
        // True only while recording, and only after a step has run since the last
        // setReplayDirty(false).
        return record != null && dirty;
    }

    public byte[] getReplay() {
        // Call only while recording, since record is null during playback. The header holds the
        // runner, the spell mask high then low byte, and the page, followed by the recorded steps.
        byte[] steps = record.toByteArray();
        byte[] replay = new byte[steps.length + 4];
        replay[0] = (byte) option;
        replay[1] = (byte) (spellMask >> 8);
        replay[2] = (byte) spellMask;
        replay[3] = (byte) page;
        System.arraycopy(steps, 0, replay, 4, steps.length);
        return replay;
    }

    public void setReplayDirty(boolean value) {
        dirty = value;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean value) {
        visible = value;
    }
}
