/*
 * Stand-in for the phone's Mobile 3D Graphics API (JSR-184, javax.microedition.m3g), which no
 * package serves on Java SE. It holds the scene graph the game builds and does its arithmetic;
 * it draws no 3D scene. Only the members the game calls are here.
 */
package javax.microedition.m3g;

public class PolygonMode extends Object3D
{
    public static final int CULL_BACK = 160;
    public static final int CULL_NONE = 162;
    public static final int SHADE_SMOOTH = 165;

    int culling = CULL_BACK, shading = SHADE_SMOOTH;
    boolean perspectiveCorrection;

    public void setCulling(int mode)
    {
        culling = mode;
    }

    public void setShading(int mode)
    {
        shading = mode;
    }

    public void setPerspectiveCorrectionEnable(boolean enable)
    {
        perspectiveCorrection = enable;
    }
}
