/*
 * Checks the AI cars in a running race: each drives to the next segment in its lane's direction, a
 * car behind the player in lane 2 moves to lane 3, and a car just ahead causes a collision that
 * vibrates and stops the player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrafficTest
{
    @Test
    public void aiCarsDriveTheirLanesChangeLaneNearThePlayerAndBounceIt() throws Exception
    {
        RaceCanvas race = Phone.race();
        Car2 player = race.player;
        int n = race.obstacleCount;
        int[] start = new int[n];
        boolean[] moved = new boolean[n];
        for (int i = 0; i < n; i++)
        {
            start[i] = race.obstacles[i].segment;
            // Lanes 0 and 1 carry direction -1, lanes 2 and 3 direction 1.
            assertEquals(race.obstacles[i].lane <= 1 ? -1 : 1, race.obstacles[i].direction);
        }
        Phone.waitFor("every AI car to reach the next segment in its direction", () -> {
            boolean all = true;
            for (int i = 0; i < n; i++)
            {
                Car car = race.obstacles[i];
                if (!moved[i] && car.segment != start[i])
                {
                    // The first change must be one step in the car's direction, wrapping: a car on
                    // segment 0 with direction -1 must reach segmentCount - 1.
                    assertEquals("car " + i, (start[i] + car.direction + race.segmentCount) % race.segmentCount, car.segment);
                    moved[i] = true;
                }
                all &= moved[i];
            }
            return all;
        });

        // The other cars parked far off, a car behind the player on its segment, in lane 2, moves to
        // lane 3 while the player keeps the middle.
        for (int i = 1; i < n; i++)
        {
            // Parked on segment 60, the other cars cannot take a lane on obstacle 0's segment.
            race.obstacles[i].segment = 60;
            race.obstacles[i].setPosition(race.getBasePoint(0, 60), race.getBasePoint(1, 60), race.getBasePoint(2, 60));
            race.obstacles[i].refreshSegment();
        }
        Car car = race.obstacles[0];
        Phone.waitFor("a lane change behind the player", () -> {
            if (car.lane == 3 && car.segment == player.segment && player.distanceSq < 40) return true;
            // If the car has left lane 2 or the player's segment, or its track position passes the
            // player's, the setup is redone: player stopped on segment 7, car 5 units along +Z.
            if (car.lane != 2 || car.segment != player.segment || car.trackPoint[3] > player.trackPos[3])
            {
                Phone.place(race, 7, 0, 0);
                car.direction = 1;
                car.lane = 2;
                car.segment = 7;
                car.setPosition(race.interpolateByIndex(0, 7, 2), player.pos[1], player.pos[2] + 5);
                car.refreshSegment();
            }
            return false;
        });

        // A car just ahead of the player, on the player's side: the collision turns the player's
        // velocity across the line between the cars.
        Phone.place(race, 7, 0, 20);
        Phone.waitFor("speed", () -> player.speed > 15);
        int feedback = Phone.vibrations;
        Phone.waitFor("the collision, with the player's feedback", () -> {
            car.segment = player.segment;
            // Re-placed 1.5 units along -Z from the player, at rest, on every poll until a
            // vibration is counted.
            car.lane = player.steerLeft ? 3 : 0;
            car.setPosition(player.pos[0], player.pos[1], player.pos[2] - 1.5f);
            car.velocityX = 0;
            car.velocityZ = 0;
            return Phone.vibrations > feedback;
        });
        assertTrue("the player bounced off: " + player.velZ, Math.abs(player.velZ) < 1);
    }
}
