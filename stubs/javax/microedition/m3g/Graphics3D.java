/*
 * Stand-in for the phone's Mobile 3D Graphics API (JSR-184, javax.microedition.m3g), which no
 * package serves on Java SE. It holds the scene graph the game builds and does its arithmetic;
 * it draws no 3D scene. Only the members the game calls are here.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/**
 * Binds to an lcdui Graphics; render(World) only clears the viewport to the background colour.
 * A frame, from bindTarget to releaseTarget, takes at least FRAME_MS (50 frames a second), as on a
 * phone, where the 3D hardware and the display set the frame time: the game takes its time step
 * from the frame time, so releaseTarget waits for what is left of the frame.
 */
public class Graphics3D
{
    /** A phone's frame time, in milliseconds. */
    static final long FRAME_MS = 20;

    private static Graphics3D instance;

    private Graphics target;
    private int viewX, viewY, viewWidth, viewHeight;
    private long frameStart;

    public static synchronized Graphics3D getInstance()
    {
        if (instance == null) instance = new Graphics3D();
        return instance;
    }

    public void bindTarget(Object target)
    {
        bindTarget(target, true, 0);
    }

    /** The viewport starts as the whole of the Graphics' clip area. */
    public void bindTarget(Object target, boolean depthBuffer, int hints)
    {
        frameStart = System.currentTimeMillis();
        this.target = (Graphics) target;
        setViewport(this.target.getClipX(), this.target.getClipY(), this.target.getClipWidth(), this.target.getClipHeight());
    }

    public void setViewport(int x, int y, int width, int height)
    {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
    }

    public void render(World world)
    {
        if (world.background != null)
        {
            target.setColor(world.background.color & 0xFFFFFF);
            target.fillRect(viewX, viewY, viewWidth, viewHeight);
        }
    }

    /** Draws nothing: the 3D scene is not rebuilt. */
    public void render(Node node, Transform transform)
    {
    }

    public void releaseTarget()
    {
        target = null;
        long left = frameStart + FRAME_MS - System.currentTimeMillis();
        if (left > 0)
        {
            try
            {
                Thread.sleep(left);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }
}
