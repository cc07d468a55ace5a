/*
 * Checks game rules directly on objects: both image loaders decode one resource alike, the menu
 * wraps and maps items to selections, the gearbox shifts one gear at a time by rpm, and AI cars
 * pick lanes by the player's distance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GameRulesTest
{
    /**
     * The RGB of the image's centre pixel, with alpha masked off.
     */
    private static int pixel(Image image)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void bothResourceReadersReverseTheBytesAndSkipTheFillers() throws Exception
    {
        RaceCanvas race = new RaceCanvas(Phone.start());
        Image logo = race.loadImage("/logo.dat");
        assertEquals(128, logo.getWidth());
        assertEquals(32, logo.getHeight());
        assertEquals(0xFF7722, pixel(logo));
        assertEquals("the third width byte of /b.dat is 1", 256, race.loadImage("/b.dat").getWidth());

        // GameScreen's loader is private, so it is reached by reflection and must give the same
        // centre colour as RaceCanvas's.
        Method load = GameScreen.class.getDeclaredMethod("loadImage", String.class);
        load.setAccessible(true);
        assertEquals(0xFF7722, pixel((Image) load.invoke(new GameScreen(Phone.midlet), "/logo.dat")));
    }

    @Test
    public void theMenuWrapsAndEachItemGivesItsSelection() throws Exception
    {
        Phone.start();
        // Five items; from focus 0, input 1 wraps back to item 4 and input 2 wraps forward to 0,
        // while input 3 selects.
        RotatingMenu menu = new RotatingMenu("/rus.txt", 5, 176, 208);
        menu.handleInput(1);
        assertEquals(4, Phone.field(menu, "focusedItem"));
        menu.handleInput(2);
        assertEquals(0, Phone.field(menu, "focusedItem"));

        // Items 2 and 3 give selection -1.
        int[] selections = { 1, 0, -1, -1, 0 };
        for (int item = 0; item < selections.length; item++)
        {
            menu = new RotatingMenu("/rus.txt", 5, 176, 208);
            for (int i = 0; i < item; i++) menu.handleInput(2);
            menu.handleInput(3);
            assertEquals("item " + item, selections[item], menu.selection);
        }
    }

    @Test
    public void theGearboxShiftsUpOnRevsAndDownWhenBraking() throws Exception
    {
        RaceCanvas race = Phone.builtRace();
        Car2 car = race.player;
        race.timeScale = 0.002f; // small steps, so that rpm passes each threshold by little
        car.rpm = 0; // initScene's first update ran at the constructor's time scale of 1
        boolean[] keys = new boolean[6];
        for (int i = 0; i < 100 && car.gear == 0; i++) car.update(keys);
        assertEquals("the forced shift out of neutral", 1, car.gear);
        for (int i = 0; i < 50000 && car.gear < 4; i++)
        {
            int gear = car.gear;
            float rpm = car.rpm;
            car.update(keys);
            // Each update may keep the gear or raise it by exactly one, and only when the rpm
            // before that update was above 6000.
            assertTrue("up by one, past 6000 rpm", car.gear == gear || car.gear == gear + 1 && rpm > 6000);
        }
        assertEquals(4, car.gear);

        // With keys[1] held, each step may only drop one gear, below 2000 rpm or from first or
        // lower, ending at -1.
        keys[1] = true;
        for (int i = 0; i < 50000; i++)
        {
            int gear = car.gear;
            float rpm = car.rpm;
            car.update(keys);
            assertTrue("down by one, below 2000 rpm or braking in first", car.gear == gear || car.gear == gear - 1 && (rpm < 2000 || gear <= 1));
        }
        assertEquals("never below reverse", -1, car.gear);
    }

    @Test
    public void crossingASegmentBackwardKeepsTheCarOnTheTrack() throws Exception
    {
        RaceCanvas race = Phone.builtRace();
        Car2 car = race.player;
        race.timeScale = 0.02f;
        // One unit along +Z from segment 0's base point, the update must put the car on the last
        // segment and keep its projection within one unit.
        car.setPosition(race.getBasePoint(0, 0), race.getBasePoint(1, 0), race.getBasePoint(2, 0) + 1);
        car.update(new boolean[6]);
        assertEquals(race.segmentCount - 1, car.segment);
        assertTrue("projected " + Math.sqrt(car.distanceSq) + " away", car.distanceSq < 1);
    }

    @Test
    public void aiCarsChooseTheirLaneByThePlayerAndAvoidATakenOne() throws Exception
    {
        RaceCanvas race = Phone.builtRace();
        Car car = race.obstacles[0], other = race.obstacles[1];
        // An oncoming car that may change lane: the player's distanceSq of 10 keeps it in lane 0,
        // and 100 moves it to lane 1.
        car.canChangeLane = true;
        car.direction = -1;
        race.player.distanceSq = 10;
        car.refreshSegment();
        assertEquals("an oncoming car keeps to lane 0 while the player is near the middle", 0, car.lane);
        race.player.distanceSq = 100;
        car.refreshSegment();
        assertEquals(1, car.lane);
        other.segment = car.segment;
        other.lane = 1;
        car.refreshSegment();
        assertEquals("lane 1 is taken", 0, car.lane);

        // Going direction 1 in lane 2, with lane 2 taken on the same segment, the car moves to
        // lane 3.
        car.direction = 1;
        car.lane = 2;
        other.lane = 2;
        car.refreshSegment();
        assertEquals("lane 2 is taken", 3, car.lane);
    }
}
