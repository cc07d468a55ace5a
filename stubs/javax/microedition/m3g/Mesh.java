/*
 * Stand-in for the phone's Mobile 3D Graphics API (JSR-184, javax.microedition.m3g), which no
 * package serves on Java SE. It holds the scene graph the game builds and does its arithmetic;
 * it draws no 3D scene. Only the members the game calls are here.
 */
package javax.microedition.m3g;

public class Mesh extends Node
{
    private VertexBuffer vertices;
    private IndexBuffer[] submeshes;
    private Appearance[] appearances;

    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance)
    {
        this(vertices, new IndexBuffer[] { submesh }, new Appearance[] { appearance });
    }

    public Mesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances)
    {
        if (vertices == null || submeshes == null) throw new NullPointerException();
        this.vertices = vertices;
        this.submeshes = submeshes;
        this.appearances = appearances == null ? new Appearance[submeshes.length] : appearances;
    }

    public Appearance getAppearance(int index)
    {
        return appearances[index];
    }

    public VertexBuffer getVertexBuffer()
    {
        return vertices;
    }

    /** The copy shares the vertex buffer, index buffers and appearances. */
    void duplicated()
    {
        super.duplicated();
        submeshes = (IndexBuffer[]) submeshes.clone();
        appearances = (Appearance[]) appearances.clone();
    }

    Object3D[] held()
    {
        Object3D[] held = new Object3D[1 + submeshes.length + appearances.length];
        held[0] = vertices;
        System.arraycopy(submeshes, 0, held, 1, submeshes.length);
        System.arraycopy(appearances, 0, held, 1 + submeshes.length, appearances.length);
        return held;
    }
}
