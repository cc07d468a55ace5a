/*
 * Moves the main-menu focus to item 1, selects it and waits until the emulator no longer runs
 * HSpeed.
 */
import org.junit.Test;

public class ExitTest
{
    @Test
    public void item1EndsTheMidlet() throws Exception
    {
        GameScreen screen = Phone.menu();
        Phone.press(screen, Phone.DOWN);
        Phone.waitFor("focus on item 1", () -> Phone.field(Phone.field(screen, "scene"), "focusedItem").equals(1));
        Phone.press(screen, Phone.SELECT);
        Phone.waitFor("the MIDlet to end", Phone::destroyed);
    }
}
