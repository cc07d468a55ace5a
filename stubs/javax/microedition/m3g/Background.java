/*
 * Stand-in for the phone's Mobile 3D Graphics API (JSR-184, javax.microedition.m3g), which no
 * package serves on Java SE. It holds the scene graph the game builds and does its arithmetic;
 * it draws no 3D scene. Only the members the game calls are here.
 */
package javax.microedition.m3g;

public class Background extends Object3D
{
    /** ARGB; transparent black until set. */
    int color = 0;

    public void setColor(int argb)
    {
        color = argb;
    }
}
