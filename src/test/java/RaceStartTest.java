/*
 * Chooses item 0 of the main menu and checks that the race has a player, one obstacle per two
 * segments, a backdrop mesh and a camera, and that the car starts moving.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class RaceStartTest
{
    @Test
    public void item0BuildsAndRunsTheRace() throws Exception
    {
        RaceCanvas race = Phone.race();
        assertNotNull(race.player);
        assertEquals(race.segmentCount / 2, race.obstacles.length);
        for (int i = 0; i < race.obstacles.length; i++) assertNotNull(race.obstacles[i]);
        assertNotNull(race.backdropMesh);
        assertNotNull(race.camera);
        Phone.waitFor("the car to pull away", () -> race.player.speed > 1);
    }
}
