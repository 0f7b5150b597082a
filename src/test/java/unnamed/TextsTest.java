/*
 * Checks text lookup with parameters and snapshot references, the time, number, ratio and distance
 * formatters, and table cells read as packed actions and colours.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextsTest {
    @Test
    public void parametersReferencesAndFormats() {
        Texts.load(206);
        Texts.setParam(2, "Meadow-4");
        assertEquals("Page Meadow-4", Texts.get(2));
        // setRef copies the text as it is now: 29 keeps Meadow-4 after the parameter changes,
        // while 30, taken later, shows Meadow-5.
        Texts.setRef(29, 2);
        Texts.setParam(2, "Meadow-5");
        Texts.setRef(30, 2);
        assertEquals("Page Meadow-4", Texts.get(29));
        assertEquals("Page Meadow-5", Texts.get(30));
        Texts.set(-1, "free");
        Texts.setRef(29, -1);
        assertEquals("free", Texts.get(29));
        assertEquals("", Texts.get(499));
        // 15600 gives 0:15.60 and 65000 gives 1:05.00, so the input is milliseconds shown to
        // hundredths.
        assertEquals("0:15.60", Texts.formatTime(260 * 60));
        assertEquals("1:05.00", Texts.formatTime(65000));
        assertEquals("-1,234,567", Texts.formatNumber(-1234567));
        assertEquals("3/10", Texts.format(3, 10));
        // 1380 shows as 1.3 km, cut rather than rounded.
        assertEquals("1.3 km", Texts.formatDistance(1380));
    }

    @Test
    public void tablesReadActionsAndColours() {
        assertEquals(Action.make(44, 2), Resources.getCell(151, 21, 3));
        assertEquals(0xFFFFFFFF, Resources.getCell(149, 9, 8));
        assertEquals(19, Action.getRow(Resources.getCell(192, 9, 4)));
        assertEquals(20, Action.getThreshold(Resources.getCell(192, 9, 4)));
    }
}
