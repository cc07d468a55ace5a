/*
 * Drives one race through the player's controls: pulling away in first gear, shifting to second
 * and boosting with UP, wrapping from the last segment to segment 0, steering both ways by the
 * sign of sinHeading, and braking with DOWN.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class DriveTest
{
    @Test
    public void theCarPullsAwayBoostsLapsTheTrackSteersAndBrakes() throws Exception
    {
        RaceCanvas race = Phone.race();
        Car2 car = race.player;
        Phone.waitFor("the car to pull away in first gear", () -> car.speed > 0.5f && car.gear == 1);
        Phone.place(race, 7, 0, 15); // on the flat, at the speed at which first gear revs past 6000
        Phone.waitFor("the shift to second and the next segment", () -> car.gear >= 2 && car.segment == 8);
        assertFalse(car.boosting);
        race.keyPressed(Phone.UP);
        Phone.waitFor("the boost", () -> car.boosting);
        race.keyReleased(Phone.UP);

        // Placed on the last segment at speed 40, the car must next report segment 0, not
        // segmentCount.
        Phone.place(race, race.segmentCount - 1, 0, 40);
        Phone.waitFor("the last segment to lead back to segment 0", () -> car.segment == 0);

        race.keyPressed(Phone.LEFT);
        Phone.waitFor("a turn to the left", () -> car.sinHeading < -0.05f);
        race.keyReleased(Phone.LEFT);
        race.keyPressed(Phone.RIGHT);
        Phone.waitFor("a turn to the right", () -> car.sinHeading > 0.05f);
        race.keyReleased(Phone.RIGHT);

        float before = car.speed;
        race.keyPressed(Phone.DOWN);
        Phone.waitFor("the brake to slow the car", () -> car.speed < before / 2);
    }
}
