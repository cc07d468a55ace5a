/*
 * Stand-in for the phone's Mobile 3D Graphics API (JSR-184, javax.microedition.m3g), which no
 * package serves on Java SE. It holds the scene graph the game builds and does its arithmetic;
 * it draws no 3D scene. Only the members the game calls are here.
 */
package javax.microedition.m3g;

public class CompositingMode extends Object3D
{
    public static final int ALPHA = 64;
    public static final int REPLACE = 68;

    int blending = REPLACE;
    boolean depthTest = true, depthWrite = true, alphaWrite = true;
    float alphaThreshold;

    public void setBlending(int mode)
    {
        blending = mode;
    }

    public void setDepthTestEnable(boolean enable)
    {
        depthTest = enable;
    }

    public void setDepthWriteEnable(boolean enable)
    {
        depthWrite = enable;
    }

    public void setAlphaWriteEnable(boolean enable)
    {
        alphaWrite = enable;
    }

    public void setAlphaThreshold(float threshold)
    {
        alphaThreshold = threshold;
    }
}
