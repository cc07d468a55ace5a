import org.junit.Test;

public class OffRoadTest
{
    @Test
    public void offTheRoadTheCarSlowsAndFarOffItIsPushedBackWithFeedback() throws Exception
    {
        RaceCanvas race = Phone.race();
        Car2 car = race.player;
        float before = 35; // above the speed the car keeps off the road
        Phone.place(race, 7, 0, before);
        car.setPosition(car.pos[0] + 12, car.pos[1], car.pos[2]);
        Phone.waitFor("the car to slow down off the road", () -> car.skidding && car.speed < before - 2);

        // Far off the road on the last segment: the next segment wraps to 0.
        int feedback = Phone.vibrations;
        Phone.place(race, race.segmentCount - 1, 0, 20);
        car.setPosition(car.pos[0] + 25, car.pos[1], car.pos[2]);
        Phone.waitFor("the push back toward the centreline", () -> Math.hypot(car.pos[0] - car.trackPos[0], car.pos[2] - car.trackPos[2]) < 21);
        Phone.waitFor("the player's feedback", () -> Phone.vibrations > feedback);
    }
}
