/*
 * Checks the main menu at start: its two labels, a layout sized to the emulator's real screen
 * height, and focus that moves and wraps with UP and DOWN.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startShowsTheMainMenuFromMainTxt() throws Exception
    {
        GameScreen screen = Phone.menu();
        RotatingMenu menu = (RotatingMenu) Phone.field(screen, "scene");
        assertArrayEquals(new String[] { "Start race", "Exit" }, (String[]) Phone.field(menu, "labels"));
        // Laid out for the phone's real screen (176x220 here), not the 176x208 defaults.
        assertEquals(screen.getHeight(), Phone.field(menu, "height"));
    }

    @Test
    public void upAndDownMoveTheFocusAndWrap() throws Exception
    {
        GameScreen screen = Phone.menu();
        RotatingMenu menu = (RotatingMenu) Phone.field(screen, "scene");
        Phone.press(screen, Phone.DOWN);
        Phone.waitFor("focus on item 1", () -> Phone.field(menu, "focusedItem").equals(1));
        // current and targets hold per-item positions; item 1's second coordinate must come within
        // one unit of its target after it gains focus.
        float[][] current = (float[][]) Phone.field(menu, "current");
        float[][] targets = (float[][]) Phone.field(menu, "targets");
        Phone.waitFor("item 1 to glide to its place", () -> Math.abs(current[1][1] - targets[1][1]) < 1);
        // With two items, DOWN from item 1 wraps to item 0 and UP from item 0 wraps back to item
        // 1.
        Phone.press(screen, Phone.DOWN);
        Phone.waitFor("focus wrapping to item 0", () -> Phone.field(menu, "focusedItem").equals(0));
        Phone.press(screen, Phone.UP);
        Phone.waitFor("focus wrapping back to item 1", () -> Phone.field(menu, "focusedItem").equals(1));
    }
}
