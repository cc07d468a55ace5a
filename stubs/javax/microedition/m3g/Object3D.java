/*
 * Stand-in for the phone's Mobile 3D Graphics API (JSR-184, javax.microedition.m3g), which no
 * package serves on Java SE. It holds the scene graph the game builds and does its arithmetic;
 * it draws no 3D scene. Only the members the game calls are here.
 */
package javax.microedition.m3g;

public abstract class Object3D implements Cloneable
{
    /** Set by the Loader from the file. */
    int userID;

    /** This object, or the first one it holds, with the given user ID; else null. */
    public Object3D find(int userID)
    {
        if (this.userID == userID) return this;
        Object3D[] held = held();
        for (int i = 0; i < held.length; i++)
        {
            Object3D found = held[i] == null ? null : held[i].find(userID);
            if (found != null) return found;
        }
        return null;
    }

    /** A copy; what the copy shares with this object and what it copies is up to each class. */
    public Object3D duplicate()
    {
        try
        {
            Object3D copy = (Object3D) clone();
            copy.duplicated();
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new Error(e.toString());
        }
    }

    /** Gives a fresh copy its own state where it must not share this object's. */
    void duplicated()
    {
    }

    /** The objects this one references, which find searches. */
    Object3D[] held()
    {
        return new Object3D[0];
    }
}
