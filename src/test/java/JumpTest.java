import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JumpTest
{
    @Test
    public void aJumpAtSpeedEntersRecoveryAimedAtTheNextSegmentAndEndsOnTheTrack() throws Exception
    {
        RaceCanvas race = Phone.race();
        int last = race.segmentCount - 1;
        float segment0 = race.getBasePoint(2, 0);

        // From the segment before the last, the car flies over the last one: the target is chosen again there.
        Phone.place(race, last - 1, 3, 150);
        Phone.waitFor("recovery", () -> race.recovering);
        Phone.waitFor("a target chosen again on segment 0", () -> Math.abs(race.targetZ - segment0) < 2);
        Phone.waitFor("the landing", () -> !race.recovering);

        // From the last segment itself.
        race.targetZ = 0;
        Phone.place(race, last, 3, 150);
        Phone.waitFor("recovery from the last segment", () -> race.recovering);
        assertEquals(segment0, race.targetZ, 2);
        Phone.waitFor("the landing", () -> !race.recovering);
    }
}
