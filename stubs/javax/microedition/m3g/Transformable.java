/*
 * Stand-in for the phone's Mobile 3D Graphics API (JSR-184, javax.microedition.m3g), which no
 * package serves on Java SE. It holds the scene graph the game builds and does its arithmetic;
 * it draws no 3D scene. Only the members the game calls are here.
 */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D
{
    private float[] translation = new float[3];
    private float[] scale = { 1, 1, 1 };
    private Transform orientation = new Transform();
    private Transform transform = new Transform();

    public void setTranslation(float tx, float ty, float tz)
    {
        translation = new float[] { tx, ty, tz };
    }

    public void setScale(float sx, float sy, float sz)
    {
        scale = new float[] { sx, sy, sz };
    }

    public void setOrientation(float angle, float ax, float ay, float az)
    {
        orientation = new Transform();
        orientation.postRotate(angle, ax, ay, az);
    }

    public void postRotate(float angle, float ax, float ay, float az)
    {
        orientation.postRotate(angle, ax, ay, az);
    }

    public void setTransform(Transform t)
    {
        transform = new Transform();
        if (t != null) transform.set(t.m);
    }

    /** Translation x orientation x scale x the general transform. */
    public void getCompositeTransform(Transform composite)
    {
        Transform c = new Transform();
        c.m[3] = translation[0];
        c.m[7] = translation[1];
        c.m[11] = translation[2];
        c.postMultiply(orientation.m);
        float[] s = new float[16];
        s[0] = scale[0];
        s[5] = scale[1];
        s[10] = scale[2];
        s[15] = 1;
        c.postMultiply(s);
        c.postMultiply(transform.m);
        composite.set(c.m);
    }

    /** Takes over the other object's transformation; the Loader reads a Mesh's before its parts. */
    void setTransformable(Transformable from)
    {
        translation = from.translation;
        scale = from.scale;
        orientation = from.orientation;
        transform = from.transform;
    }

    void duplicated()
    {
        Transform o = new Transform();
        o.set(orientation.m);
        orientation = o;
        setTransform(transform);
    }
}
