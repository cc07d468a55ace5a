/*
 * Stand-in for the phone's Mobile 3D Graphics API (JSR-184, javax.microedition.m3g), which no
 * package serves on Java SE. It holds the scene graph the game builds and does its arithmetic;
 * it draws no 3D scene. Only the members the game calls are here.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node
{
    private Vector children = new Vector();

    public void addChild(Node child)
    {
        if (child == null) throw new NullPointerException();
        children.addElement(child);
    }

    /** A Group's copy holds copies of its children. */
    void duplicated()
    {
        super.duplicated();
        Vector copies = new Vector();
        for (int i = 0; i < children.size(); i++)
            copies.addElement(((Node) children.elementAt(i)).duplicate());
        children = copies;
    }

    Object3D[] held()
    {
        Object3D[] held = new Object3D[children.size()];
        children.copyInto(held);
        return held;
    }
}
