/*
 * Checks the camera in a running race: it sits above and behind the moving player car and faces
 * it, the star key steps lookDistance through three presets, and boosting in second gear widens
 * the field of view.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CameraTest
{
    @Test
    public void theCameraFollowsTheCarCyclesPresetsAndWidensWhenBoosting() throws Exception
    {
        RaceCanvas race = Phone.race();
        Car2 car = race.player;
        CameraController camera = race.camera;
        Phone.waitFor("the camera behind and above the moving car, looking at it", () -> {
            float[] m = new float[16];
            camera.transform.get(m);
            float dx = car.pos[0] - m[3], dz = car.pos[2] - m[11];
            // Cosine between the camera's forward axis, the negated Z column (m[2], m[10]), and
            // the horizontal direction to the car; above 0.99 means within about eight degrees.
            double look = (-m[2] * dx - m[10] * dz) / Math.sqrt((dx * dx + dz * dz) * (m[2] * m[2] + m[10] * m[10]));
            return car.speed > 1 && m[7] > car.pos[1] && m[11] > car.pos[2] && look > 0.99;
        });

        float[] presets = { 0, 15.2f, 2.5f };
        assertEquals(2.5f, camera.lookDistance, 0);
        for (int i = 0; i < presets.length; i++)
        {
            Phone.press(race, Phone.STAR);
            assertEquals(presets[i], camera.lookDistance, 0);
        }

        Phone.place(race, 7, 0, 15);
        Phone.waitFor("second gear, where the boost works", () -> car.gear >= 2);
        race.keyPressed(Phone.UP);
        Phone.waitFor("a wider field of view", () -> ((Float) Phone.field(camera.camera, "fovy")).floatValue() > 61);
    }
}
