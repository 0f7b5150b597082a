/*
 * Runs Player over a fixed World with scripted input, then replays only the recorded input and
 * requires equal time, score, position and spell counts. Other tests check that setCombo(64)
 * leaves the score at 0 where 1024 raises it, and that three event-16 updates or key 32 move the
 * state from 2 to 4.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// 跑者的规则: 录下的输入回放出同一局; 花样要充能, 法术只在冲刺中, 三次碰撞或放弃即出局
public class PlayerTest {
    private static World world() {
        return new World(0, 0, 2600);
    }

    // 脚本化的输入: 按障碍跳, 空中做花样, 攒满就冲刺并施法
    private static void drive(Player player, World world, int step) {
        // x carries 10 fraction bits: x = 20480 is column 20, the unit obstacleX is compared in.
        int x = player.x >> 10;
        for (int i = 0; i < world.count; i++) {
            int ahead = world.obstacleX[i] - x;
            int kind = world.obstacleKind[i];
            // pressKey(4) is called while a kind-0 obstacle is 15 to 25 columns ahead or a kind-1
            // obstacle 21 to 44 ahead, once for each obstacle in range.
            if (kind == 0 && ahead > 14 && ahead < 26 || kind == 1 && ahead > 20 && ahead < 45) {
                player.pressKey(4);
            }
        }
        if (player.isBoosting()) {
            // While boosting, every eighth step sends 256 << step % 3 and other steps send 0: step
            // 0 sends 256, step 8 sends 1024, step 16 sends 512.
            player.setCombo(step % 8 == 0 ? 256 << step % 3 : 0);
        } else if (player.canCombo() && step % 5 == 0) {
            player.setCombo(1024);
        }
        if (player.canUseSpecial()) {
            player.pressKey(2);
        }
    }

    @Test
    public void aRecordedRunReplaysTheSame() {
        World world = world();
        Player run = new Player(world, 0, 0xFFF, null);
        run.addFlag(1);
        // Recording stops once the state leaves 2 or advanceTo returns a negative value.
        for (int step = 0; run.getState() == 2 && run.advanceTo(world.end) >= 0; step++) {
            drive(run, world, step);
            run.update(world);
        }
        assertTrue(run.getScore() > 0 && run.getSpellCounts()[0] > 0);
        // The replay gets only the recording, with 0 instead of 0xFFF, and drive is never called
        // for it.
        Player replay = new Player(world, 0, 0, run.getReplay());
        replay.addFlag(1);
        while (replay.advanceTo(world.end) >= 0) {
            replay.update(world);
        }
        assertEquals(run.getTime(), replay.getTime());
        assertEquals(run.getScore(), replay.getScore());
        assertEquals(run.x, replay.x);
        assertArrayEquals(run.getSpellCounts(), replay.getSpellCounts());
        // The replay must end as a finished demo or with nothing left to advance.
        assertTrue(replay.isDemoOver() || replay.advanceTo(world.end) < 0);
    }

    @Test
    public void tricksNeedChargeAndSpellsNeedABoost() {
        World world = world();
        Player player = new Player(world, 0, 0xFFF, null);
        player.addFlag(1);
        player.pressKey(4);
        player.update(world);
        assertTrue(player.canCombo());
        player.setCombo(64);
        player.update(world);
        assertEquals(0, player.getScore());
        player.setCombo(1024);
        player.update(world);
        assertTrue(player.getScore() > 0);
        player.setCombo(256);
        player.update(world);
        assertEquals(0, player.getSpellCounts()[0]);
    }

    @Test
    public void threeCrashesOrTheKillKeyEndTheRun() {
        World world = world();
        Player player = new Player(world, 0, 0, null);
        int crashes = 0;
        while (player.getState() == 2) {
            player.update(world);
            crashes += player.hasEvent(16) ? 1 : 0;
        }
        assertEquals(4, player.getState());
        assertEquals(3, crashes);
        Player quitter = new Player(world, 0, 0, null);
        quitter.pressKey(32);
        quitter.update(world);
        assertEquals(4, quitter.getState());
    }
}
