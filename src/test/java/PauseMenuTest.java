/*
 * Opens the pause menu with the pound key during a race and checks its five labels, that the frame
 * behind it is darkened, that item 0 returns to the race and that pound on item 1 ends the game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PauseMenuTest
{
    /**
     * The test treats state 4 as paused and reads the menu from a private field.
     */
    private static RotatingMenu open(RaceCanvas race) throws Exception
    {
        Phone.press(race, Phone.POUND);
        Phone.waitFor("the pause menu", () -> Phone.state(race) == 4);
        return (RotatingMenu) Phone.field(race, "menu");
    }

    @Test
    public void poundOpensTheMenuOverTheShadedFrameItem0ResumesItem1Ends() throws Exception
    {
        RaceCanvas race = Phone.race();
        RotatingMenu menu = open(race);
        assertArrayEquals(new String[] { "Resume", "Quit", "Paused", "- - -", "Exit" }, (String[]) Phone.field(menu, "labels"));
        int[] pixel = new int[1];
        ((Image) Phone.field(race, "backBuffer")).getRGB(pixel, 0, 1, race.getWidth() / 2, race.getHeight() - 1, 1, 1);
        int red = pixel[0] >> 16 & 0xFF;
        assertTrue("the captured background 0x4B423F under the shade: " + Integer.toHexString(pixel[0]), red > 0 && red < 0x4B);

        Phone.press(race, Phone.DOWN);
        Phone.waitFor("focus on item 1", () -> Phone.field(menu, "focusedItem").equals(1));
        Phone.press(race, Phone.UP);
        Phone.waitFor("focus on item 0", () -> Phone.field(menu, "focusedItem").equals(0));
        Phone.press(race, Phone.SELECT);
        Phone.waitFor("the race again", () -> Phone.state(race) == 2);

        RotatingMenu again = open(race);
        Phone.press(race, Phone.DOWN);
        Phone.waitFor("focus on item 1", () -> Phone.field(again, "focusedItem").equals(1));
        Phone.press(race, Phone.POUND);
        Phone.waitFor("the game to end", Phone::destroyed);
    }
}
