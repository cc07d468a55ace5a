/*
 * Paints one race frame off screen and expects at least one strongly red pixel in its top-left 20
 * by 14 corner, where the frame time is drawn.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FrameCounterTest
{
    @Test
    public void aRaceFrameShowsTheFrameTimeInRedAtTheTopLeft() throws Exception
    {
        RaceCanvas race = Phone.race();
        Image frame = Image.createImage(race.getWidth(), race.getHeight());
        race.paint(frame.getGraphics());
        int[] corner = new int[20 * 14];
        frame.getRGB(corner, 0, 20, 0, 0, 20, 14);
        boolean red = false;
        for (int i = 0; i < corner.length; i++)
            red |= (corner[i] >> 16 & 0xFF) > 0xC0 && (corner[i] >> 8 & 0xFF) < 0x40 && (corner[i] & 0xFF) < 0x40;
        assertTrue(red);
    }
}
