/*
 * Stand-in for the phone's Mobile 3D Graphics API (JSR-184, javax.microedition.m3g), which no
 * package serves on Java SE. It holds the scene graph the game builds and does its arithmetic;
 * it draws no 3D scene. Only the members the game calls are here.
 */
package javax.microedition.m3g;

public class Texture2D extends Transformable
{
    public static final int FUNC_ADD = 224;
    public static final int FUNC_REPLACE = 228;
    public static final int WRAP_REPEAT = 241;

    Image2D image;
    int blending, wrapS = WRAP_REPEAT, wrapT = WRAP_REPEAT;

    public Texture2D(Image2D image)
    {
        if (image == null) throw new NullPointerException();
        this.image = image;
    }

    public void setBlending(int func)
    {
        blending = func;
    }

    public void setWrapping(int wrapS, int wrapT)
    {
        this.wrapS = wrapS;
        this.wrapT = wrapT;
    }
}
