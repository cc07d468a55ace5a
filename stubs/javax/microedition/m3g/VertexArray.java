/*
 * Stand-in for the phone's Mobile 3D Graphics API (JSR-184, javax.microedition.m3g), which no
 * package serves on Java SE. It holds the scene graph the game builds and does its arithmetic;
 * it draws no 3D scene. Only the members the game calls are here.
 */
package javax.microedition.m3g;

public class VertexArray extends Object3D
{
    int numVertices, numComponents, componentSize;
    /** The components, byte[] or short[] by componentSize. */
    Object values;

    public VertexArray(int numVertices, int numComponents, int componentSize)
    {
        this.numVertices = numVertices;
        this.numComponents = numComponents;
        this.componentSize = componentSize;
        int count = numVertices * numComponents;
        values = componentSize == 1 ? (Object) new byte[count] : (Object) new short[count];
    }

    public void set(int firstVertex, int numVertices, byte[] values)
    {
        System.arraycopy(values, 0, (byte[]) this.values, firstVertex * numComponents, numVertices * numComponents);
    }

    public void set(int firstVertex, int numVertices, short[] values)
    {
        System.arraycopy(values, 0, (short[]) this.values, firstVertex * numComponents, numVertices * numComponents);
    }
}
