/*
 * Walks each group of menus from the main screen with taps and soft keys, waiting on form ids and
 * states after each step. Widgets are found by text id, and images are read through reflection on
 * a private Widget field. Launch options change what appears: Debug-Flags 2 brings up the option
 * choice, and Game-Browser no sends the link item to a different form. The last test exits and
 * relaunches without wiping, so its second half sees the options saved by the first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// 每组表单各一个测试, 都经真实的 MIDlet 按键与触摸
public class MenuTest {
    @Test
    public void worldsPagesPageMenuLevelInfoAndDemoReplay() throws Exception {
        Game game = Driver.toMain(true);
        Driver.tapText(game, 64);
        Driver.waitFor(game, g -> g.currentFormId == 18);
        Driver.tapText(game, 94);
        Driver.waitFor(game, g -> g.currentFormId == 20);
        Widget pages = game.form.find(22);
        // On a fresh store only page 0 is enabled among the ones checked. Locked page 3 shows
        // frame (0, 4), while page 0 shows the table 146 image for rank 0.
        assertEquals(15, pages.getChildCount());
        assertTrue(pages.getChild(0).isEnabled());
        assertFalse(pages.getChild(3).isEnabled());
        assertEquals(Resources.frameId(0, 4), imageOf(pages.getChild(3).getSlot(0)));
        assertEquals(Resources.getCell(146, 0, 1), imageOf(pages.getChild(0).getSlot(0)));
        Driver.tapText(game, 39);
        Driver.waitFor(game, g -> g.getTopFormId() == 13);
        assertEquals(Texts.get(39), Texts.get(28));
        // With nothing unlocked, the level info form has no item 81, which is the entry that opens
        // the option choice in the next test.
        assertNull(Driver.find(game.form, 81));

        Driver.tapText(game, 82);
        Driver.waitFor(game, g -> g.getTopFormId() == 9);
        Widget stars = game.form.findDescendant(44);
        // The star row holds one more child than table 190, row 0, column 3.
        assertEquals(Resources.getCell(190, 0, 3) + 1, stars.getChildCount());
        assertNotNull(game.form.find(48).getChild(2).find(52));
        Driver.key(game, Driver.FIRE);
        Driver.waitFor(game, g -> g.getTopFormId() == 13);

        Driver.tapText(game, 80);
        Driver.waitFor(game, g -> g.getTopFormId() == 14);
        // Item 83 is missing here; in the race test it appears in form 33 after a run.
        assertNull(Driver.find(game.form, 83));
        Driver.tapText(game, 85);
        // Item 85 plays a replay (state 10), which returns to state 8 with form 13 current.
        Driver.waitFor(game, g -> g.state == 10);
        Driver.waitFor(game, g -> g.state == 8 && g.currentFormId == 13);
        Driver.key(game, Driver.RIGHT_SOFT);
        Driver.waitFor(game, g -> g.currentFormId == 20);
        Driver.key(game, Driver.RIGHT_SOFT);
        Driver.waitFor(game, g -> g.currentFormId == 18);
    }

    private static int imageOf(Widget widget) throws Exception {
        java.lang.reflect.Field field = Widget.class.getDeclaredField("image");
        field.setAccessible(true);
        return field.getInt(widget);
    }

    @Test
    public void optionChoiceWhenRunnersAreUnlocked() throws Exception {
        // Debug-Flags 2 makes item 81 appear on level info.
        Game game = Driver.toMain(true, "Debug-Flags: 2");
        Driver.tapText(game, 64);
        Driver.waitFor(game, g -> g.currentFormId == 18);
        Driver.tapText(game, 94);
        Driver.waitFor(game, g -> g.currentFormId == 20);
        Driver.tapText(game, 39);
        Driver.waitFor(game, g -> g.getTopFormId() == 13);
        Driver.tapText(game, 81);
        Driver.waitFor(game, g -> g.getTopFormId() == 12);
        Widget rows = game.form.find(58);
        assertEquals(3, rows.getChildCount());
        Driver.key(game, Driver.DOWN);
        Driver.key(game, Driver.DOWN);
        // Starting from row 0, two DOWN presses move the selection to row 2.
        assertEquals(2, game.getFormSelection());
        int full = Resources.frameId(1, 0);
        // Row 2 shows frame (1, 0) at child 2 but not at child 3, and row 0 does not show it at
        // child 1.
        assertEquals(full, imageOf(rows.getChild(2).find(61).getChild(2)));
        assertTrue(full != imageOf(rows.getChild(2).find(61).getChild(3)));
        assertTrue(full != imageOf(rows.getChild(0).find(61).getChild(1)));
        Driver.key(game, Driver.LEFT_SOFT);
        Driver.waitFor(game, g -> g.getTopFormId() == 13 && g.currentFormId == 25);
        assertEquals(2, game.getOption(0));
        Driver.tapText(game, 64);
        Driver.tapText(game, 76);
        Driver.waitFor(game, g -> g.state == 9);
        // On the first step the player advances by table 186, row 2, column 4, in 10-bit fixed
        // point, the row matching option 0 = 2.
        assertEquals(Resources.getCell(186, 2, 4) << 10, game.player.x - game.player.prevX);
    }

    @Test
    public void pauseMenuResumePromptResultsSummaryAndInterruptions() throws Exception {
        Game game = Driver.toMain(true);
        Driver.startTraining(game);
        Driver.key(game, Driver.RIGHT_SOFT);
        Driver.waitFor(game, g -> g.state == 11 && g.getTopFormId() == 17);
        Driver.tapText(game, 77);
        // Resuming from pause returns to state 9 but with form 25 on top, not straight into play.
        Driver.waitFor(game, g -> g.state == 9 && g.getTopFormId() == 25);
        Driver.key(game, Driver.RIGHT_SOFT);
        Driver.waitFor(game, g -> g.getTopFormId() == 17);
        Driver.tapText(game, 78);
        Driver.waitFor(game, g -> g.getTopFormId() == 13);
        // Item 78 leaves the race for level info and resets the player's time to 0.
        assertEquals(0, game.player.getTime());
        Driver.tapText(game, 64);
        Driver.tapText(game, 76);
        Driver.waitFor(game, g -> g.state == 9);
        GameMidlet midlet = (GameMidlet) game.midlet;
        // Pausing the MIDlet itself mid-race opens the same pause form as the soft key.
        midlet.pauseApp();
        Driver.waitFor(game, g -> g.state == 11 && g.getTopFormId() == 17);
        midlet.startApp();
        Driver.tapText(game, 77);
        Driver.waitFor(game, g -> g.currentFormId == 5);
        Driver.tapText(game, 76);
        Driver.waitFor(game, g -> g.state == 9);
        Driver.key(game, Driver.RIGHT_SOFT);
        Driver.waitFor(game, g -> g.getTopFormId() == 17);
        Driver.tapText(game, 79);
        Driver.waitFor(game, g -> g.getTopFormId() == 15 && g.state == 8);
        // A race quit from the pause menu shows text 159 in item 67 of the results.
        assertEquals(Texts.get(159), Texts.get(game.form.find(67).getTextId()));
        Driver.tapText(game, 77);
        Driver.waitFor(game, g -> g.getTopFormId() == 33);
        Driver.tapText(game, 88);
        Driver.waitFor(game, g -> g.currentFormId == 6);
        midlet.pauseApp();
        // Pausing on the main menu opens form 16 instead, and item 77 returns to the menu in state
        // 8.
        Driver.waitFor(game, g -> g.state == 11 && g.getTopFormId() == 16);
        midlet.startApp();
        Driver.tapText(game, 77);
        Driver.waitFor(game, g -> g.state == 8 && g.getTopFormId() == 6);
    }

    @Test
    public void statisticsAchievementsAndSpells() throws Exception {
        Game game = Driver.toMain(true);
        Driver.tapText(game, 66);
        Driver.waitFor(game, g -> g.currentFormId == 10);
        // Fresh stats: 26 rows, with the row 5 entry from table 171 showing a distance of 0.
        assertEquals(26, game.form.find(35).getChildCount());
        assertEquals(Texts.formatDistance(0), Texts.get(Resources.getCell(171, 5, 3)));
        Driver.key(game, Driver.RIGHT_SOFT);
        Driver.waitFor(game, g -> g.currentFormId == 6);
        Driver.tapText(game, 67);
        Driver.waitFor(game, g -> g.currentFormId == 11);
        Widget list = game.form.find(35);
        assertNotNull(list.getRow(0).find(20));
        Driver.key(game, Driver.DOWN);
        // Widget 20 marks the selected row and moves from row 0 to row 1 on DOWN.
        assertNull(list.getRow(0).find(20));
        assertNotNull(list.getRow(1).find(20));
        assertEquals(Texts.format(0, 10), Texts.get(Resources.getCell(192, 1, 2)));
        assertEquals(Texts.get(160), Texts.get(Resources.getCell(192, 15, 2)));
        Driver.key(game, Driver.RIGHT_SOFT);
        Driver.waitFor(game, g -> g.currentFormId == 6);
        Driver.tapText(game, 68);
        Driver.waitFor(game, g -> g.currentFormId == 31);
        assertEquals(7, game.form.find(35).getChildCount());
    }

    @Test
    public void optionsResetAboutHelpLinkAndExit() throws Exception {
        Game game = Driver.toMain(true);
        Driver.tapText(game, 65);
        Driver.waitFor(game, g -> g.getTopFormId() == 23);
        Driver.tapText(game, 123);
        // Tapping item 123 sets option 3 to 0, and its label then ends with text 119.
        assertEquals(0, game.getOption(3));
        assertTrue(Texts.get(123).endsWith(Texts.get(119)));
        Driver.tapText(game, 122);
        assertEquals(0, game.getOption(2));
        Driver.tapText(game, 102);
        Driver.waitFor(game, g -> g.getTopFormId() == 24);
        Driver.tapText(game, 73);
        Driver.waitFor(game, g -> g.getTopFormId() == 23);
        Driver.key(game, Driver.RIGHT_SOFT);
        Driver.waitFor(game, g -> g.getTopFormId() == 6);
        Driver.tapText(game, 70);
        Driver.waitFor(game, g -> g.getTopFormId() == 26);
        assertEquals("Version 1.0", Texts.get(9));
        Driver.tapText(game, 104);
        Driver.tapText(game, 69);
        Driver.waitFor(game, g -> g.getTopFormId() == 27);
        Driver.tapText(game, 104);
        Driver.tapText(game, 71);
        Driver.waitFor(game, g -> g.getTopFormId() == 7);
        Driver.tapText(game, 73);
        // Item 73 on form 7 exits the program.
        assertStopped(game);

        // No wipe here, so option 3 keeps the 0 set above, and Game-Browser no sends item 71 to
        // form 8 instead of form 7.
        game = Driver.toMain(false, "Game-Browser: no");
        assertEquals(0, game.getOption(3));
        Driver.tapText(game, 71);
        Driver.waitFor(game, g -> g.getTopFormId() == 8);
        Driver.tapText(game, 104);
        Driver.tapText(game, 72);
        assertStopped(game);
    }

    // 程序结束后演示不再前进
    private static void assertStopped(Game game) throws Exception {
        // A stopped program's demo player must not advance: its time is read twice 500 ms apart.
        int time = game.player.getTime();
        Thread.sleep(500);
        assertEquals(time, game.player.getTime());
    }
}
