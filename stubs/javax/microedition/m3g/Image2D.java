/*
 * Stand-in for the phone's Mobile 3D Graphics API (JSR-184, javax.microedition.m3g), which no
 * package serves on Java SE. It holds the scene graph the game builds and does its arithmetic;
 * it draws no 3D scene. Only the members the game calls are here.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D
{
    public static final int RGB = 99;
    public static final int RGBA = 100;

    int format, width, height;

    /** The image is an lcdui Image. */
    public Image2D(int format, Object image)
    {
        this.format = format;
        width = ((Image) image).getWidth();
        height = ((Image) image).getHeight();
    }
}
